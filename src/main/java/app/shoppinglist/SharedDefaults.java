package app.shoppinglist;

import java.io.Serializable;

public abstract class SharedDefaults implements Serializable {

	public static int defaultRows = 3 ;
	public static int defaultColumns = 7 ;
	public static String picturesFolder = "Pictures";


}
