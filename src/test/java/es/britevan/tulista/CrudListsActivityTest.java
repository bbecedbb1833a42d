/*
 * Tests the lists screen and its helpers. The tests open the lists, categories and units screens
 * from the drawer; create, rename, duplicate, delete, share and reorder lists; show the tooltip
 * once; use the select-only mode for an import; and drive the separate list-name screen. Most
 * tests seed the default data and start the screen, then check the lists, products and categories
 * in the database, the stored active list or the images folder. Two tests recreate the activity
 * between opening a dialog and using it, as a rotation would. Row titles are compared in the form
 * the screen shows, such as TuLista - (0/4).
 */
package es.britevan.tulista;

import static es.britevan.tulista.CrudScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.database.Categoria;
import app.database.CategoriaDbAdapter;
import app.database.ListDbAdapter;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import app.ui.adapters.DrawerListAdapter.DrawerItemType;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import storage.ImageStorage;

public class CrudListsActivityTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used to set up lists before the screen opens and to check what the screen saved.
     */
    private final ListDbAdapter lists = new ListDbAdapter(app);

    /** The Intent MainActivity.startListsCrud sends, over the default data. */
    private CrudListsActivity openLists() {
        seed();
        return start(CrudListsActivity.class, new Intent(app, CrudListsActivity.class));
    }

    private static String name(Activity a, int i) {
        return text(a, i, R.id.listName);
    }

    private static void add(Activity a, String name) {
        ((TextView) a.findViewById(R.id.newListField)).setText(name);
        button(a, R.string.lbl2_add).performClick();
        settle();
    }

    /** Taps the row's "more" button and picks the context menu entry at index (0 Delete, 1 Share). */
    private static void more(Activity a, int row, int index) {
        row(a, row).findViewById(R.id.moreButton).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, index, 0);
        settle();
    }

    private long firstListId() {
        // The tests treat the first entry of getAllLists(true) as the list the saved order puts
        // first.
        return ((app.database.ShoppingList) lists.getAllLists(true).get(0)).getId();
    }

    @Test
    public void drawerOpensTheListsCategoriesAndUnitsScreens() {
        ProductDbAdapter.getInstance(app);
        Intent[] sent = fromDrawer(DrawerItemType.CRUD_LISTS, DrawerItemType.CRUD_CATEGORIES, DrawerItemType.CRUD_UNITS);
        lists.insertList("Home");
        // The drawer intents are collected before Home is added, yet the screen opened later still
        // lists Home, so the rows come from the database when the screen starts.
        CrudListsActivity a = start(CrudListsActivity.class, sent[0]);
        assertEquals("Home - (0/0)", name(a, 0));
        assertEquals("TuLista - (0/4)", name(a, 1));
        int highlight = app.getResources().getColor(R.color.colorHighlight);
        // Only the TuLista row, row 1, gets the highlight colour; Home does not.
        assertEquals(highlight, ((TextView) row(a, 1).findViewById(R.id.listName)).getCurrentTextColor());
        assertTrue(highlight != ((TextView) row(a, 0).findViewById(R.id.listName)).getCurrentTextColor());
        CrudCategoryActivity categories = start(CrudCategoryActivity.class, sent[1]);
        assertEquals(5, count(categories));
        assertEquals("Fruit and vegetables", text(categories, 0, R.id.categoryName));
        CrudUnitsActivity units = start(CrudUnitsActivity.class, sent[2]);
        // Units show as name and symbol, 5 in all, with Grams first and Units last.
        assertEquals(5, count(units));
        assertEquals("Grams (g)", text(units, 0, R.id.unit_name));
        assertEquals("Units (u)", text(units, 4, R.id.unit_name));
    }

    @Test
    public void createsAListThatBecomesActiveAndRefusesADuplicateOrNoName() {
        CrudListsActivity a = openLists();
        // Adding a list makes it active: the stored active id now names Home. A name that differs
        // only in case is refused as a duplicate.
        add(a, "Home");
        assertEquals(2, count(a));
        assertEquals("Home", lists.getNameById(AppPreferences.getInstance(app).getListActive()));
        add(a, "home");
        assertEquals("A list with this name already exists", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.newListField)).setText("");
        button(a, R.string.lbl2_add).performClick();
        // An empty name is refused by animating the field, and the count stays at 2 lists.
        assertTrue(a.findViewById(R.id.newListField).getAnimation() != null);
        assertEquals(2, lists.countLists());
        a.onBackPressed();
        // Leaving with back reports RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void renamesInTheDialog() {
        lists.insertList("Home");
        CrudListsActivity a = openLists();
        row(a, 1).findViewById(R.id.editButton).performClick();
        settle();
        Dialog d = latestDialog();
        TextView name = d.findViewById(R.id.listNameEdit);
        assertEquals("TuLista", name.getText().toString());
        name.setText("");
        // Each press of save is a separate check. An empty name animates the field. HOME is
        // refused because Home exists regardless of case. Weekly closes the dialog, and row 1
        // shows the new name.
        d.findViewById(R.id.listSaveButton).performClick();
        assertTrue(name.getAnimation() != null);
        name.setText("HOME");
        d.findViewById(R.id.listSaveButton).performClick();
        assertEquals("A list with this name already exists", ShadowToast.getTextOfLatestToast());
        name.setText("Weekly");
        d.findViewById(R.id.listSaveButton).performClick();
        settle();
        assertFalse(d.isShowing());
        assertEquals("Weekly - (0/4)", name(a, 1));
    }

    @Test
    public void duplicatesAListWithItsProductsAndCategories() {
        CrudListsActivity a = openLists();
        row(a, 0).findViewById(R.id.duplicateButton).performClick();
        // The main looper is advanced by 600 ms of simulated time before settle so the copy
        // appears in the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        // The copy is named after the original with 1 added and is listed first, so firstListId
        // returns its id.
        assertEquals("TuLista1 - (0/4)", name(a, 0));
        long copy = firstListId();
        Set<Long> ids = new HashSet<>();
        for (Categoria k : new CategoriaDbAdapter(app).getCategoriasOfLista(copy))
            ids.add(k.getId());
        // The copy owns 5 categories, and each of its 8 products points at one of them. Quantities
        // are copied too: Apples keeps 1.5 units.
        assertEquals(5, ids.size());
        Cursor c = ProductDbAdapter.getInstance(app).queryAllInList(copy);
        assertEquals(8, c.getCount());
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            assertTrue(ids.contains(c.getLong(c.getColumnIndexOrThrow("categoria"))));
            if ("Apples".equals(c.getString(c.getColumnIndexOrThrow("nombre"))))
                assertEquals(1.5f, c.getFloat(c.getColumnIndexOrThrow("unidades")), 0);
        }
        c.close();
    }

    @Test
    public void duplicateGetsItsOwnPictureFile() throws Exception {
        long home = lists.insertList("Home");
        ProductDbAdapter products = ProductDbAdapter.getInstance(app);
        ImageStorage.createImageFolder();
        assertTrue(ImageStorage.getImageFile("milk.jpg").createNewFile());
        // Milk in Home refers to milk.jpg. The duplicate must refer to a different name that still
        // resolves to an image, so the two lists do not share one file.
        products.updateImage(products.insertProduct("Milk", home), "milk.jpg");
        CrudListsActivity a = openLists();
        row(a, 0).findViewById(R.id.duplicateButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        long copy = -1;
        // The copy is found by name: Home with 1 added.
        for (Object l : lists.getAllLists(true))
            if ("Home1".equals(((app.database.ShoppingList) l).getName()))
                copy = ((app.database.ShoppingList) l).getId();
        String image = products.getProductById(products.findIdByName(copy, "Milk")).getImage();
        assertTrue(image, !"milk.jpg".equals(image) && ImageStorage.findImage(image) != null);
    }

    @Test
    public void deletesTheActiveListWithItsPicturesAfterConfirming() throws Exception {
        long home = lists.insertList("Home");
        ProductDbAdapter products = ProductDbAdapter.getInstance(app);
        ImageStorage.createImageFolder();
        File picture = ImageStorage.getImageFile("milk.jpg");
        assertTrue(picture.createNewFile());
        products.updateImage(products.insertProduct("Milk", home), "milk.jpg");
        // A category is added to Home so that its removal can be checked, and Home is made active
        // so the fallback of the active list can be seen.
        new CategoriaDbAdapter(app).insertCategoria(-1, 1, "Drinks", home);
        AppPreferences.getInstance(app).setListActive(home);
        CrudListsActivity a = openLists();
        // Entry 0 of the row's menu is Delete. Confirming removes the list, its products, its
        // categories and its picture file, resets the active list to 0 and leaves one row.
        more(a, 0, 0);
        confirm();
        assertFalse(lists.existsByName("Home"));
        assertFalse(picture.exists());
        assertEquals(0, products.queryAllInList(home).getCount());
        assertEquals(0, new CategoriaDbAdapter(app).getCategoriasOfLista(home).size());
        assertEquals(0, AppPreferences.getInstance(app).getListActive());
        assertEquals(1, count(a));
    }

    @Test
    public void listZeroIsNotDeletedNorACancelledOne() {
        lists.insertList("Home");
        CrudListsActivity a = openLists();
        // Row 1 is TuLista, list 0, and deleting it is refused with a toast. Row 0, Home, is kept
        // when the confirmation is answered with the negative button.
        more(a, 1, 0);
        assertEquals("The first list can not be deleted", ShadowToast.getTextOfLatestToast());
        more(a, 0, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, lists.countLists());
    }

    @Test
    public void sharesAListAsText() {
        CrudListsActivity a = openLists();
        more(a, 0, 1);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is matched by what it contains: the list name and Apples, but not
        // Tomatoes.
        assertTrue(text, text.contains("TuLista") && text.contains("Apples") && !text.contains("Tomatoes"));
    }

    @Test
    public void dragReordersAndBackSavesTheOrder() {
        lists.insertList("Home");
        CrudListsActivity a = openLists();
        // Dragging Home down puts TuLista first. After back is confirmed, the saved order has list
        // 0 first.
        dragFirstRowDown(a, R.id.dnd_handle);
        assertEquals("TuLista - (0/4)", name(a, 0));
        shadowOf(a).setIsTaskRoot(false);
        a.onBackPressed();
        confirm();
        assertTrue(a.isFinishing());
        assertEquals(0, firstListId());
    }

    @Test
    public void discardLeavesTheOrder() {
        long home = lists.insertList("Home");
        CrudListsActivity a = openLists();
        shadowOf(a).setIsTaskRoot(false);
        dragFirstRowDown(a, R.id.dnd_handle);
        a.onBackPressed();
        // Answering the leave prompt with the negative button discards the drag. The screen
        // finishes with RESULT_CANCELED, and Home stays first.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(home, firstListId());
    }

    @Test
    public void showsTheTooltipOnlyOnce() {
        CrudListsActivity a = openLists();
        // After 700 ms of simulated time the first opening has one child in the tooltip layout; a
        // second opening, given the same time, has none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.tooltipLayout)).getChildCount());
        assertTrue(AppPreferences.getInstance(app).isShowTooltipsList());
        CrudListsActivity again = start(CrudListsActivity.class, new Intent(app, CrudListsActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.tooltipLayout)).getChildCount());
    }

    @Test
    public void selectOnlyModeForTheImportPicksAListThatBecomesActive() {
        seed();
        // The Intent ImportActivity.addToExistingClick builds.
        Intent intent = new Intent(app, CrudListsActivity.class).putExtra("PARAM_ONLY_SELECT_FLAG", true);
        long home = lists.insertList("Home");
        CrudListsActivity a = start(CrudListsActivity.class, intent);
        // Select-only mode hides the add bar, the bottom bar, the drag handles and the edit
        // buttons, and changes the title. Tapping a row makes that list active and returns its id
        // under LIST_SELECTED with RESULT_OK.
        assertEquals(View.GONE, a.findViewById(R.id.addBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bottomBar).getVisibility());
        assertEquals("Select list where import", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.dnd_handle).getVisibility());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.editButton).getVisibility());
        tap(a, 0);
        assertEquals(home, AppPreferences.getInstance(app).getListActive());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(home, shadowOf(a).getResultIntent().getLongExtra("LIST_SELECTED", -1));
    }

    @Test
    public void listNameScreenAcceptsANewNameRefusesADuplicateAndCancels() {
        seed();
        lists.insertList("Home");
        CrudListNameActivity a = start(CrudListNameActivity.class,
                new Intent(app, CrudListNameActivity.class).putExtra("nombre", "TuLista"));
        TextView name = a.findViewById(R.id.listNameInput);
        assertEquals("TuLista", name.getText().toString());
        name.setText("home");
        // Accept refuses home, a case variant of Home, and keeps the screen open. Weekly is
        // returned under the nombre extra with RESULT_OK. Cancel on a screen started without a
        // name finishes with RESULT_CANCELED.
        button(a, R.string.accept).performClick();
        assertEquals("A list with this name already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        name.setText("Weekly");
        button(a, R.string.accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Weekly", shadowOf(a).getResultIntent().getStringExtra("nombre"));
        CrudListNameActivity b = start(CrudListNameActivity.class, new Intent(app, CrudListNameActivity.class));
        button(b, R.string.cancel).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    /** Starts the lists screen with a list "Home" (row 0) besides "TuLista" (row 1), to be recreated as on a rotation. */
    private ActivityController<CrudListsActivity> rotatable() {
        lists.insertList("Home");
        seed();
        // The controller is kept so the caller can recreate the activity later.
        ActivityController<CrudListsActivity> c = Robolectric.buildActivity(CrudListsActivity.class,
                new Intent(app, CrudListsActivity.class)).setup();
        settle();
        return c;
    }

    @Test
    public void renameDialogReopenedByARotationStillRefusesADuplicateAndRenames() {
        ActivityController<CrudListsActivity> c = rotatable();
        row(c.get(), 1).findViewById(R.id.editButton).performClick();
        settle();
        ((TextView) latestDialog().findViewById(R.id.listNameEdit)).setText("Home");
        // The text typed before recreate survives into the reopened dialog: saving right away is
        // refused as the duplicate Home, and the rename to Weekly then applies to list 0.
        c.recreate();
        settle();
        Dialog d = latestDialog();
        d.findViewById(R.id.listSaveButton).performClick();
        assertEquals("A list with this name already exists", ShadowToast.getTextOfLatestToast());
        ((TextView) d.findViewById(R.id.listNameEdit)).setText("Weekly");
        d.findViewById(R.id.listSaveButton).performClick();
        assertEquals("Weekly", lists.getNameById(0));
    }

    @Test
    public void deleteConfirmedAfterARotationDeletesThatList() {
        ActivityController<CrudListsActivity> c = rotatable();
        more(c.get(), 0, 0);
        // The delete confirmation opened before recreate still targets Home, row 0, when it is
        // confirmed afterwards.
        c.recreate();
        settle();
        confirm();
        assertTrue(lists.existsByName("TuLista"));
        assertFalse(lists.existsByName("Home"));
    }
}
