/*
 * Wraps a ProgressDialog that show() creates and displays in one call; dismiss() later closes that
 * same dialog, so callers keep the returned helper until the work ends.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog shown at once, closed with dismiss().
 */
public class ProgressDialogHelper {

    private final ProgressDialog dialog;

    private ProgressDialogHelper(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public static ProgressDialogHelper show(Context context, String title, String message) {
        return new ProgressDialogHelper(ProgressDialog.show(context, title, message));
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
