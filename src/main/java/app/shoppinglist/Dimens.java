package app.shoppinglist;

public abstract class Dimens {
	public static int marginSmall = R.dimen.margin_small;
	public static int marginMedium = R.dimen.margin_medium;

}
