/*
 * Shows the about screen: the installed version name, tagged as ad-free when ads are off, and
 * click methods that open a support email, a social page, the store listing or a promo code check.
 * The social page and store links each try a dedicated app or URI scheme first, then a web URL,
 * and end with a toast if nothing can handle the intent. The mail action shows a toast only when
 * no chooser target exists. A valid promo code turns ads off through the AppPreferences instance
 * that onCreate loads before any click can run.
 */
package es.britevan.tulista;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.prefs.AppPreferences;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;
import app.shoplist.text.ActivityUtils;
import app.shoplist.text.StringUtils;

import java.util.Calendar;

public class AboutActivity extends Activity {
    /**
     * Gates only the entry traces; failure logs below are written whether or not it is set.
     */
    private static boolean debugEnabled;
    private final String logTag = "PreferencesActivity";
    /**
     * Assigned in onCreate; checkPromoCode relies on it being non-null by then.
     */
    private AppPreferences preferences = null;

    private void openFacebook() {
        if (debugEnabled) Log.d(this.logTag, "loading facebook");
        try {
            // getPackageInfo throws NameNotFoundException when the app is absent, which sends
            // control to the web fallback.
            this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001")));
            return;
        } catch (final Exception e) {
            Log.d(this.logTag, "Unable to use facebook app to open profile: " + e);
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ShopNotes"));
            try {
                this.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.w(this.logTag, "Can not open URL to facebook: " + ex);
                ActivityUtils.showShortToast("Can not open facebook page. Try later.", this);
            }
        }
    }

    private void sendMail() {
        if (debugEnabled) Log.d(this.logTag, "loading mail client");
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@shopnotes.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[ShopNotes] Email");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Write your text here...");
        try {
            // createChooser shows a picker even when a default mail app exists; with no target,
            // ActivityNotFoundException leads to the toast.
            this.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            ActivityUtils.showShortToast("There are no email clients installed.", this);
        }
    }

    private void openMarket() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme needs a store app; without one the same intent is retried with an http
        // store URL.
        intent.setData(Uri.parse("market://details?id=es.britevan.tulista"));
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.w(this.logTag, "No se ha podido abrir la url hacia el market: " + ex);
            Log.i(this.logTag, "Se trata de abrir la url hacia el market por http.");
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=es.britevan.tulista"));
            try {
                this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(this.logTag, "Can not open URL to the market: " + e);
                ActivityUtils.showShortToast("Can not open the market page. Try later.", this);
            }
        }
    }

    private void checkPromoCode() {
        final EditText promoField = (EditText) this.findViewById(ResourceId.promoCodeField);
        // An empty field returns silently, with no toast.
        final String promoCode = promoField.getText().toString();
        if (promoCode == null || promoCode.length() <= 0)
            return;

        // Calendar field 3 is WEEK_OF_YEAR, 1 is YEAR and 2 is MONTH, which is zero-based, so 11
        // means December.
        final int weekNumber = Calendar.getInstance().get(3);
        final int currentYear = Calendar.getInstance().get(1);
        // The fixed code is accepted only during December 2014.
        final boolean promo2014 = Calendar.getInstance().get(1) == 2014 &&
                Calendar.getInstance().get(2) == 11;

        // Valid codes are the first 7 characters of the hash for this week or the previous one
        String calculatedCode1 = "<PROMO_CODE_SALT>" + weekNumber + "-" + currentYear;
        // Codes for the current and the previous week are both accepted; in week 10 of 2024, the
        // first seven characters of the md5 of the salted strings ending in 10-2024 and 9-2024
        // both match.
        calculatedCode1 = StringUtils.md5(calculatedCode1);
        String calculatedCode2 = "<PROMO_CODE_SALT>" + (weekNumber - 1) + "-" + currentYear;
        calculatedCode2 = StringUtils.md5(calculatedCode2);
        if (promoCode.equals(calculatedCode1.substring(0, 7)) ||
                promoCode.equals(calculatedCode2.substring(0, 7)) ||
                (promoCode.equals("appgratuita") && promo2014)) {
            // Clearing the ad flag takes effect on the next onCreate, which then hides the promo
            // controls; the current screen keeps them visible.
            this.preferences.setShowAds(false);
            ActivityUtils.showShortToast(StringRes.promoCodeAccepted, this);
        } else
            ActivityUtils.showShortToast(StringRes.invalidPromoCode, this);
    }

    /**
     * Public methods with a single View parameter match the signature Android needs for onClick
     * bindings declared in layouts.
     */
    public void codPromotionClick(final View view) {
        this.checkPromoCode();
    }

    public void goToFacebookClick(final View view) {
        this.openFacebook();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled) Log.d(this.logTag, "onCreate...");
        this.preferences = AppPreferences.getInstance(this);
        this.setContentView(Layouts.about);
        // If the lookup fails this stays empty, so an ad-free install shows a space followed by
        // the suffix alone.
        String versionInfo = "";
        try {
            versionInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!this.preferences.isShowAds()) {
            final CharSequence promoMessage = this.getText(StringRes.noAdsSuffix);
            if (promoMessage != null)
                versionInfo = versionInfo + " " + promoMessage;
            // 8 is View.GONE, so the promo label, field and button take no layout space once ads
            // are off.
            this.findViewById(ResourceId.promoCodeLabel).setVisibility(8);
            this.findViewById(ResourceId.promoCodeField).setVisibility(8);
            this.findViewById(ResourceId.promoCodeButton).setVisibility(8);
        }
        final TextView version = (TextView) this.findViewById(ResourceId.versionText);
        version.setText(versionInfo);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void sendMailClick(final View view) {
        this.sendMail();
    }

    public void updateVoteClick(final View view) {
        this.openMarket();
    }
}
