package app.shoppinglist;

import es.britevan.tulista.R;

/**
 * Colour resource ids.
 */
public abstract class Colors {

	public static int blue = R.color.blue;
	public static int carbon = R.color.carbon;
	public static int green = R.color.green;
	public static int pink = R.color.pink;
	public static int tooltip_background = R.color.tooltip_background;
	public static int turquoise = R.color.turquoise;
}
