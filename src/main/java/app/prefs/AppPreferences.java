/*
 * Wraps two SharedPreferences stores behind one lazily created shared object: prefs holds app-wide
 * settings and counters, and localPrefs holds values kept per device, such as the backup suffix
 * and date, tooltips, widget flag and background size. getInstance must be called first, because
 * it opens both stores, keeps the Context and runs initLocalPreferences. On the local store's
 * first use, initLocalPreferences copies some values over from the main store. Most setters write
 * with apply(), which is asynchronous; a few use commit(), which writes before returning. The
 * stored text size level picks which dimension resources the size getters read.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import es.britevan.tulista.R;

public class AppPreferences {
	/**
	 * Created on the first getInstance call and never reset, so the Context from that first call
	 * is kept for the life of the process.
	 */
	private static AppPreferences instance = null;
	/**
	 * Main store; most accessors use it. It is package-private, so other classes in app.prefs can
	 * reach it directly.
	 */
	SharedPreferences prefs;
	/**
	 * Per-device store; initLocalPreferences fills it the first time it is opened.
	 */
	SharedPreferences localPrefs;
	/**
	 * Only the text size getters use it, to reach resources and display metrics.
	 */
	private Context context;

	/**
	 * False unless assigned; when true, getTextSizePixels also logs the raw sizes of the three
	 * text size resources.
	 */
	private static boolean debugLogging;

	/**
	 * Private so that instances come only from getInstance, which assigns the stores; a bare
	 * instance would have null stores and fail on any accessor.
	 */
	private AppPreferences() {
	}

	public boolean isCategoriesExpanded() {
		return prefs.getBoolean("CATEGORIES_EXPANDED", false);
	}
	
	public void setCategoriesExpanded(boolean categoriesExpanded) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("CATEGORIES_EXPANDED", categoriesExpanded);
		edit.apply();
	}

	public boolean isCommented() {
		return prefs.getBoolean("commented", false);
	}
	
	public void setAppGratis(boolean appGratis) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("AppGratis", appGratis);
		edit.apply();
	}

	public boolean isHelpShowed() {
		return prefs.getBoolean("help_showed_b2", false);
	}

	public void setHelpShowed(boolean helpShowed) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("help_showed_b2", helpShowed);
		edit.apply();
	}

	/**
	 * Defaults to true, so reminders stay on until explicitly turned off.
	 */
	public boolean isShowReminders() {
		return prefs.getBoolean("PREF_SHOW_REMINDERS", true);
	}

	public void setShowReminders(boolean showReminders) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("PREF_SHOW_REMINDERS", showReminders);
		edit.apply();
	}

	public boolean isAskForVoteResponsedWithNo() {
		return prefs.getBoolean("ASKFORVOTE_RESPONSED_WITH_NO", false);
	}
	
	public void setAskForVoteResponsedWithNo(boolean responded) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("ASKFORVOTE_RESPONSED_WITH_NO", responded);
		edit.apply();
	}
	
	/**
	 * Starts at 0; there is no increment helper here, so callers read the count, add to it and
	 * store it with the setter.
	 */
	public int getAskForVoteTimesShow() {
		return prefs.getInt("ASKFORVOTE_TIMES_SHOW", 0);
	}

	public void setAskForVoteTimesShow(int times) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("ASKFORVOTE_TIMES_SHOW", times);
		edit.apply();
	}
	
	/**
	 * Starts at 1 when nothing has been written, the same default that incrementBackupSuffix and
	 * the migration use.
	 */
	public int getLastBackupSuffix() {
		return localPrefs.getInt("PREF_LAST_BACKUP_SUFFIX", 1);
	}
	
	/**
	 * Cycles the suffix through 1..getMaxBackup(): with a maximum of 5, a stored 3 becomes 4, and
	 * a stored 5 is reset to 0 and then stored as 1.
	 */
	public void incrementBackupSuffix() {
		SharedPreferences.Editor edit = localPrefs.edit();
		int lastBackupSuffix = localPrefs.getInt("PREF_LAST_BACKUP_SUFFIX", 1);
		if (lastBackupSuffix == getMaxBackup()) {
			lastBackupSuffix = 0;
		}
		edit.putInt("PREF_LAST_BACKUP_SUFFIX", lastBackupSuffix + 1);
		// commit() writes synchronously, so the new suffix is persisted when this method returns.
		edit.commit();
	}

	/**
	 * Defaults to 1 when no order has been stored; the setter below uses commit().
	 */
	public int getMainListOrder() {
		return prefs.getInt("PREF_MAINLIST_ORDER", 1);
	}
	
	public void setMainListOrder(int mainListOrder) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("PREF_MAINLIST_ORDER", mainListOrder);
		edit.commit();
	}

	public int getHistoryOrder() {
		return prefs.getInt("PREF_HISTORY_ORDER", 0);
	}
	
	public void setHistoryOrder(int historyOrder) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("PREF_HISTORY_ORDER", historyOrder);
		edit.apply();
	}

	public void setCommented(boolean commented) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("commented", commented);
		edit.apply();
	}

	/**
	 * Ads are on by default.
	 */
	public boolean isShowAds() {
		return prefs.getBoolean("showAds", true);
	}

	public void setShowAds(boolean showAds) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("showAds", showAds);
		edit.apply();
	}

	/**
	 * Automatic backups are on by default.
	 */
	public boolean isAutoBackups() {
		return prefs.getBoolean("pref_autobackups", true);
	}

	public void setAutoBackups(boolean autoBackups) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("pref_autobackups", autoBackups);
		edit.apply();
	}

	/**
	 * Older boolean setting; only getNumberOfDecimals reads it, as a fallback.
	 */
	private boolean show3Decimals() {
		return prefs.getBoolean("PREF_SHOW_3DECIMALS", false);
	}

	/**
	 * -1 means no explicit count has been stored. In that case the old flag decides: true gives 3
	 * and false gives 2. Once setNumberOfDecimals stores any value, the flag is ignored.
	 */
	public int getNumberOfDecimals() {
		int numberOfDecimals = prefs.getInt("PREF_NUMBER_OF_DECIMALS", -1);
		if (numberOfDecimals == -1) {
			if (show3Decimals()) {
				numberOfDecimals = 3;
			} else {
				numberOfDecimals = 2;
			}
		}
		return numberOfDecimals;
	}
	
	public void setNumberOfDecimals(int numberOfDecimals) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("PREF_NUMBER_OF_DECIMALS", numberOfDecimals);
		edit.apply();
	}

	/**
	 * Returns null when no theme has been stored, so callers must handle that case.
	 */
	public String getTheme() {
		return prefs.getString("theme", null);
	}
	
	/**
	 * Level used by the size getters: -1 extra small, 0 small, 1 medium and 2 large. Any other
	 * value falls back to medium, and so does a missing key, through the default 1.
	 */
	public int getTextSize() {
		return prefs.getInt("PREF_TEXT_SIZE", 1);
	}

	public void setTextSize(int textSize) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("PREF_TEXT_SIZE", textSize);
		edit.commit();
	}

	/**
	 * getDimension returns pixels; dividing by display density turns that back into a
	 * density-independent number. For example, 27 px at density 1.5 gives 18.
	 */
	public float getTitleTextSize() {

		switch (getTextSize()) {
		case -1:
			return context.getResources().getDimension(R.dimen.pref_list_heads_text_size_extra_small)
					/ context.getResources().getDisplayMetrics().density;
		case 0:
			return context.getResources().getDimension(R.dimen.pref_list_heads_text_size_small)
					/ context.getResources().getDisplayMetrics().density;
		case 1:
			return context.getResources().getDimension(R.dimen.pref_list_heads_text_size_medium)
					/ context.getResources().getDisplayMetrics().density;
		case 2:
			return context.getResources().getDimension(R.dimen.pref_list_heads_text_size_large)
					/ context.getResources().getDisplayMetrics().density;
		default:
			return context.getResources().getDimension(R.dimen.pref_list_heads_text_size_medium)
					/ context.getResources().getDisplayMetrics().density;
		}

	}
	
	/**
	 * Same level mapping and density division as getTitleTextSize, using the toolbar dimension
	 * set.
	 */
	public float getSubtitleTextSize() {
		switch (getTextSize()) {
		case -1:
			return context.getResources().getDimension(R.dimen.pref_list_toolbar_text_size_extra_small)
					/ context.getResources().getDisplayMetrics().density;
		case 0:
			return context.getResources().getDimension(R.dimen.pref_list_toolbar_text_size_small)
					/ context.getResources().getDisplayMetrics().density;
		case 1:
			return context.getResources().getDimension(R.dimen.pref_list_toolbar_text_size_medium)
					/ context.getResources().getDisplayMetrics().density;
		case 2:
			return context.getResources().getDimension(R.dimen.pref_list_toolbar_text_size_large)
					/ context.getResources().getDisplayMetrics().density;
		default:
			return context.getResources().getDimension(R.dimen.pref_list_toolbar_text_size_medium)
					/ context.getResources().getDisplayMetrics().density;
		}

	}
	
	/**
	 * Same level mapping and density division, using the list body dimension set.
	 */
	public float getBodyTextSize() {
		switch (getTextSize()) {
		case -1:
			return context.getResources().getDimension(R.dimen.pref_list_text_size_extra_small)
					/ context.getResources().getDisplayMetrics().density;
		case 0:
			return context.getResources().getDimension(R.dimen.pref_list_text_size_small)
					/ context.getResources().getDisplayMetrics().density;
		case 1:
			return context.getResources().getDimension(R.dimen.pref_list_text_size_medium)
					/ context.getResources().getDisplayMetrics().density;
		case 2:
			return context.getResources().getDimension(R.dimen.pref_list_text_size_large)
					/ context.getResources().getDisplayMetrics().density;
		default:
			return context.getResources().getDimension(R.dimen.pref_list_text_size_medium)
					/ context.getResources().getDisplayMetrics().density;
		}
	}
	
	/**
	 * Unlike the three getters above, this returns whole pixel sizes from getDimensionPixelSize as
	 * a float, with no density division.
	 */
	public float getTextSizePixels() {

		float dimension = 0;
		switch (getTextSize()) {
		case -1:
			// Sin recurso propio: el tamaño pequeño reducido en 6 píxeles
			dimension = context.getResources().getDimensionPixelSize(R.dimen.pref_text_size_small) - 6;
			break;
		case 0:
			dimension = context.getResources().getDimensionPixelSize(R.dimen.pref_text_size_small);
			break;
		case 1:
			dimension = context.getResources().getDimensionPixelSize(R.dimen.pref_text_size_medium);
			break;
		case 2:
			dimension = context.getResources().getDimensionPixelSize(R.dimen.pref_text_size_large);
			break;
		default:
			dimension = context.getResources().getDimensionPixelSize(R.dimen.pref_text_size_medium);
			break;
		}

		// Logging only; the returned dimension is not affected.
		if (debugLogging) {
			Log.d("SharedPreferences", "getDimensionPixelSize medium pixel size " + context.getResources().getDimensionPixelSize(R.dimen.pref_text_size_medium));
			Log.d("SharedPreferences", "getDimensionPixelSize small pixel size " + context.getResources().getDimensionPixelSize(R.dimen.pref_text_size_small));
			Log.d("SharedPreferences", "getDimensionPixelSize large pixel size " + context.getResources().getDimensionPixelSize(R.dimen.pref_text_size_large));
			Log.d("SharedPreferences", "getDimension medium pixel size " + context.getResources().getDimension(R.dimen.pref_text_size_medium));
			Log.d("SharedPreferences", "getDimension medium pixel size " + context.getResources().getDimension(R.dimen.pref_text_size_small));
			Log.d("SharedPreferences", "getDimension medium pixel size " + context.getResources().getDimension(R.dimen.pref_text_size_large));
		}
		
		return dimension;
	}

	public void setTheme(String theme) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("theme", theme);
		edit.apply();
	}

	/**
	 * Defaults to false and is stored per device, so each device tracks its own tooltip state.
	 */
	public boolean isShowTooltipsList() {
		
		return localPrefs.getBoolean("SHOW_TOOLTIPS_LIST", false);
	}
	
	public void setShowTooltipsList(boolean showTooltipsList) {
		SharedPreferences.Editor edit = localPrefs.edit();
		edit.putBoolean("SHOW_TOOLTIPS_LIST", showTooltipsList);
		edit.apply();
	}
	
	public boolean isShowTooltipsHistory() {
		
		return localPrefs.getBoolean("SHOW_TOOLTIPS_HISTORY", false);
	}
	
	public void setShowTooltipsHistory(boolean showTooltipsHistory) {
		SharedPreferences.Editor edit = localPrefs.edit();
		edit.putBoolean("SHOW_TOOLTIPS_HISTORY", showTooltipsHistory);
		edit.apply();
	}

	public boolean isShowSubtotalMain() {
		return prefs.getBoolean("PREF_SHOW_SUBTOTAL_MAIN", true);
	}
	
	public void setShowSubtotalMain(boolean showSubtotalMain) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("PREF_SHOW_SUBTOTAL_MAIN", showSubtotalMain);
		edit.apply();
	}
	
	public boolean isShowMainListHeads() {
		
		return prefs.getBoolean("PREF_SHOW_MAIN_LIST_HEADS", true);
	}
	
	public void setShowMainListHeads(boolean showMainListHeads) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("PREF_SHOW_MAIN_LIST_HEADS", showMainListHeads);
		edit.apply();
	}
	
	/**
	 * Defaults to 5 and has no setter in this class; incrementBackupSuffix uses it as the upper
	 * bound of its cycle.
	 */
	public int getMaxBackup() {
		return prefs.getInt("PREF_MAX_BACKUP", 5);
	}
	
	/**
	 * Defaults to true and has no setter here; initLocalPreferences reads it to decide whether
	 * there are old values to copy.
	 */
	public boolean isFirstExecution() {
		return prefs.getBoolean("first_execution", true);
	}
	
	public int getExecutions() {
		return prefs.getInt("executions", 0);
	}
	
	/**
	 * apply() updates the in-memory map at once, so a getExecutions call right afterwards already
	 * sees the incremented count.
	 */
	public void incrementExecutions() {
		int executions = getExecutions();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("executions", ++executions);
		edit.apply();
	}
	
	/**
	 * -1 means no changelog version code has been recorded yet.
	 */
	public int getLastChangelogVersionCode() {
		return prefs.getInt("LAST_CHANGELOG_VERSION_CODE", -1);
	}
	
	public void setLastChangelogVersionCode(int lastChangelogVersionCode) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("LAST_CHANGELOG_VERSION_CODE", lastChangelogVersionCode);
		edit.apply();
	}
	
	public void setBackupDate(long backupDate) {
		SharedPreferences.Editor edit = localPrefs.edit();
		edit.putLong("PREF_BACKUP_DATE", backupDate);
		edit.apply();
	}
	
	/**
	 * 0 means no backup date has been stored on this device.
	 */
	public long getBackupDate() {
		return localPrefs.getLong("PREF_BACKUP_DATE", 0);
	}
	
	public boolean isWidgetShown() {
		return localPrefs.getBoolean("WIDGET_IS_SHOWN", false);
	}
	
	public void setWidgetShown(boolean isShown) {
		SharedPreferences.Editor edit = localPrefs.edit();
		edit.putBoolean("WIDGET_IS_SHOWN", isShown);
		edit.apply();
	}
	
	/**
	 * Both sizes are 0 when unset; in this class only initLocalPreferences writes them, by copying
	 * from the main store.
	 */
	public int getBackgroundWidth() {
		return localPrefs.getInt("background_width", 0);
	}

	public int getBackgroundHeight() {
		return localPrefs.getInt("background_height", 0);
	}

	public boolean isFirstDeviceExecution() {
		return localPrefs.getBoolean("PREF_FIRST_DEVICE_EXECUTION", true);
	}

	public void setFirstDeviceExecution(boolean firstExecution) {
		SharedPreferences.Editor edit = localPrefs.edit();
		edit.putBoolean("PREF_FIRST_DEVICE_EXECUTION", firstExecution);
		edit.apply();
	}
	
	public boolean isFilesMigrated() {
		return localPrefs.getBoolean("FILES_MIGRATED_A10", false);
	}
	
	public void setFilesMigrated(boolean filesMigrated) {
		SharedPreferences.Editor edit = localPrefs.edit();
		edit.putBoolean("FILES_MIGRATED_A10", filesMigrated);
		edit.apply();
	}

	public boolean isBackupRestored() {
		return localPrefs.getBoolean("BBDD_RESTORED", false);
	}
	
	/**
	 * Null when nothing is stored; the setter uses commit(), so the value is on disk before it
	 * returns.
	 */
	public String getBackupRestore() {
		return localPrefs.getString("PREF_BACKUP_RESTORE", null);
	}
	
	public void setBackupRestore(String backupRestore) {
		SharedPreferences.Editor edit = localPrefs.edit();
		edit.putString("PREF_BACKUP_RESTORE", backupRestore);
		edit.commit();
	}
	
	/**
	 * 0L when no active list has been stored; the setter writes synchronously with commit().
	 */
	public long getListActive() {
		return prefs.getLong("listActive", 0L);
	}
	
	public void setListActive(long listActive) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("listActive", listActive);
		edit.commit();
	}

	/**
	 * Only the first call uses its context argument; later calls return the same object unchanged.
	 */
	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences();
			instance.prefs = context.getSharedPreferences("es.britevan.tulista", Context.MODE_PRIVATE);
			instance.localPrefs = context.getSharedPreferences("es.britevan.tulista.local", Context.MODE_PRIVATE);
			instance.context = context;
			// Must run after both stores are assigned, because it reads prefs and writes
			// localPrefs.
			instance.initLocalPreferences();
		}
		return instance;

	}

	/**
	 * Crea las preferencias locales la primera vez; si la app ya se había
	 * ejecutado, copia a ellas los valores guardados en las preferencias globales
	 */
	private void initLocalPreferences() {
		// The EXIST_LOCAL_PREF marker makes this copy run only once per local store.
		if (!localPrefs.getBoolean("EXIST_LOCAL_PREF", false)) {
			SharedPreferences.Editor edit = localPrefs.edit();
			edit.putBoolean("EXIST_LOCAL_PREF", true);
			// The copy happens only when the main store shows an earlier run; on a fresh install
			// the local store keeps the getters' defaults. The copied keys use the same defaults
			// as their getters, so a key missing from prefs is written with its default value.
			if (!isFirstExecution()) {
				edit.putInt("background_width", prefs.getInt("background_width", 0));
				edit.putInt("background_height", prefs.getInt("background_height", 0));
				edit.putLong("PREF_BACKUP_DATE", prefs.getLong("PREF_BACKUP_DATE", 0));
				edit.putInt("PREF_LAST_BACKUP_SUFFIX", prefs.getInt("PREF_LAST_BACKUP_SUFFIX", 1));
				edit.putLong("PREF_INTERSTITIAL_LAST_DAY", prefs.getLong("PREF_INTERSTITIAL_LAST_DAY", 0));
				edit.putInt("PREF_INTERSTITIAL_TIMES", prefs.getInt("PREF_INTERSTITIAL_TIMES", 0));
			}
			
			// The marker and the copied values go out in one batch, so they are stored together.
			edit.apply();
		}
	}
	
}
