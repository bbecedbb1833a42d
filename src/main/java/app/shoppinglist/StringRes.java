/*
 * Collects string resource ids as static int fields, each copied from the R.string constant of the
 * same name when the class is initialized. The fields hold ids, not text, so callers still resolve
 * each string through a Context or Resources. They are not final: assigning one anywhere changes
 * what every later reader gets, and a resource removed from R.string makes this class fail to
 * compile until its field goes too.
 */
package app.shoppinglist;

import es.britevan.tulista.R;

/**
 * String resource ids.
 */
public abstract class StringRes {

	/**
	 * Field order is only roughly alphabetical and carries no meaning; each field is looked up by
	 * name, never by position.
	 */
	public static int accept = R.string.accept;
	/**
	 * The five backup_ ids are separate fields with no grouping array, so code that shows them
	 * together must name each one.
	 */
	public static int backup_automatic = R.string.backup_automatic;
	public static int backup_categories = R.string.backup_categories;
	public static int backup_images = R.string.backup_images;
	public static int backup_lists = R.string.backup_lists;
	public static int backup_manual = R.string.backup_manual;
	public static int backup_products = R.string.backup_products;
	public static int cancel = R.string.cancel;
	public static int categoriesOfList = R.string.categoriesOfList;
	public static int categoryMenuTitle = R.string.categoryMenuTitle;
	public static int categoryNotDeletable = R.string.categoryNotDeletable;
	public static int contextHeader = R.string.contextHeader;
	public static int context_menu_title = R.string.context_menu_title;
	public static int default_unit_not_deletable = R.string.default_unit_not_deletable;
	public static int delete = R.string.delete;
	public static int delete_confirm = R.string.delete_confirm;
	public static int discard = R.string.discard;
	public static int empty_list_message = R.string.empty_list_message;
	/**
	 * The feedback_ ids are four distinct resources; choosing which one applies is left to the
	 * caller.
	 */
	public static int feedback_comment_empty = R.string.feedback_comment_empty;
	public static int feedback_comment_error = R.string.feedback_comment_error;
	public static int feedback_comment_too_short = R.string.feedback_comment_too_short;
	public static int feedback_rating_required = R.string.feedback_rating_required;
	public static int firm_name = R.string.firm_name;
	public static int firm_tax_id = R.string.firm_tax_id;
	public static int generalCategory = R.string.generalCategory;
	/**
	 * helpSlideText1 to helpSlideText3 are numbered fields, not an array, so code that walks the
	 * slides in order has to list all three itself.
	 */
	public static int helpSlideText1 = R.string.helpSlideText1;
	public static int helpSlideText2 = R.string.helpSlideText2;
	public static int helpSlideText3 = R.string.helpSlideText3;
	public static int help_finish = R.string.help_finish;
	public static int help_skip = R.string.help_skip;
	public static int image_source_camera = R.string.image_source_camera;
	public static int image_source_close = R.string.image_source_close;
	public static int image_source_gallery = R.string.image_source_gallery;
	public static int image_source_message = R.string.image_source_message;
	public static int image_source_title = R.string.image_source_title;
	/**
	 * invalidPromoCode and promoCodeAccepted are separate ids for the two outcomes of the same
	 * check.
	 */
	public static int invalidPromoCode = R.string.invalidPromoCode;
	public static int highlighted_product = R.string.highlighted_product;
	public static int labelBackupName = R.string.labelBackupName;
	public static int labelCount = R.string.labelCount;
	public static int labelDate = R.string.labelDate;
	public static int labelInvalid = R.string.labelInvalid;
	public static int labelItems = R.string.labelItems;
	public static int labelValid = R.string.labelValid;
	public static int label_amount = R.string.label_amount;
	public static int label_price = R.string.label_price;
	public static int label_quantity = R.string.label_quantity;
	public static int label_total = R.string.label_total;
	public static int label_units = R.string.label_units;
	/**
	 * listNameDuplicated and listNameExists are two different resources, so a caller picks one
	 * explicitly.
	 */
	public static int listNameDuplicated = R.string.listNameDuplicated;
	public static int listNameExists = R.string.listNameExists;
	public static int new_product = R.string.new_product;
	public static int noAdsSuffix = R.string.noAdsSuffix;
	public static int noPendingProducts = R.string.noPendingProducts;
	public static int no_category = R.string.no_category;
	public static int note_title_prefix = R.string.note_title_prefix;
	public static int ok = R.string.ok;
	public static int orderSaved = R.string.orderSaved;
	public static int promoCodeAccepted = R.string.promoCodeAccepted;
	public static int restoreConfirm = R.string.restoreConfirm;
	public static int save = R.string.save;
	public static int shareChooser = R.string.shareChooser;
	public static int shareHeader = R.string.shareHeader;
	public static int shareSignature = R.string.shareSignature;
	public static int shareSubject = R.string.shareSubject;
	public static int title = R.string.title;
	public static int tooltip_search = R.string.tooltip_search;
	/**
	 * The unit ids mix camelCase and snake_case names exactly as R.string declares them; renaming
	 * either side breaks the other.
	 */
	public static int unitAcronymDuplicated = R.string.unitAcronymDuplicated;
	public static int unitNameDuplicated = R.string.unitNameDuplicated;
	public static int unit_acronym_exists = R.string.unit_acronym_exists;
	public static int unit_acronym_too_long = R.string.unit_acronym_too_long;
	public static int unit_fields_required = R.string.unit_fields_required;
	public static int unit_name_exists = R.string.unit_name_exists;
	public static int unsavedOrderTitle = R.string.unsavedOrderTitle;
	public static int update_title = R.string.update_title;
}
