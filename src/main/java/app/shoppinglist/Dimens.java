/*
 * Exposes the small and medium margin dimension resource ids as mutable static fields.
 */
package app.shoppinglist;

import es.britevan.tulista.R;

public abstract class Dimens {
	public static int marginSmall = R.dimen.margin_small;
	public static int marginMedium = R.dimen.margin_medium;

}
