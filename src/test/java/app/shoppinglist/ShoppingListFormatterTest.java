/*
 * Round-trips a list through ShoppingListFormatter. Two products are stored in a new list, and
 * shareList sends them as text in a started activity's EXTRA_TEXT. parseList then turns that text
 * back into products whose name, units, unit and price match what was stored. The class extends
 * AppTest so the database singletons start fresh, and it also checks that ordinary text is not
 * taken for a list.
 */
package app.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import app.database.ListDbAdapter;
import app.database.Product;
import app.database.ProductDbAdapter;
import app.database.UnitDbAdapter;
import es.britevan.tulista.AppTest;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShoppingListFormatterTest extends AppTest {

    @Test
    public void sharedTextIsReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        long listId = new ListDbAdapter(app).insertList("Weekly");
        long unitId = new UnitDbAdapter(app).insertUnit("Test kilo", "tkg");
        ProductDbAdapter products = ProductDbAdapter.getInstance(app);
        // Apples is stored with 2 units, price 1.5 and the test unit. Milk uses the short
        // overload, and the test expects it to read back with 1 unit.
        products.insertProduct("Apples", true, false, 2f, 1.5f, 0, listId, (int) unitId, false);
        products.insertProduct("Milk", listId);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShoppingListFormatter.getInstance().shareList(listId, activity);
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        List<Product> parsed = ShoppingListFormatter.getInstance().parseList(text);

        assertEquals(2, parsed.size());
        assertEquals("Apples", parsed.get(0).getName());
        assertEquals(2f, parsed.get(0).getUnits(), 0f);
        // For the parsed product, getUnitSymbol is compared with the id that insertUnit returned.
        assertEquals((int) unitId, parsed.get(0).getUnitSymbol());
        assertEquals(1.5f, parsed.get(0).getPrice(), 0.001f);
        assertEquals("Milk", parsed.get(1).getName());
        assertEquals(1f, parsed.get(1).getUnits(), 0f);
    }

    @Test
    public void plainTextIsNotAList() {
        // Text that is not in the shared format gives null, not an empty list.
        assertNull(ShoppingListFormatter.getInstance().parseList("Milk\nEggs and bread"));
    }
}
