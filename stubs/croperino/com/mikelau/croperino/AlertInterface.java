// Stand-in for Croperino's AlertInterface (com.mikelau.croperino, not obtainable here): the callbacks
// of CameraDialog's three buttons.
package com.mikelau.croperino;

import android.content.DialogInterface;

public class AlertInterface {
    public interface WithNeutral {
        void PositiveMethod(DialogInterface dialog, int which);

        void NeutralMethod(DialogInterface dialog, int which);

        void NegativeMethod(DialogInterface dialog, int which);
    }
}
