// Stand-in for Croperino's CameraDialog (com.mikelau.croperino, not obtainable here): a three-button
// confirmation dialog whose buttons call the given AlertInterface.WithNeutral.
package com.mikelau.croperino;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CameraDialog {
    /** @param color the library's accent colour; unused, the dialog keeps the theme's colours */
    public static void getConfirmDialog(Context context, String title, String message, String positive,
                                        String neutral, String negative, int color, boolean cancelable,
                                        final AlertInterface.WithNeutral target) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        target.PositiveMethod(dialog, which);
                    }
                })
                .setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        target.NeutralMethod(dialog, which);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        target.NegativeMethod(dialog, which);
                    }
                })
                .show();
    }
}
