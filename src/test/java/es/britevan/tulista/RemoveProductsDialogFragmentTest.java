/*
 * Checks that the remove dialog's "remove all" choice, opened from the main screen's REMOVE menu
 * item, closes the dialog, leaves no selected products in list 0 and empties the main list. settle
 * from CrudScreens runs between steps so the list reloads.
 */
package es.britevan.tulista;

import static es.britevan.tulista.CrudScreens.latestDialog;
import static es.britevan.tulista.CrudScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import app.database.ProductDbAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RemoveProductsDialogFragmentTest extends AppTest {

    @Test
    public void removeAllEmptiesTheListAndReloadsTheMainPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView list = main.findViewById(android.R.id.list);
        // The app starts with four products in the list.
        assertEquals(4, list.getCount());
        shadowOf(main).clickMenuItem(R.id.REMOVE);
        settle();
        // latestDialog from CrudScreens returns the dialog that the REMOVE item just opened.
        Dialog d = latestDialog();
        d.findViewById(R.id.remove_all).performClick();
        settle();
        assertFalse(d.isShowing());
        assertEquals(0, ProductDbAdapter.getInstance(main).countSelectedInList(0));
        assertEquals(0, list.getCount());
    }
}
