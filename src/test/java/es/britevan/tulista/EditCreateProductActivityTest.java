/*
 * Checks the product editor in two modes, creating a product from the history screen's add action
 * and editing one from a main-list long press, by filling its fields, pressing save or cancel, and
 * reading the outcome back from the product table and the main list's rows. The tests reach the
 * app through an EditorScreens instance: its fragments, the product table as s.db, product ids
 * looked up by name, and the row views of the main list. The category field is tested through the
 * real CrudCategoryActivity, whose result is handed back to the editor by hand.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import app.database.Product;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

public class EditCreateProductActivityTest extends AppTest {

    /**
     * Replaces the text of the EditText with this id; the editor takes it up when save is pressed.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void createsProductFromHistoryMenuWithPickedCategory() {
        EditorScreens s = new EditorScreens();
        // Fires the history fragment's add-product menu action; s.open turns the Intent it started
        // into the running editor, which shows the "New product" title and "No category".
        s.fragment(HistoryFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_product));
        Activity editor = s.open(EditCreateProductActivity.class);
        assertEquals("New product", ((TextView) editor.findViewById(R.id.product_title)).getText().toString());
        assertEquals("No category", ((TextView) editor.findViewById(R.id.category_name)).getText().toString());

        type(editor, R.id.product_name, "Pears");
        // Units and price go in as text and come back as the floats 3 and 2.5; spinner position 1
        // is saved as unit symbol 1, which the main list later shows as kg.
        type(editor, R.id.product_units, "3");
        type(editor, R.id.product_price, "2.5");
        ((Spinner) editor.findViewById(R.id.unit_spinner)).setSelection(1);
        ((CheckBox) editor.findViewById(R.id.product_selected)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.product_favorite)).setChecked(true);

        // The category row opens the category picker (mode 0, request 0); tapping "Dairy" returns it
        ((View) editor.findViewById(R.id.category_name).getParent()).performClick();
        // The picker is started for result with request code 0, and the test builds it from that
        // exact Intent so it runs in the mode the editor asked for.
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(0, pick.requestCode);
        CrudCategoryActivity picker = Robolectric.buildActivity(CrudCategoryActivity.class, pick.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView categories = picker.findViewById(android.R.id.list);
        // Row order depends on how the picker sorts, so the row whose item id is 2 is searched for
        // rather than assumed; clicking it passes id 2 and finishes the picker.
        int dairy = -1;
        for (int i = 0; i < categories.getAdapter().getCount(); i++)
            if (categories.getAdapter().getItemId(i) == 2) dairy = i;
        categories.performItemClick(null, dairy, 2);
        assertTrue(picker.isFinishing());
        // The picker's result code and Intent are delivered to the editor as the system would, and
        // the editor shows the chosen category's name.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Dairy", ((TextView) editor.findViewById(R.id.category_name)).getText().toString());

        // With a name present, save finishes the editor with RESULT_OK, and the stored product
        // carries every field set above, with bought left false.
        editor.findViewById(R.id.save_button).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        Product p = s.db.getProductById(s.id("Pears"));
        assertEquals(3f, p.getUnits(), 0);
        assertEquals(2.5f, p.getPrice(), 0);
        assertEquals(1, p.getUnitSymbol());
        assertEquals(2, p.getCategoryId());
        assertTrue(p.isSelected());
        assertTrue(p.isFavorite());
        assertFalse(p.isBought());

        // The main list shows it after a reload
        s.finish(editor);
        // reloadCurrentList queries the list again and idling the main looper delivers it; the new
        // row's multiplier joins units 3 and the acronym kg into "3kg".
        s.fragment(MainListFragment.class).reloadCurrentList();
        ShadowLooper.idleMainLooper();
        assertEquals("3kg", ((TextView) s.rowView(p.getId(), R.id.product_multiplier)).getText().toString());
    }

    @Test
    public void editFromMainListKeepsOnTheListState() {
        EditorScreens s = new EditorScreens();
        long apples = s.id("Apples");
        // A long press with the EDIT item opens the editor on Apples, prefilled from the stored
        // row: units 1.5, Kilograms in the spinner, its category's name and the on-the-list box.
        Activity editor = s.longPress(R.id.EDIT, apples, EditCreateProductActivity.class);
        assertEquals("Apples", ((EditText) editor.findViewById(R.id.product_name)).getText().toString());
        assertEquals("1.5", ((EditText) editor.findViewById(R.id.product_units)).getText().toString());
        assertEquals("Kilograms", ((Spinner) editor.findViewById(R.id.unit_spinner)).getSelectedItem());
        assertEquals("Fruit and vegetables", ((TextView) editor.findViewById(R.id.category_name)).getText().toString());
        // slips.md 28: the box showed the layout default (off), and saving took the product off the list
        assertTrue(((CheckBox) editor.findViewById(R.id.product_selected)).isChecked());

        // Only the name changes; after save the product keeps its selected flag and its units, and
        // its main-list row shows the new name.
        type(editor, R.id.product_name, "Green apples");
        editor.findViewById(R.id.save_button).performClick();
        s.finish(editor);

        Product p = s.db.getProductById(apples);
        assertEquals("Green apples", p.getName());
        assertTrue(p.isSelected());
        assertEquals(1.5f, p.getUnits(), 0);
        assertEquals("Green apples", ((TextView) s.rowView(apples, R.id.product_name_text)).getText().toString());
    }

    @Test
    public void emptyNameIsRefused() {
        EditorScreens s = new EditorScreens();
        s.fragment(HistoryFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_product));
        Activity editor = s.open(EditCreateProductActivity.class);
        // The count is taken once the editor is open, so a refused save must leave it equal.
        int before = s.db.countAll();
        type(editor, R.id.product_units, "2");
        // Units alone, without a name, is refused: the editor stays open and its result code is
        // still RESULT_CANCELED, the Activity default when no result has been set.
        editor.findViewById(R.id.save_button).performClick();

        assertFalse(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(before, s.db.countAll());
    }

    @Test
    public void cancelLeavesProductUnchanged() {
        EditorScreens s = new EditorScreens();
        long bread = s.id("Bread");
        Activity editor = s.longPress(R.id.EDIT, bread, EditCreateProductActivity.class);
        // The typed name "Cake" is never written, since cancel finishes with RESULT_CANCELED and
        // Bread keeps its stored name.
        type(editor, R.id.product_name, "Cake");
        editor.findViewById(R.id.cancel_button).performClick();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals("Bread", s.db.getProductById(bread).getName());
    }

    @Test
    public void missingProductIsSavedAsTheNewProductTheScreenShows() {
        EditorScreens s = new EditorScreens();
        // Id 999 matches no stored product, so the editor falls back to the new-product title, and
        // saving inserts Pears as a new row with a positive id; s.main serves only as the Context.
        Intent i = new Intent(s.main, EditCreateProductActivity.class).putExtra("_id", 999L);
        Activity editor = Robolectric.buildActivity(EditCreateProductActivity.class, i).setup().get();
        assertEquals("New product", ((TextView) editor.findViewById(R.id.product_title)).getText().toString());
        type(editor, R.id.product_name, "Pears");
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(s.id("Pears") > 0);
    }
}
