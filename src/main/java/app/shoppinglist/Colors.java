/*
 * Exposes the colour resource ids as static int fields, copied from R when the class is
 * initialized; they are not final, so a reassignment anywhere changes the id every later reader
 * gets.
 */
package app.shoppinglist;

import es.britevan.tulista.R;

/**
 * Colour resource ids.
 */
public abstract class Colors {

	public static int blue = R.color.blue;
	public static int carbon = R.color.carbon;
	public static int crop_background = R.color.crop_background;
	public static int crop_frame = R.color.crop_frame;
	public static int green = R.color.green;
	public static int highlight_box = R.color.highlight_box;
	public static int pink = R.color.pink;
	public static int row_bought = R.color.row_bought;
	public static int row_pending = R.color.row_pending;
	public static int tooltip_background = R.color.tooltip_background;
	public static int turquoise = R.color.turquoise;
}
