package app.shoppinglist;

/**
 * Drawable resource ids.
 */
public abstract class Drawables {

	public static int iconDrawable = R.mipmap.ic_launcher_round;
}
