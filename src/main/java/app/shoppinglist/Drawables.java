/*
 * Collects drawable and launcher icon resource ids in static fields so other code can refer to
 * them through this class instead of R. The fields are public and not final, so any code may
 * reassign them at runtime.
 */
package app.shoppinglist;

import es.britevan.tulista.R;

/**
 * Drawable resource ids.
 */
public abstract class Drawables {

	/**
	 * Points at a mipmap resource, not a drawable like the other fields.
	 */
	public static int iconDrawable = R.mipmap.ic_launcher_round;
	public static int category_box_shape = R.drawable.category_box_shape;
	public static int category_swatch = R.drawable.category_swatch;
	public static int colorPreviewBackground = R.drawable.color_preview_background;
	public static int ic_list_inactive = R.drawable.ic_list_inactive;
	public static int ic_list_active = R.drawable.ic_list_active;
	public static int helpSlideImage0 = R.drawable.help_slide_image0;
	public static int helpSlideImage1 = R.drawable.help_slide_image1;
	public static int helpSlideImage2 = R.drawable.help_slide_image2;
	public static int helpSlideImage3 = R.drawable.help_slide_image3;
	public static int product_placeholder = R.drawable.product_placeholder;
}
