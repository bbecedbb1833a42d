/*
 * Robolectric tests of the history page, the second page of the main screen's pager, which lists
 * every product of the active list as a catalogue row. open() builds MainActivity, moves to that
 * page and drains the Intents sent at startup. Every action that reloads data is followed by
 * settle(), which waits for the loader's background query and then measures and lays out the
 * ListView so its child rows exist. rows() and names() turn those rows into text, so assertions
 * compare the seeded products in display order. Results from other screens are passed in with
 * receiveResult, using the Intent the page started.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import app.database.ListDbAdapter;
import app.database.Product;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import storage.ImageStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class HistoryFragmentTest extends AppTest {
    /**
     * Set by open(); calling open() a second time in a test replaces all three.
     */
    private MainActivity activity;
    private HistoryFragment fragment;
    private ProductDbAdapter db;

    /** Starts the app and swipes to the history page. */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = ProductDbAdapter.getInstance(activity);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The fragment is looked up after the looper runs, once the pager has created the page.
        fragment = (HistoryFragment) MainActivity.getHistoryFragment(activity);
        settle();
        // Draining every started Intent means next() later returns only the ones the test caused.
        while (next() != null) { } // the guide shown on the first run
    }

    /** Lets the loader's background query (and the populate task) finish and lays the rows out. */
    private void settle() {
        View progress = fragment.getView().findViewById(R.id.progressBar2);
        // The loop always runs at least 3 rounds, then keeps going while a loader is running or
        // the progress bar is shown. It stops after 500 rounds of about 10 ms each, so a stuck
        // load cannot hang the test.
        for (int i = 0; i < 500 && (i < 3 || LoaderManager.getInstance(fragment).hasRunningLoaders()
                || progress.getVisibility() == View.VISIBLE); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        ShadowLooper.idleMainLooper();
        ListView list = fragment.getListView();
        // Without an explicit measure and layout the list has no children, and rows() would return
        // "". A height of 4000 pixels fits all rows at once, so child indexes match list
        // positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private void type(String text) {
        ((EditText) find(R.id.search_box)).setText(text);
        settle();
    }

    private View find(int id) {
        return fragment.getView().findViewById(id);
    }

    /** Rows as the user reads them: name units price, and "x" when selected. */
    private String rows() {
        ListView list = fragment.getListView();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // For example, a selected Milk row with 6l and 0.90 prints "Milk 6l 0.90 x", and rows
            // are joined with "; ".
            sb.append(sb.length() > 0 ? "; " : "").append(text(row, R.id.nombre_text)).append(' ')
                    .append(text(row, R.id.unidades)).append(' ').append(text(row, R.id.precio))
                    .append(row.findViewById(R.id.quitar).getVisibility() == View.VISIBLE ? " x" : "");
        }
        return sb.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(String name) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.nombre_text).equals(name)) {
                return list.getChildAt(i);
            }
        }
        // The message lists the current rows, so a failing lookup shows what was actually on
        // screen.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private void click(String name, int id) {
        row(name).findViewById(id).performClick();
        settle();
    }

    private Product product(String name) {
        return db.getProductById(db.findIdByName(0, name));
    }

    /** Gives the product a picture file and reloads the page. */
    private File givePicture(String name) throws Exception {
        ImageStorage.createImageFolder();
        // A fixed file name is used, so every call writes the same 4x4 PNG file.
        File file = ImageStorage.getImageFile("p.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        db.updateImage(db.findIdByName(0, name), "p.png");
        // The page is reloaded so the row is rebound and shows the new thumbnail.
        fragment.refreshCurrentList();
        settle();
        return file;
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void longPressMenu(String name, String option) {
        // The long click goes to the nombre view, and the resulting list dialog is searched by
        // item label. A match depends on the English label text.
        row(name).findViewById(R.id.nombre).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(option)) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu option " + option);
    }

    @Test
    public void catalogueShowsEachProductOfTheActiveList() throws Exception {
        open();
        Product milk = product("Milk");
        milk.setFavorite(true);
        db.updateProduct(milk);
        fragment.refreshCurrentList();
        settle();
        // Rows come in alphabetical order, and "x" marks the products the seed data has selected.
        assertEquals("Apples 1.5kg 1.00 x; Bread 1 1.20 x; Cheese 1 3.50; Chicken 1kg 5.00; Milk 6l 0.90 x; "
                + "Rice 1kg 1.10; Soap 2 1.80 x; Tomatoes 1kg 2.20", rows());
        TextView selected = row("Apples").findViewById(R.id.nombre_text);
        // Selected names are shown in italic.
        assertEquals(Typeface.ITALIC, selected.getTypeface().getStyle());
        assertEquals(android.graphics.Color.LTGRAY, ((TextView) row("Rice").findViewById(R.id.nombre_text)).getCurrentTextColor());
        assertEquals(-14776091, ((ColorDrawable) row("Milk").findViewById(R.id.category).getBackground()).getColor());
        assertEquals(View.VISIBLE, row("Milk").findViewById(R.id.isFavorite).getVisibility());
        // Rows that are not favourites hide the star as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row("Apples").findViewById(R.id.isFavorite).getVisibility());
        // Milk has no picture, so its thumbnail is hidden; the thumbnail test shows it becoming
        // VISIBLE after givePicture.
        assertEquals(View.INVISIBLE, row("Milk").findViewById(R.id.image_product).getVisibility());
    }

    @Test
    public void searchIgnoresAccentsAndFallsBackToSimilarNames() {
        open();
        // Upper case and an accented letter still match Milk.
        type("MÍLK");
        assertEquals("Milk 6l 0.90 x", rows());
        // "chiken" has no exact match, so the similar-name fallback finds Chicken.
        type("chiken");
        assertEquals("Chicken 1kg 5.00", rows());
    }

    @Test
    public void shortSearchHasNoSimilarNameFallback() {
        open();
        // A three-letter query with no match gets no fallback. The empty state stays GONE, because
        // it belongs to an empty list, as at 713, not to an empty search.
        type("mlk");
        assertEquals("", rows());
        assertEquals(View.GONE, find(R.id.empty_state).getVisibility());
    }

    @Test
    public void searchIsClearedByItsButtonAndByBack() {
        open();
        type("milk");
        find(R.id.action_clear).performClick();
        settle();
        assertEquals("", ((EditText) find(R.id.search_box)).getText().toString());
        // All 8 seeded products show again.
        assertEquals(8, fragment.getListView().getChildCount());
        type("milk");
        // The first back clears the search and stays on page 1; only the second back moves to page
        // 0.
        activity.onBackPressed();
        settle();
        assertEquals(8, fragment.getListView().getChildCount());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void addTypedProductInsertsNewOrSelectsKnownAndReloadsMainList() {
        open();
        int products = db.countAll();
        // With an empty search box, add inserts nothing.
        find(R.id.btn_add).performClick();
        assertEquals(products, db.countAll());
        // The main list's count is read before adding, so the later reload can be compared with
        // it.
        int mainRows = ((MainListFragment) MainActivity.getMainFragment(activity)).getListAdapter().getCount();
        type("Eggs");
        find(R.id.btn_add).performClick();
        settle();
        Product eggs = product("Eggs");
        assertTrue(eggs.isSelected());
        assertEquals(1f, eggs.getUnits(), 0);
        assertEquals("", ((EditText) find(R.id.search_box)).getText().toString());
        // A new product gets 1 unit and shows "-" as its price.
        assertEquals("Eggs 1 - x", text(row("Eggs"), R.id.nombre_text) + " " + text(row("Eggs"), R.id.unidades)
                + " " + text(row("Eggs"), R.id.precio) + " x");
        // The main list reloads after a delay, so the looper is advanced 1 s before the count
        // grows by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle();
        assertEquals(mainRows + 1, ((MainListFragment) MainActivity.getMainFragment(activity)).getListAdapter().getCount());
        // "chéese" matches the existing Cheese despite the accent, so the total grows only by
        // Eggs, and Cheese is selected with 1 unit.
        type("chéese");
        find(R.id.btn_add).performClick();
        settle();
        assertEquals(products + 1, db.countAll());
        assertTrue(product("Cheese").isSelected());
        assertEquals(1f, product("Cheese").getUnits(), 0);
    }

    @Test
    public void tappingANameSelectsItThenAddsOneUnit() {
        open();
        // The first tap selects Cheese with 1 unit and the second tap makes it 2; index 2 of
        // rows() is Cheese in alphabetical order.
        click("Cheese", R.id.nombre);
        assertEquals(1f, product("Cheese").getUnits(), 0);
        assertTrue(product("Cheese").isSelected());
        click("Cheese", R.id.nombre);
        assertEquals("Cheese 2 3.50 x", rows().split("; ")[2]);
        // Bread is forced to selected with 0 units, and the test expects a tap to leave it at 2
        // units.
        db.updateSelectedAndUnits(db.findIdByName(0, "Bread"), 0, true);
        click("Bread", R.id.nombre);
        assertEquals(2f, product("Bread").getUnits(), 0);
    }

    @Test
    public void minusRemovesOneUnitAndDeselectsAtOne() {
        open();
        // Soap starts at 2 units. One minus gives 1, and a minus at 1 deselects it and shows "-";
        // index 6 is Soap.
        click("Soap", R.id.quitar);
        assertEquals("Soap 1 1.80 x", rows().split("; ")[6]);
        click("Soap", R.id.quitar);
        assertEquals("Soap - 1.80", rows().split("; ")[6]);
        assertFalse(product("Soap").isSelected());
    }

    @Test
    public void priceKeypadResultIsSaved() {
        open();
        click("Cheese", R.id.precio);
        Intent keypad = next();
        assertEquals(PriceKeyPadActivity.class.getName(), keypad.getComponent().getClassName());
        // The keypad is started with the current price 3.5 and the product's _id.
        assertEquals(3.5f, keypad.getFloatExtra(PriceKeyPadActivity.EXTRA_PRICE, 0), 0);
        // The result is built the way the keypad returns it, with the same _id, and the keypad
        // Intent is passed as the request.
        Intent result = new Intent().putExtra("_id", keypad.getLongExtra("_id", -1))
                .putExtra(PriceKeyPadActivity.EXTRA_PRICE, 4.25f);
        shadowOf(activity).receiveResult(keypad, Activity.RESULT_OK, result);
        settle();
        assertEquals("Cheese 1 4.25", rows().split("; ")[2]);
    }

    @Test
    public void unitsKeypadResultIsSavedAndZeroDeselects() {
        open();
        click("Cheese", R.id.unidades);
        Intent keypad = next();
        assertEquals(1f, keypad.getFloatExtra(PriceKeyPadActivity.EXTRA_UNITS, 0), 0);
        Intent result = new Intent().putExtra("_id", keypad.getLongExtra("_id", -1));
        shadowOf(activity).receiveResult(keypad, Activity.RESULT_OK, result.putExtra(PriceKeyPadActivity.EXTRA_UNITS, 3f));
        settle();
        assertEquals("Cheese 3 3.50 x", rows().split("; ")[2]);
        click("Cheese", R.id.unidades);
        keypad = next();
        // The result Intent is reused, so this putExtra overwrites the units with 0, and 0 units
        // deselects the product.
        shadowOf(activity).receiveResult(keypad, Activity.RESULT_OK, result.putExtra(PriceKeyPadActivity.EXTRA_UNITS, 0f));
        settle();
        assertFalse(product("Cheese").isSelected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy mode cannot decode a picture file on SDK 35
    public void thumbnailOpensTheFullSizePreviewAndATapClosesIt() throws Exception {
        open();
        givePicture("Cheese");
        assertEquals(View.VISIBLE, row("Cheese").findViewById(R.id.image_product).getVisibility());
        click("Cheese", R.id.image_product);
        // The full-size preview sits in the fragment's view, and a tap on it hides it again.
        View preview = find(R.id.toolTipContainer);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(((android.widget.ImageView) find(R.id.image_preview)).getDrawable());
        preview.performClick();
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressDeleteAsksThenRemovesTheProductAndItsPicture() throws Exception {
        open();
        File picture = givePicture("Cheese");
        longPressMenu("Cheese", "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Answering no keeps the product; only the positive button removes it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(db.findIdByName(0, "Cheese") >= 0);
        longPressMenu("Cheese", "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(-1, db.findIdByName(0, "Cheese"));
        // Deleting also removes the picture file and leaves 7 rows.
        assertFalse(picture.exists());
        assertEquals(7, fragment.getListView().getChildCount());
    }

    @Test
    public void longPressEditNoteAndPictureOpenTheirEditors() {
        open();
        long id = db.findIdByName(0, "Rice");
        // Each menu option starts its editor, carrying the product's _id where one is checked.
        longPressMenu("Rice", "Edit");
        Intent edit = next();
        assertEquals(EditCreateProductActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("_id", -1));
        longPressMenu("Rice", "Note");
        assertEquals(EditProductNoteActivity.class.getName(), next().getComponent().getClassName());
        longPressMenu("Rice", "Picture");
        Intent picture = next();
        assertEquals(EditProductImageActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(id, picture.getLongExtra("_id", -1));
    }

    @Test
    public void menuAddProductOpensTheEmptyEditor() {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_add_product);
        Intent edit = next();
        assertEquals(EditCreateProductActivity.class.getName(), edit.getComponent().getClassName());
        // Unlike Edit from a row, the menu action sends no _id.
        assertFalse(edit.hasExtra("_id"));
    }

    @Test
    public void sortModesReorderTheRowsAndAreSaved() {
        open();
        Product rice = product("Rice");
        rice.setFavorite(true);
        db.updateProduct(rice);
        shadowOf(activity).clickMenuItem(R.id.sort_by_category);
        settle();
        // The stored history order is 0 for alphabetical, 1 for category and 2 for favourite.
        assertEquals(1, AppPreferences.getInstance(activity).getHistoryOrder());
        assertEquals("Apples|Tomatoes|Cheese|Milk|Bread|Rice|Chicken|Soap|", names());
        shadowOf(activity).clickMenuItem(R.id.sort_by_favourite);
        settle();
        assertEquals(2, AppPreferences.getInstance(activity).getHistoryOrder());
        // Favourite order puts the favourite Rice first, then the rest alphabetically.
        assertEquals("Rice|Apples|Bread|Cheese|Chicken|Milk|Soap|Tomatoes|", names());
        shadowOf(activity).clickMenuItem(R.id.sort_alphabetically);
        settle();
        assertEquals(0, AppPreferences.getInstance(activity).getHistoryOrder());
        assertEquals("Apples|Bread|Cheese|Chicken|Milk|Rice|Soap|Tomatoes|", names());
    }

    private String names() {
        // The regex keeps the first word of each row and appends "|", so "Milk 6l 0.90 x; Rice 1kg
        // 1.10" becomes "Milk|Rice|".
        return rows().replaceAll("([^ ;]+)[^;]*(; )?", "$1|");
    }

    @Test
    public void emptyListButtonLoadsTheDefaultProducts() {
        open();
        long list = new ListDbAdapter(activity).insertList("Empty");
        app.database.CategoriaDbAdapter categories = new app.database.CategoriaDbAdapter(activity);
        // The category count of the new, empty list is read before loading the defaults; loading
        // adds 5 categories.
        int shared = categories.getCategoriasForLista(list).size();
        AppPreferences.getInstance(activity).setListActive(list);
        fragment.refreshCurrentList();
        settle();
        // A list with no products shows the empty state, and its button loads the 8 default
        // products.
        assertEquals(View.VISIBLE, find(R.id.empty_state).getVisibility());
        find(R.id.btd_backup).performClick();
        settle();
        assertEquals(View.GONE, find(R.id.empty_state).getVisibility());
        assertEquals(8, fragment.getListView().getChildCount());
        assertEquals(shared + 5, categories.getCategoriasForLista(list).size());
    }

    @Test
    public void searchTooltipIsShownOnce() {
        open();
        // The tooltip appears after a delay, so the looper is advanced 700 ms. A second open()
        // builds a new activity, and no tooltip is shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(AppPreferences.getInstance(activity).isShowTooltipsHistory());
        android.view.ViewGroup tooltips = (android.view.ViewGroup) find(R.id.tooltipRL);
        assertEquals(1, tooltips.getChildCount());
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, ((android.view.ViewGroup) find(R.id.tooltipRL)).getChildCount());
    }

    @Test
    public void rateTipOffersDismissCommentAndNo() {
        Context app = RuntimeEnvironment.getApplication();
        // With 8 executions stored before start, the rate tip shows and the shown count becomes 1.
        app.getSharedPreferences("es.britevan.tulista", Context.MODE_PRIVATE).edit().putInt("executions", 8).commit();
        open();
        AppPreferences prefs = AppPreferences.getInstance(activity);
        assertEquals(View.VISIBLE, find(R.id.comment_tip_action).getVisibility());
        assertEquals(1, prefs.getAskForVoteTimesShow());
        find(R.id.dismiss_tip_action).performClick();
        // Dismiss starts nothing. Comment and no each start their screen after a delay, and no
        // also sets the no flag and raises the shown count to 3.
        assertNull(next());
        find(R.id.comment_tip_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(CommentActivity.class.getName(), next().getComponent().getClassName());
        find(R.id.negative_tip_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(FeedBackActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(prefs.isAskForVoteResponsedWithNo());
        assertEquals(3, prefs.getAskForVoteTimesShow());
    }

    @Test
    public void fastScrollLettersFollowTheAlphabeticalRows() {
        open();
        SectionIndexer indexer = (SectionIndexer) fragment.getListAdapter();
        // Section 18 is "S": Soap at row 6 starts it, and section 19 starts at row 7, Tomatoes.
        assertEquals("S", indexer.getSections()[18].toString());
        assertEquals(6, indexer.getPositionForSection(18));
        assertEquals(7, indexer.getPositionForSection(19));
        assertEquals(18, indexer.getSectionForPosition(6));
    }
}
