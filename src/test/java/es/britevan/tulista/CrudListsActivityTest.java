package es.britevan.tulista;

import static es.britevan.tulista.CrudScreens.button;
import static es.britevan.tulista.CrudScreens.confirm;
import static es.britevan.tulista.CrudScreens.fromDrawer;
import static es.britevan.tulista.CrudScreens.latestDialog;
import static es.britevan.tulista.CrudScreens.row;
import static es.britevan.tulista.CrudScreens.seed;
import static es.britevan.tulista.CrudScreens.settle;
import static es.britevan.tulista.CrudScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import app.database.CategoriaDbAdapter;
import app.database.ListDbAdapter;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import app.ui.adapters.DrawerListAdapter.DrawerItemType;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import storage.ImageStorage;

public class CrudListsActivityTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The Intent MainActivity.startListsCrud sends, over the default data. */
    private CrudListsActivity openLists() {
        seed();
        return start(CrudListsActivity.class, new Intent(app, CrudListsActivity.class));
    }

    private static String rowText(Activity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.listName)).getText().toString();
    }

    private static void type(Activity a, String name) {
        ((TextView) a.findViewById(R.id.newListField)).setText(name);
        button(a, R.string.lbl2_add).performClick();
    }

    /** Taps the row's "more" button and picks the context menu entry at index. */
    private static void more(Activity a, int row, int index) {
        row(a, row).findViewById(R.id.moreButton).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, index, 0);
        settle();
    }

    @Test
    public void drawerOpensTheListsCategoriesAndUnitsScreens() {
        ProductDbAdapter.getInstance(app);
        Intent[] sent = fromDrawer(DrawerItemType.CRUD_LISTS, DrawerItemType.CRUD_CATEGORIES, DrawerItemType.CRUD_UNITS);
        new ListDbAdapter(app).insertList("Home");
        CrudListsActivity a = start(CrudListsActivity.class, sent[0]);
        assertEquals("Home - (0/0)", rowText(a, 0));
        assertEquals("TuLista - (0/4)", rowText(a, 1));
        int highlight = app.getResources().getColor(R.color.colorHighlight);
        assertEquals(highlight, ((TextView) row(a, 1).findViewById(R.id.listName)).getCurrentTextColor());
        assertTrue(highlight != ((TextView) row(a, 0).findViewById(R.id.listName)).getCurrentTextColor());
        CrudCategoryActivity categories = start(CrudCategoryActivity.class, sent[1]);
        assertEquals("Fruit and vegetables", ((TextView) row(categories, 0).findViewById(R.id.categoryName)).getText().toString());
        assertEquals(View.GONE, categories.findViewById(R.id.newCategoryPanel).getVisibility());
        CrudUnitsActivity units = start(CrudUnitsActivity.class, sent[2]);
        assertEquals(5, ((ListView) units.findViewById(android.R.id.list)).getCount());
        assertEquals("Grams (g)", ((TextView) row(units, 0).findViewById(R.id.unit_name)).getText().toString());
        assertEquals("Units (u)", ((TextView) row(units, 4).findViewById(R.id.unit_name)).getText().toString());
    }

    @Test
    public void createsAListThatBecomesActiveAndRefusesADuplicate() {
        CrudListsActivity a = openLists();
        type(a, "Home");
        settle();
        assertEquals(2, ((ListView) a.findViewById(android.R.id.list)).getCount());
        long home = AppPreferences.getInstance(app).getListActive();
        assertEquals("Home", new ListDbAdapter(app).getNameById(home));
        type(a, "home");
        assertEquals("A list with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new ListDbAdapter(app).countLists());
        type(a, "");
        assertTrue(a.findViewById(R.id.newListField).getAnimation() != null);
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void pickingARowMakesItActiveAndReturnsIt() {
        long home = new ListDbAdapter(app).insertList("Home");
        CrudListsActivity a = openLists();
        ListView lv = a.findViewById(android.R.id.list);
        lv.performItemClick(row(a, 0), 0, lv.getItemIdAtPosition(0));
        assertEquals(home, AppPreferences.getInstance(app).getListActive());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(home, shadowOf(a).getResultIntent().getLongExtra("LIST_SELECTED", -1));
    }

    @Test
    public void renamesInTheDialog() {
        new ListDbAdapter(app).insertList("Home");
        CrudListsActivity a = openLists();
        row(a, 1).findViewById(R.id.editButton).performClick();
        settle();
        Dialog d = latestDialog();
        TextView name = d.findViewById(R.id.listNameEdit);
        assertEquals("TuLista", name.getText().toString());
        name.setText("");
        d.findViewById(R.id.listSaveButton).performClick();
        assertTrue(name.getAnimation() != null);
        name.setText("HOME");
        d.findViewById(R.id.listSaveButton).performClick();
        assertEquals("A list with this name already exists", ShadowToast.getTextOfLatestToast());
        name.setText("Weekly");
        d.findViewById(R.id.listSaveButton).performClick();
        settle();
        assertFalse(d.isShowing());
        assertEquals("Weekly - (0/4)", rowText(a, 1));
    }

    @Test
    public void duplicatesAListWithItsProductsAndCategories() {
        CrudListsActivity a = openLists();
        row(a, 0).findViewById(R.id.duplicateButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertEquals("TuLista1 - (0/4)", rowText(a, 0));
        long copy = ((ListView) a.findViewById(android.R.id.list)).getItemIdAtPosition(0);
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (app.database.Categoria k : new CategoriaDbAdapter(app).getCategoriasOfLista(copy))
            ids.add(k.getId());
        assertEquals(5, ids.size());
        Cursor c = ProductDbAdapter.getInstance(app).queryAllInList(copy);
        assertEquals(8, c.getCount());
        c.moveToFirst();
        do {
            assertTrue(ids.contains(c.getLong(c.getColumnIndexOrThrow("categoria"))));
            if ("Apples".equals(c.getString(c.getColumnIndexOrThrow("nombre"))))
                assertEquals(1.5f, c.getFloat(c.getColumnIndexOrThrow("unidades")), 0);
        } while (c.moveToNext());
        c.close();
    }

    @Test
    public void deletesTheActiveListWithItsPicturesAfterConfirming() throws Exception {
        ListDbAdapter lists = new ListDbAdapter(app);
        long home = lists.insertList("Home");
        ProductDbAdapter products = ProductDbAdapter.getInstance(app);
        long milk = products.insertProduct("Milk", home);
        ImageStorage.createImageFolder();
        File picture = ImageStorage.getImageFile("milk.jpg");
        assertTrue(picture.createNewFile());
        products.updateImage(milk, "milk.jpg");
        new CategoriaDbAdapter(app).insertCategoria(-1, 1, "Drinks", home);
        AppPreferences.getInstance(app).setListActive(home);
        CrudListsActivity a = openLists();
        more(a, 0, 0);
        assertTrue(lists.existsByName("Home"));
        confirm();
        assertFalse(lists.existsByName("Home"));
        assertFalse(picture.exists());
        assertEquals(0, products.queryAllInList(home).getCount());
        assertEquals(0, new CategoriaDbAdapter(app).getCategoriasOfLista(home).size());
        assertEquals(0, AppPreferences.getInstance(app).getListActive());
        assertEquals(1, ((ListView) a.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void listZeroIsNotDeletedNorACancelledOne() {
        new ListDbAdapter(app).insertList("Home");
        CrudListsActivity a = openLists();
        more(a, 1, 0);
        assertEquals("The first list can not be deleted", ShadowToast.getTextOfLatestToast());
        more(a, 0, 0);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(2, new ListDbAdapter(app).countLists());
    }

    @Test
    public void sharesAListAsText() {
        CrudListsActivity a = openLists();
        more(a, 0, 1);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("TuLista") && text.contains("Apples") && !text.contains("Tomatoes"));
    }

    @Test
    public void dragReordersAndBackSavesTheOrder() {
        ListDbAdapter lists = new ListDbAdapter(app);
        long home = lists.insertList("Home");
        CrudListsActivity a = openLists();
        ListView lv = a.findViewById(android.R.id.list);
        View handle = row(a, 0).findViewById(R.id.dnd_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row(a, 0).getTop() + handle.getTop() + handle.getHeight() / 2f;
        float y2 = row(a, 1).getTop() + row(a, 1).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y2, 0));
        settle();
        assertEquals("TuLista - (0/4)", rowText(a, 0));
        shadowOf(a).setIsTaskRoot(false);
        a.onBackPressed();
        confirm();
        assertTrue(a.isFinishing());
        Cursor c = lists.queryAll(true);
        c.moveToFirst();
        assertEquals(0, c.getLong(0));
        c.moveToNext();
        assertEquals(home, c.getLong(0));
        c.close();
    }

    @Test
    public void discardLeavesTheOrder() {
        ListDbAdapter lists = new ListDbAdapter(app);
        long home = lists.insertList("Home");
        CrudListsActivity a = openLists();
        shadowOf(a).setIsTaskRoot(false);
        a.onItemDrop(null, null, 0, 1, home);
        a.onBackPressed();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        Cursor c = lists.queryAll(true);
        c.moveToFirst();
        assertEquals(home, c.getLong(0));
        c.close();
    }

    @Test
    public void showsTheTooltipOnlyOnce() {
        CrudListsActivity a = openLists();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        ViewGroup tips = a.findViewById(R.id.tooltipLayout);
        assertEquals(1, tips.getChildCount());
        assertTrue(AppPreferences.getInstance(app).isShowTooltipsList());
        CrudListsActivity again = start(CrudListsActivity.class, new Intent(app, CrudListsActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.tooltipLayout)).getChildCount());
    }

    @Test
    public void importOpensTheSelectOnlyMode() {
        seed();
        // The Intent ImportActivity.addToExistingClick builds.
        Intent intent = new Intent(app, CrudListsActivity.class).putExtra("PARAM_ONLY_SELECT_FLAG", true);
        long home = new ListDbAdapter(app).insertList("Home");
        CrudListsActivity a = start(CrudListsActivity.class, intent);
        assertEquals(View.GONE, a.findViewById(R.id.addBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bottomBar).getVisibility());
        assertEquals("Select list where import", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.dnd_handle).getVisibility());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.editButton).getVisibility());
        ListView lv = a.findViewById(android.R.id.list);
        lv.performItemClick(row(a, 0), 0, lv.getItemIdAtPosition(0));
        assertEquals(home, shadowOf(a).getResultIntent().getLongExtra("LIST_SELECTED", -1));
    }

    @Test
    public void listNameScreenAcceptsANewNameAndRefusesADuplicate() {
        seed();
        new ListDbAdapter(app).insertList("Home");
        CrudListNameActivity a = start(CrudListNameActivity.class,
                new Intent(app, CrudListNameActivity.class).putExtra("nombre", "TuLista"));
        TextView name = a.findViewById(R.id.listNameInput);
        assertEquals("TuLista", name.getText().toString());
        name.setText("home");
        button(a, R.string.accept).performClick();
        assertEquals("A list with this name already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        name.setText("Weekly");
        button(a, R.string.accept).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Weekly", shadowOf(a).getResultIntent().getStringExtra("nombre"));
    }

    @Test
    public void listNameScreenCancels() {
        CrudListNameActivity a = start(CrudListNameActivity.class, new Intent(app, CrudListNameActivity.class));
        button(a, R.string.cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
