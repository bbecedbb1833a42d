/*
 * Maps the layout resources for the app's screens, dialogs and list rows to static int fields, so
 * code that inflates layouts can go through this class. Values are copied from R when the class
 * initializes. Because the fields are not final, reassigning one changes which layout later
 * readers get. Field names mix camel case and underscore styles, so each must be used exactly as
 * spelled.
 */
package app.shoppinglist;

import es.britevan.tulista.R;

public abstract class Layouts
{
	/**
	 * The field name differs from its resource name, main_container.
	 */
	public static  int mainLayout = R.layout.main_container; 
	public static int drawer_list_item = R.layout.drawer_list_item;
	public static int about = R.layout.about;
	public static int activityBackupLists = R.layout.activity_backup_lists;
	public static int activityComment = R.layout.activity_comment;
	public static int activityCrudCategory = R.layout.activity_crud_category;
	public static int activityCrudListName = R.layout.activity_crud_list_name;
	public static int activity_crud_units = R.layout.activity_crud_units;
	public static int activity_edit_create_product = R.layout.activity_edit_create_product;
	public static int activity_edit_product_image = R.layout.activity_edit_product_image;
	public static int activity_edit_product_note = R.layout.activity_edit_product_note;
	public static int activity_feedback = R.layout.activity_feedback;
	public static int activity_help = R.layout.activity_help;
	public static int categoryRow = R.layout.category_row;
	public static int dialog_changelog = R.layout.dialog_changelog;
	public static int editListDialog = R.layout.edit_list_dialog;
	public static int editUnitDialog = R.layout.edit_unit_dialog;
	public static int fragment_historico = R.layout.fragment_historico;
	public static int helpSlidePage = R.layout.help_slide_page;
	public static int historico_row = R.layout.historico_row;
	public static int itemBackup = R.layout.item_backup;
	public static int product_row = R.layout.product_row;
	public static int unit_list_item = R.layout.unit_list_item;
}
