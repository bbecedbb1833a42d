/*
 * Re-exposes three drawable ids from the generated R class as public static fields for other code.
 */
package app.resource;

import es.britevan.tulista.R;

public abstract class ResourceIds {

    public static int text_color_background_dark_selector = R.drawable.text_color_background_dark_selector;

    public static int icon_dollar = R.drawable.icon_dollar;
    public static int unit_icon_dark = R.drawable.unit_icon_dark;
}
