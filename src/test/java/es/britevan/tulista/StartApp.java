/*
 * Finds the launcher activity through the package manager, launches it with a launcher intent the
 * way Android does, and waits for the main list to load. It then prints the title, the pager's
 * first two page titles, each row with its category header where that header is visible, the
 * totals, any activity started on top and any changelog dialog. Unlike the other tests it sets no
 * preferences first, so whatever first start shows is what gets reported. The final assertions pin
 * the launcher class, the application class, the page title, the row order and the total.
 */
package es.britevan.tulista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command ({@code mvn -B -q test -Dtest=StartApp}): launches the manifest's launcher activity, in the
 * manifest's application, the way Android does, and prints what the first screen shows.
 */
public class StartApp extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that answers a MAIN/LAUNCHER intent in this package is the one
        // launched; if none answers, get(0) throws.
        String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setClassName(app.getPackageName(), name);
        // The resolved class name is loaded and narrowed to Activity; asSubclass throws if it is
        // not one.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        // The cast holds only because the launcher is MainActivity, which the assertions below
        // also check.
        MainListFragmentTest.settle((MainActivity) activity);

        List<String> rows = new ArrayList<>();
        ViewPager pager = activity.findViewById(R.id.pager);
        ListView list = activity.findViewById(android.R.id.list);
        System.out.println("Application " + app.getClass().getName() + ", launcher activity " + name);
        System.out.println("Title: " + activity.getTitle() + " | page: " + pager.getAdapter().getPageTitle(0)
                + " | next page: " + pager.getAdapter().getPageTitle(1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A header line is printed only for rows whose category box is visible.
            if (row.findViewById(R.id.category_box).getVisibility() == View.VISIBLE) {
                System.out.println("  [" + text(row, R.id.category_header_name) + "  " + text(row, R.id.category_total) + "]");
            }
            rows.add(text(row, R.id.product_name_text));
            // Fixed column widths keep name, quantity, unit price and row total aligned in the
            // printout.
            System.out.println(String.format("    %-10s %6s %9s %7s", text(row, R.id.product_name_text),
                    text(row, R.id.product_multiplier), text(row, R.id.product_unit_price), text(row, R.id.product_total)));
        }
        System.out.println(text(activity.getWindow().getDecorView(), R.id.total_label) + ": "
                + text(activity.getWindow().getDecorView(), R.id.total_value) + " | "
                + text(activity.getWindow().getDecorView(), R.id.accumulated_label) + ": "
                + text(activity.getWindow().getDecorView(), R.id.accumulated_value));
        // null when nothing was started, which is printed as "nothing".
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened on top: " + (opened == null ? "nothing" : opened.getComponent().getShortClassName()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            // The latest AlertDialog, when there is one, is assumed to be the changelog, and its
            // changelog_text view is read.
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + text(dialog.getWindow().getDecorView(), R.id.changelog_text));
        }

        assertEquals(MainActivity.class.getName(), name);
        assertTrue(app instanceof MainApplication);
        assertEquals("TuLista", pager.getAdapter().getPageTitle(0));
        // Products appear grouped by category, so Milk comes before Bread, and the four row totals
        // add up to 11.70.
        assertEquals("[Apples, Milk, Bread, Soap]", rows.toString());
        assertEquals("11.70", text(activity.getWindow().getDecorView(), R.id.total_value));
    }
}
