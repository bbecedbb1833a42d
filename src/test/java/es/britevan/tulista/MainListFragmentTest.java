/*
 * Exercises the main shopping-list screen under Robolectric against the products the app starts
 * with. start() marks help as shown, sets the last changelog version code, builds MainActivity and
 * waits in settle() until the list loader has delivered its rows. Each test then drives the list
 * through item clicks, menu items, context-menu selections or the price keypad, and checks the
 * stored products and the totals shown. The row, product and text helpers read the adapter and
 * views afresh on every call, so they see reloaded data only after settle(). The print test swaps
 * the print service and the WebView provider for reflective proxies so the print job can be
 * captured.
 */
package es.britevan.tulista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import app.database.Product;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class MainListFragmentTest extends AppTest {

    /**
     * Both fields are set by start(); every helper below dereferences them, so each test calls
     * start() before anything else.
     */
    private MainActivity activity;
    private ListView list;

    /** Runs the main looper until the main list's loader has delivered its rows. */
    static void settle(MainActivity activity) {
        MainListFragment fragment = (MainListFragment) MainActivity.getMainFragment(activity);
        // The do-while idles at least once, so a loader started during the first idle is still
        // waited for. The short sleep gives work running off the main thread time to post back
        // before the second idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the checked interruption into an unchecked failure, so settle needs no
                // throws clause.
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (LoaderManager.getInstance(fragment).hasRunningLoaders());
    }

    /**
     * The two preference writes happen before the activity is built, so MainActivity reads them
     * during setup.
     */
    private void start() {
        AppPreferences prefs = AppPreferences.getInstance(MainApplication.getAppContext());
        prefs.setHelpShowed(true);
        prefs.setLastChangelogVersionCode(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        // The list is looked up only after settle, so its adapter already holds the loaded rows.
        list = activity.findViewById(android.R.id.list);
    }

    /**
     * Inflates a new row for the position on each call, with no recycled view, so the row reflects
     * the adapter's current data rather than a possibly stale child of the ListView.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private Product product(int position) {
        // Maps the position to the row id and reloads the Product from the database, so the result
        // shows stored state, not what the row displays.
        return ProductDbAdapter.getInstance().getProductById(list.getAdapter().getItemId(position));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs a separate PriceKeyPadActivity on the request intent, presses each key by its visible
     * label, accepts, and returns the intent that the keypad set as its result.
     */
    private Intent pressKeysAndAccept(Intent request, String... keys) {
        Activity keypad = Robolectric.buildActivity(PriceKeyPadActivity.class, request).setup().get();
        for (String key : keys) {
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches by case-insensitive containment, so one label can match
            // several views; the last match is the one clicked. A label that matches nothing makes
            // get(-1) throw.
            keypad.getWindow().getDecorView().findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
            found.get(found.size() - 1).performClick();
        }
        ((PriceKeyPadActivity) keypad).acceptClick(null);
        return shadowOf(keypad).getResultIntent();
    }

    @Test
    public void tapRowMarksItBoughtAndMovesItsPriceToTheCart() {
        start();
        assertEquals("Apples", product(0).getName());
        // Tapping Apples marks it bought. Once reloaded it sorts to the last of the four
        // positions, the list total stays 11.70, and the accumulated value becomes its 1.500 kg ×
        // 1 = 1.50.
        list.performItemClick(row(0), 0, list.getAdapter().getItemId(0));
        settle(activity);

        assertTrue(ProductDbAdapter.getInstance().getProductById(list.getAdapter().getItemId(3)).isBought());
        assertEquals("Apples", product(3).getName());
        assertEquals("11.70", text(R.id.total_value));
        assertEquals("1.50", text(R.id.accumulated_value));
    }

    @Test
    public void keypadSetsQuantityAndPrice() {
        start();
        row(1).findViewById(R.id.product_units).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Row 1 is Milk. The keypad request carries its current quantity, 6, and pressing "3"
        // replaces that value.
        assertEquals(6f, request.getFloatExtra(PriceKeyPadActivity.EXTRA_UNITS, 0), 0f);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, pressKeysAndAccept(request, "3"));
        settle(activity);
        assertEquals(3f, product(1).getUnits(), 0f);

        row(1).findViewById(R.id.product_price).performClick();
        request = shadowOf(activity).getNextStartedActivity();
        // Clear empties the preloaded price before "2" is typed. The new total is 11.70 − 6 × 0.90
        // + 3 × 2.00 = 11.70 − 5.40 + 6.00 = 12.30.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                pressKeysAndAccept(request, activity.getString(R.string.lbl2_clear), "2"));
        settle(activity);
        assertEquals(2f, product(1).getPrice(), 0f);
        assertEquals("12.30", text(R.id.total_value));
    }

    @Test
    public void photoOpensFullSizeAndBackClosesIt() {
        start();
        // The image name is written straight to the database. onFinished, one second of looper
        // time and settle then let the list reload before the row is rebuilt with its image.
        ProductDbAdapter.getInstance().updateImage(list.getAdapter().getItemId(0), "apples.jpg");
        activity.onFinished();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        settle(activity);

        row(0).findViewById(R.id.product_image).performClick();
        View full = activity.findViewById(R.id.full_image_stub);
        assertEquals(View.VISIBLE, full.getVisibility());
        // The first back press only hides the full-size image; the activity keeps running.
        activity.onBackPressed();
        assertEquals(View.GONE, full.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPressMenuRemovesAndOpensEditors() {
        start();
        final long id = list.getAdapter().getItemId(0);
        // The three editor items launch the screens listed in the same order. DELETE, the fourth
        // item, has no screen, so the loop checks no started activity for it.
        int[] items = {R.id.EDIT, R.id.NOTE, R.id.IMAGE, R.id.DELETE};
        Class<?>[] screens = {EditCreateProductActivity.class, EditProductNoteActivity.class,
                EditProductImageActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Sending the item with FEATURE_CONTEXT_MENU routes it as a context-menu selection.
            // The overridden getMenuInfo supplies the row id that a long press would normally
            // carry, with no view and position 0.
            activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(items[i]) {
                @Override
                public ContextMenu.ContextMenuInfo getMenuInfo() {
                    return new AdapterView.AdapterContextMenuInfo(null, 0, id);
                }
            });
            if (i < screens.length) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
                assertEquals(id, next.getLongExtra("_id", 0));
            }
        }
        settle(activity);
        // DELETE takes the product out of the list by clearing its selected flag, so four rows
        // become three.
        assertFalse(ProductDbAdapter.getInstance().getProductById(id).isSelected());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void removeDialogRemovesBoughtProducts() {
        start();
        list.performItemClick(row(0), 0, list.getAdapter().getItemId(0));
        settle(activity);
        shadowOf(activity).clickMenuItem(R.id.REMOVE);
        // Idling lets the dialog fragment transaction commit, so the tag lookup below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) MainActivity.getMainFragment(activity).getFragmentManager()
                .findFragmentByTag("Remove-Products-Dialog");
        dialog.getDialog().findViewById(R.id.remove_marked).performClick();
        settle(activity);

        assertEquals(3, list.getAdapter().getCount());
        // After the bought Apples are removed, three products remain selected in list 0 and three
        // rows are shown.
        assertEquals(3, ProductDbAdapter.getInstance().countSelectedInList(0));
    }

    @Test
    public void sortTogglesBetweenCategoryAndName() {
        start();
        assertEquals("Apples", product(0).getName());
        shadowOf(activity).clickMenuItem(R.id.SORT);
        settle(activity);
        // Starting in category order, one SORT click sets order 0 and sorts by name. The category
        // header box is then hidden on the rows.
        assertEquals(0, AppPreferences.getInstance(activity).getMainListOrder());
        String[] byName = {"Apples", "Bread", "Milk", "Soap"};
        for (int i = 0; i < byName.length; i++) {
            assertEquals(byName[i], product(i).getName());
        }
        assertEquals(View.GONE, row(1).findViewById(R.id.category_box).getVisibility());
    }

    @Test
    public void exportSharesPendingProductsAboutOpensAndTheAdBannerStaysHidden() {
        // Eleven executions are counted before the activity starts, so MainActivity reads that
        // count during setup.
        for (int i = 0; i < 11; i++) {
            AppPreferences.getInstance(MainApplication.getAppContext()).incrementExecutions();
        }
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.EXPORT);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text lists the products still pending; one line holds Soap with the quantity
        // 2.0.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("| 2.0 ; Soap ;"));

        shadowOf(activity).clickMenuItem(R.id.ABOUT);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printBuildsTheListPageAndSendsItToThePrintService() {
        start();
        // Robolectric has no print service; a stand-in for the system's one takes the job.
        final List<Object[]> jobs = new ArrayList<>();
        final PrintJobInfo info = new PrintJobInfo();
        PrintManager printing = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // PrintManager is given the activity as its context and a proxy as its service. The
        // proxy's "print" records the arguments (job name first, attributes third), echoes the
        // attributes into one PrintJobInfo and returns it with a dialog IntentSender.
        // "getPrintJobInfo" returns that same info, and every other call returns null.
        ReflectionHelpers.setField(printing, "mContext", activity);
        ReflectionHelpers.setField(printing, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("print")) {
                        jobs.add(args);
                        info.setAttributes((PrintAttributes) args[2]);
                        Bundle result = new Bundle();
                        result.putParcelable(PrintManager.EXTRA_PRINT_JOB, info);
                        result.putParcelable(PrintManager.EXTRA_PRINT_DIALOG_INTENT, PendingIntent.getActivity(
                                activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
                        return result;
                    }
                    return method.getName().equals("getPrintJobInfo") ? info : null;
                }));

        list.performItemClick(row(0), 0, list.getAdapter().getItemId(0));
        settle(activity);
        shadowOf(activity).clickMenuItem(R.id.PRINT_TOTALS);
        // The page is read from the fragment's reportExporter field after PRINT_TOTALS is clicked.
        Object printer = ReflectionHelpers.getField(MainActivity.getMainFragment(activity), "reportExporter");
        WebView page = ReflectionHelpers.getField(printer, "webView");
        ShadowWebView shadowPage = shadowOf(page);
        String html = shadowPage.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1 class='title'>TuLista</h1>"));
        // Milk prints 6 × 0.90 = 5.40. Apples were just bought, so they are left out, and the
        // printed total is 11.70 − 1.50 = 10.20.
        assertTrue(html.contains("<td>Milk</td><td class='priceByUnits'>0.90</td><td class='price'>5.40</td>"));
        assertFalse(html.contains("Apples"));
        assertTrue(html.contains("<td class='price'>10.20</td>"));

        // Robolectric's WebView never finishes loading by itself and renders nothing: give it a print adapter and tell
        // the page's client that the page is loaded, as a real WebView does.
        final PrintDocumentAdapter document = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback r,
                    Bundle b) {
            }

            @Override
            public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback r) {
            }
        };
        final Object provider = ReflectionHelpers.getField(page, "mProvider");
        // The provider proxy answers createPrintDocumentAdapter with the adapter above and
        // forwards every other call to the original provider.
        ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewProvider.class}, (proxy, method, args) ->
                        method.getName().equals("createPrintDocumentAdapter") ? document : method.invoke(provider, args)));
        // Signalling that the page finished loading at its own base URL is what sends the job; the
        // first recorded job carries the name and US Letter media size.
        shadowPage.getWebViewClient().onPageFinished(page, shadowPage.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("TuLista_printed", jobs.get(0)[0]);
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, ((PrintAttributes) jobs.get(0)[2]).getMediaSize());
    }
}
