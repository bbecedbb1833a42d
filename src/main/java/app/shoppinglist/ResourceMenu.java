/*
 * Gathers the four menu resource ids as static int fields, copied from R when the class is first
 * initialized.
 */
package app.shoppinglist;

import es.britevan.tulista.R;

/**
 * Menu resource ids.
 */
public abstract class ResourceMenu {

	public static int backupContextMenu = R.menu.backup_context_menu;
	public static int categoryMenu = R.menu.category_menu;
	public static int history_context_menu = R.menu.history_context_menu;
	public static int history_menu = R.menu.history_menu;
}
