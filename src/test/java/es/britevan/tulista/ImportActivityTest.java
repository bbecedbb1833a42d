/*
 * Robolectric tests for ImportActivity, which takes a shopping list either as shared text (an
 * ACTION_SEND intent or MainActivity's clipboard offer) or as a file opened through a content URI.
 * Shared text is shown in a dialog and then saved into a new list, added to a picked list, or used
 * to replace a picked list's selection. An opened backup shows a summary and, on Accept, leaves a
 * restore for MainActivity's next start. The send and view helpers build and start the activity
 * from such intents, and click presses a button by its label. Most tests start MainActivity first
 * so the 8 default products exist before importing.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.database.DatabaseHelper;
import app.database.ListDbAdapter;
import app.database.Product;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;

import es.britevan.tulista.backup.BackupService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ImportActivityTest extends AppTest {

    /** A list as the app shares it: 2 kg of rice for 3 in all, and a litre of juice. */
    private static final String LIST = "TuLista\n|-----------------------\n| 2 kg ; Rice ; 3\n| 1 l ; Juice\n"
            + "|-----------------------\n";

    /**
     * Application context for the file provider, the database adapters and the cache directory
     * where the tests place files to open.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // As on a phone: external storage is mounted (Robolectric's default is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Presses the first view in the activity's window whose text matches; if no view has that
     * text, get(0) throws and the test fails.
     */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Builds ImportActivity from a plain-text ACTION_SEND intent and runs it through setup(), so
     * the import dialog is already shown when this returns.
     */
    private static ImportActivity send(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(ImportActivity.class, send).setup().get();
    }

    /**
     * Opens a file as another app would, through a content URI of the app's file provider; the
     * generic MIME type means the activity must tell backups, old-format files and other files
     * apart without relying on the type.
     */
    private ImportActivity view(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                FileProvider.getUriForFile(app, "es.britevan.tulista.provider", file), "application/octet-stream");
        return Robolectric.buildActivity(ImportActivity.class, view).setup().get();
    }

    /**
     * Resolves a product by name to its id and loads the full row, so tests can check its
     * selection, units, price and unit symbol after an import.
     */
    private static Product product(String name) {
        ProductDbAdapter products = ProductDbAdapter.getInstance();
        return products.getProductById(products.findIdByName(0, name));
    }

    @Test
    public void aSharedListGoesIntoANewImportedList() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Sending the text opens a dialog that quotes the shared rows; confirming it reveals the
        // import choices on the screen.
        ImportActivity screen = send(LIST);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2 kg ; Rice ; 3"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ArrayList<View> accept = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(accept, "Accept", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(accept.isEmpty()); // Accept restores an opened file only

        // New list stores the items in a list named Imported1 and closes the screen; 10 products
        // are the 8 defaults plus one new row for each of the two shared items.
        click(screen, "New list");
        assertEquals("Created list as Imported1", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(new ListDbAdapter(app).existsByName("Imported1"));
        assertEquals(10, ProductDbAdapter.getInstance().countAll());
    }

    @Test
    public void aListOfferedFromTheClipboardIsAddedToAListPickedFromTheLists() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start of MainActivity also opens the help screen; taking that intent here
        // leaves the next started intent to be the import.
        shadowOf(main).getNextStartedActivity(); // help, shown on the first start
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("list", LIST));
        // Gaining window focus makes MainActivity read the clipboard and offer the list in a
        // dialog; confirming it starts ImportActivity for a result once the main looper has run.
        main.onWindowFocusChanged(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;

        // The intent MainActivity started is replayed into a real ImportActivity, and Add to a
        // list opens the lists screen for a result in select-only mode.
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, open).setup().get();
        click(screen, "Add to a list");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("PARAM_ONLY_SELECT_FLAG", false));
        // The lists screen is driven directly: clicking its first row picks that list and finishes
        // it, and its result is handed back to the import screen.
        CrudListsActivity lists = Robolectric.buildActivity(CrudListsActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = lists.findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        assertTrue(lists.isFinishing());

        shadowOf(screen).receiveResult(pick, shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
        // Rice comes in with 2 units and a price of 1.5, the shared total of 3 divided by the 2
        // kg; only one product row is added (8 to 9), so one of the two shared names was already a
        // product.
        Product rice = product("Rice");
        assertTrue(rice.isSelected());
        assertEquals(2f, rice.getUnits(), 0);
        assertEquals(1.5f, rice.getPrice(), 0);
        assertTrue(product("Juice").isSelected());
        assertEquals(3, product("Juice").getUnitSymbol()); // l, as shared
        assertEquals(9, ProductDbAdapter.getInstance().countAll());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void replaceLeavesOnlyTheSharedProductsSelected() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ImportActivity screen = send(LIST);
        click(screen, "Replace in a list");
        // The picker is skipped here: its result is built by hand with list id 0 under
        // LIST_SELECTED.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("LIST_SELECTED", 0L));
        // Replace leaves exactly the 2 shared products selected in list 0 and clears the rest,
        // such as Milk.
        assertEquals(2, ProductDbAdapter.getInstance().countSelectedInList(0));
        assertTrue(product("Rice").isSelected());
        assertEquals(3, product("Juice").getUnitSymbol()); // l, as shared
        assertFalse(product("Milk").isSelected());
    }

    @Test
    public void aTextThatIsNoListIsRefused() {
        // Text that does not parse as a list gives an error dialog; confirming it and running the
        // main looper ends the activity, with no MainActivity start needed.
        ImportActivity screen = send("hello");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid list", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anOpenedBackupShowsItsSummaryAndIsRestoredOnAccept() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A real backup of the default data is made and copied into the cache under a .tlz name,
        // the way a user would open one.
        File backup = new BackupService().runBackup(main, true);
        File shared = new File(app.getCacheDir(), "shared.tlz");
        Files.copy(backup.toPath(), shared.toPath());

        ImportActivity screen = view(shared);
        // While the file is handled, the loading panel shows instead of the main content, and
        // fileInfo carries the summary: 8 products in 1 list from the default data.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.content_main).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fileInfo).getVisibility());
        String summary = ((TextView) screen.findViewById(R.id.notificationText)).getText().toString();
        assertTrue(summary, summary.startsWith("8 products\n1 lists\n"));

        // Accept does not restore at once: it stores the path of the backup's database in a
        // temporary folder as the pending restore and starts MainActivity, which then does the
        // restore.
        click(screen, "Accept");
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPreferences.getInstance(app).getBackupRestore().endsWith("in-temp/TuListaBackupTmp/database/lcdb"));
    }

    @Test
    public void anOpenedOldFormatFileIsRestoredAndImportedOnTheNextStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Closing the database first writes it fully to its file, so the raw copy is a complete
        // old-format file with 8 products; deleting product 1 afterwards leaves 7 in the live
        // database.
        DatabaseHelper.getInstance(app).close();
        File shared = new File(app.getCacheDir(), "old.tl");
        Files.copy(app.getDatabasePath("lcdb").toPath(), shared.toPath());
        ProductDbAdapter.getInstance().deleteProduct(1);

        ImportActivity screen = view(shared);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingPanel).getVisibility());
        // An old-format file has no summary, so fileInfo stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.fileInfo).getVisibility());
        click(screen, "Accept");
        Intent restart = shadowOf(screen).getNextStartedActivity();

        // Starting MainActivity with the intent Accept sent performs the restore, bringing the
        // count back from 7 to 8.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertEquals(8, ProductDbAdapter.getInstance().countAll());
    }

    @Test
    public void anOpenedFileOfAnotherKindIsRefused() throws Exception {
        File shared = new File(app.getCacheDir(), "notes.txt");
        Files.write(shared.toPath(), "milk".getBytes());
        // A file that is neither a backup nor an old-format database is refused with a toast
        // naming it, and the screen closes.
        ImportActivity screen = view(shared);
        assertEquals("The shared content could not be read notes.txt", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBackupWithAnotherDotInItsNameIsRead() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The extra dot in the name must not stop the file being read as a backup: the screen
        // stays open with its summary.
        File shared = new File(app.getCacheDir(), "TuLista.2024.tlz");
        Files.copy(new BackupService().runBackup(main, true).toPath(), shared.toPath());
        ImportActivity screen = view(shared);
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fileInfo).getVisibility());
    }

    @Test
    public void anOpenedUriWithoutAFileNameIsRefused() {
        for (String uri : new String[] {"file:///", "content://es.britevan.tulista.nothing/list.tlz"}) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "application/octet-stream");
            assertTrue(uri, Robolectric.buildActivity(ImportActivity.class, view).setup().get().isFinishing());
        }
    }
}
