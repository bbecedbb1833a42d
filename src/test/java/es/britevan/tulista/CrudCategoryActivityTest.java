/*
 * Exercises the categories screen in its two modes: manage mode, started with INTENT_MODE 1, and
 * pick mode, which the product editor opens to choose a category. The tests reorder by drag and
 * save on leaving, delete after confirmation, and edit name and colour in a dialog. They also add
 * a category from the pick panel, hand the picked category back to the editor, and keep the edit
 * dialog working across a recreate. Results are checked against the categories of list 0, read
 * through CategoriaDbAdapter.
 */
package es.britevan.tulista;

import static es.britevan.tulista.CrudScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.database.Categoria;
import app.database.CategoriaDbAdapter;
import app.database.ListDbAdapter;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CrudCategoryActivityTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reads the database directly so the tests check what the screen saved, not only what it
     * shows.
     */
    private final CategoriaDbAdapter categories = new CategoriaDbAdapter(app);

    /** The Intent MainActivity.startCategoriesCrud sends, over the default data. */
    private CrudCategoryActivity manage() {
        seed();
        // Manage mode is requested with INTENT_MODE set to 1; pick mode leaves the extra out.
        return start(CrudCategoryActivity.class, new Intent(app, CrudCategoryActivity.class).putExtra("INTENT_MODE", 1));
    }

    /** The Intent EditCreateProductActivity.openCategorySelector sends. */
    private CrudCategoryActivity pick() {
        seed();
        return start(CrudCategoryActivity.class, new Intent(app, CrudCategoryActivity.class));
    }

    private static String rowText(Activity a, int i) {
        return text(a, i, R.id.categoryName);
    }

    private List<Categoria> ofList0() {
        // List 0 is the list these tests work in. Its categories come back in saved order, which
        // the drag tests rely on.
        return categories.getCategoriasOfLista(0);
    }

    /** Drags the picker's saturation square to its top right corner (full colour of the hue) and presses OK. */
    private static void pickFullColour() {
        settle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        long t = SystemClock.uptimeMillis();
        // Touching at x = width - 1, y = 0 picks the top right corner of the square. Sending DOWN
        // then UP at that point makes the picker take the value before OK is pressed.
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square.getWidth() - 1, 0, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, square.getWidth() - 1, 0, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void showsTheEmptyMessageForAListWithoutCategories() {
        // A new list with no categories is made active, so the screen shows the empty message in
        // place of the list.
        AppPreferences.getInstance(app).setListActive(new ListDbAdapter(app).insertList("Home"));
        CrudCategoryActivity a = manage();
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyMessage).getVisibility());
        assertEquals(View.GONE, a.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void dragReordersAndBackSavesTheOrder() {
        CrudCategoryActivity a = manage();
        // Dragging the first row down puts Dairy on top and Fruit and vegetables second.
        dragFirstRowDown(a, R.id.dragHandle);
        assertEquals("Dairy", rowText(a, 0));
        // The screen is marked as not the task root before leaving, so it behaves as if opened
        // from another screen.
        shadowOf(a).setIsTaskRoot(false);
        a.findViewById(R.id.cancelButton).performClick();
        // Leaving with an unsaved order asks for confirmation, and confirming writes the new
        // order. orden counts from 1, so the second category stores 2.
        confirm();
        assertTrue(a.isFinishing());
        assertEquals("Dairy", ofList0().get(0).getNombre());
        assertEquals("Fruit and vegetables", ofList0().get(1).getNombre());
        assertEquals(2, ofList0().get(1).getOrden());
    }

    @Test
    public void deletesAfterConfirmingAndMovesItsProductsToTheGeneralCategory() {
        CrudCategoryActivity a = manage();
        long fruit = ofList0().get(0).getId();
        // Deleting Fruit and vegetables needs confirmation. Afterwards 4 categories remain, and
        // the test expects 2 products in category 0.
        row(a, 0).findViewById(R.id.deleteButton).performClick();
        settle();
        confirm();
        assertEquals(4, ofList0().size());
        assertEquals("Dairy", rowText(a, 0));
        Cursor c = ProductDbAdapter.getInstance(app).queryAllInList(0);
        int general = 0;
        // Every product of list 0 is checked, and none may still point at the deleted category.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            long category = c.getLong(c.getColumnIndexOrThrow("categoria"));
            assertTrue(category != fruit);
            if (category == 0)
                general++;
        }
        c.close();
        assertEquals(2, general);
    }

    @Test
    public void editsNameAndColourInTheDialog() {
        CrudCategoryActivity a = manage();
        row(a, 1).findViewById(R.id.editButton).performClick();
        settle();
        Dialog d = latestDialog();
        TextView name = d.findViewById(R.id.newName);
        assertEquals("Dairy", name.getText().toString());
        name.setText("");
        // Accepting with an empty name keeps the dialog open and starts an animation on the field,
        // which the test takes as the refusal.
        d.findViewById(R.id.acceptNewItem).performClick();
        assertNotNull(name.getAnimation());
        name.setText("Milk and eggs");
        d.findViewById(R.id.openColorPicker).performClick();
        pickFullColour();
        d.findViewById(R.id.acceptNewItem).performClick();
        settle();
        Categoria dairy = categories.getCategoria(ofList0().get(1).getId());
        assertEquals("Milk and eggs", dairy.getNombre());
        // The saved colour must be neither of the two values checked. -14776091 is the colour the
        // pick test below returns for Dairy.
        assertTrue(dairy.getColor() != -14776091 && dairy.getColor() != -1);
        assertEquals("Milk and eggs", rowText(a, 1));
    }

    @Test
    public void productEditorPicksACategory() {
        seed();
        // The editor is opened for Apples by its row id. Clicking the parent of the category label
        // sends the intent that opens the categories screen without INTENT_MODE.
        long apples = ProductDbAdapter.getInstance(app).findIdByName(0, "Apples");
        EditCreateProductActivity editor = start(EditCreateProductActivity.class,
                new Intent(app, EditCreateProductActivity.class).putExtra("_id", apples));
        ((View) editor.findViewById(R.id.category_name).getParent()).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        CrudCategoryActivity a = start(CrudCategoryActivity.class, intent);
        // Pick mode lists 6 rows, General first and then the 5 categories of list 0, and the drag
        // handles are hidden.
        assertEquals(6, count(a));
        assertEquals("General", rowText(a, 0));
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.dragHandle).getVisibility());
        // Tapping row 2 picks Dairy. The screen returns its nombre and color extras, and the
        // editor shows the name once it receives the result.
        tap(a, 2);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Dairy", result.getStringExtra("nombre"));
        assertEquals(-14776091, result.getIntExtra("color", 0));
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("Dairy", ((TextView) editor.findViewById(R.id.category_name)).getText().toString());
    }

    @Test
    public void pickModeAddsACategoryWithNameAndColour() {
        CrudCategoryActivity a = pick();
        // In pick mode the new-category panel is visible. Saving with no name animates the name
        // field instead of adding a category.
        assertEquals(View.VISIBLE, a.findViewById(R.id.newCategoryPanel).getVisibility());
        a.findViewById(R.id.saveButton).performClick();
        assertNotNull(a.findViewById(R.id.nameInput).getAnimation());
        ((TextView) a.findViewById(R.id.nameInput)).setText("Pets");
        a.findViewById(R.id.colorButton).performClick();
        pickFullColour();
        a.findViewById(R.id.saveButton).performClick();
        settle();
        // The new category comes first among list 0's categories. The screen grows to 7 rows:
        // General, the 5 earlier categories and Pets.
        Categoria pets = ofList0().get(0);
        assertEquals("Pets", pets.getNombre());
        assertTrue(pets.getColor() != -1);
        assertEquals(7, count(a));
    }

    @Test
    public void editAfterADragKeepsTheNewOrder() {
        CrudCategoryActivity a = manage();
        dragFirstRowDown(a, R.id.dragHandle);
        row(a, 0).findViewById(R.id.editButton).performClick();
        settle();
        // Accepting the edit dialog unchanged keeps the dragged order both on screen and in the
        // database, so the edit saves the new order as well.
        latestDialog().findViewById(R.id.acceptNewItem).performClick();
        settle();
        assertEquals("Dairy", rowText(a, 0));
        assertEquals("Dairy", ofList0().get(0).getNombre());
    }

    @Test
    public void editDialogReopenedByARotationEditsItsCategory() {
        seed();
        ActivityController<CrudCategoryActivity> c = Robolectric.buildActivity(CrudCategoryActivity.class,
                new Intent(app, CrudCategoryActivity.class).putExtra("INTENT_MODE", 1)).setup();
        settle();
        row(c.get(), 1).findViewById(R.id.editButton).performClick();
        settle();
        // recreate destroys and rebuilds the activity as a rotation does. The dialog found
        // afterwards must still edit row 1's category, Dairy.
        c.recreate();
        settle();
        Dialog d = latestDialog();
        ((TextView) d.findViewById(R.id.newName)).setText("Milk and eggs");
        d.findViewById(R.id.acceptNewItem).performClick();
        settle();
        assertEquals("Milk and eggs", ofList0().get(1).getNombre());
    }
}
