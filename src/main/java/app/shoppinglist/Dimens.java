package app.shoppinglist;

import es.britevan.tulista.R;

public abstract class Dimens {
	public static int marginSmall = R.dimen.margin_small;
	public static int marginMedium = R.dimen.margin_medium;
	public static int a = R.color.row_bought;
	public static int b = R.color.row_pending;
	public static int crop_background = R.color.crop_background;
	public static int crop_frame = R.color.crop_frame;
	public static int e = R.color.highlight_box;

}
