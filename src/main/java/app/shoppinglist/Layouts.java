package app.shoppinglist;

public abstract class Layouts
{
	public static  int mainLayout = R.layout.main_container; 
}
