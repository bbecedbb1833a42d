/*
 * Shows a dialog of change log string resources when the stored last-shown version code is below
 * the app's current version code. showIfUpdated compares the two codes and saves the current one.
 * buildChangeLog then joins the resource strings for the versions in between, looking each one up
 * by name through getStringByName. Finally, showDialog renders the joined text as HTML.
 */
package app.prefs;

import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

public abstract class ChangeLogManager {

    /**
     * Shows change log dialog
     */
    private static void showDialog(Context context, String changelog) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(StringRes.update_title);

        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        View v = LayoutInflater.from(context).inflate(Layouts.dialog_changelog, null);

        ((TextView)v.findViewById(ResourceId.changelog_text)).setText(
                HtmlCompat.fromHtml(changelog, HtmlCompat.FROM_HTML_MODE_LEGACY));

        dialog.setView(v);

        // The no-op listener only lets the button close the dialog.
        dialog.setPositiveButton("Accept", (dialogInterface, i) -> {});
        dialog.show();
    }

    /*
     * Joins the change log entries after oldVersion up to currentVersion;
     * null if there are none.
     */
    private static String buildChangeLog(Context context, int oldVersion, int currentVersion) {

        String packageName = context.getPackageName();

        StringBuilder buildReturn = new StringBuilder();

        String entry = "change_log_";

        // Packages whose name ends in "pro" read change_log_pro_N strings instead of change_log_N.
        if (packageName.endsWith("pro"))
            entry = entry + "pro_";

        String current;

        // The pre-increment skips oldVersion itself: with 5 and 7 it looks up entries 6 and 7, and
        // entries with no resource are passed over.
        while (++oldVersion <= currentVersion) {

            current = getStringByName(context, entry + oldVersion);
            if (current != null) {
                buildReturn.append(current)
                        .append("\n");
            }
        }

        String changelog = buildReturn.toString();

        // Blank text returns null so that no dialog is shown.
        return (changelog.trim().length() == 0) ? null : changelog;
    }

    private static String getStringByName(Context context, String name) {
        // getIdentifier returns 0 when no resource has that name, which maps to null here.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return (id > 0) ? context.getText(id).toString() : null;
    }


    /**
     * Shows the change log if the app was updated since it was last shown.
     */
    public static void showIfUpdated(Context context, AppPreferences settings) {

        int oldVersionCode = settings.getLastChangelogVersionCode();

        // Getting the version of the app
        int currentVersionCode = -1;
        try {
            currentVersionCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
            Log.d("ChangeLogMng","Version code: " + currentVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ChangeLogMng","Error getting the version code", e);
        }

        // A stored -1 is treated as one version behind the current one, so only the current
        // version's entry is shown.
        if (oldVersionCode == -1) {
            oldVersionCode = currentVersionCode - 1;
        }

        if (oldVersionCode < currentVersionCode) {

            // Set always the current version code
            settings.setLastChangelogVersionCode(currentVersionCode);

            // The version code was saved before the log is built, so an update with no entries is
            // still marked as shown.
            String changelog = buildChangeLog(context, oldVersionCode, currentVersionCode);

            if (changelog != null) {
                // Show the change log
                showDialog(context, changelog);
            }
        }
    }
}
