// Stand-in for the ads SDK's Play-services status check: the ConnectionResult code of
// GoogleApiAvailability (play-services-basement). Without the com.google.android.gms.version
// meta-data in the manifest, GoogleApiAvailability throws; that counts as SERVICE_MISSING.
package ads;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesManifestException;

public class AdStatus {
    public static int checkStatus(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        } catch (GooglePlayServicesManifestException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
