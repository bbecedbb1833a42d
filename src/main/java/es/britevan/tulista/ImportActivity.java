/*
 * Brings a shopping list or a backup file shared from another app into the local database.
 * onCreate sorts the incoming intent: plain text sent with ACTION_SEND is parsed into productList,
 * while ACTION_VIEW with a type treats the data URI as a file whose extension is checked, kept in
 * importExtension, and whose intent is held in pendingImport. The layout's buttons then act on
 * that state: acceptImportClick restores the pending file, newListClick writes the parsed products
 * to a fresh list, and the add and replace buttons first open CrudListsActivity so the user can
 * pick a target list, whose id comes back through onActivityResult. A completed import finishes
 * the activity, except a successful restore, which restarts the app instead.
 */
package es.britevan.tulista;

import app.database.ListDbAdapter;
import app.database.Product;
import app.database.ProductDbAdapter;

import app.shoppinglist.ShoppingListFormatter;

import app.shoplist.text.ActivityUtils;

import analytics.AnalyticsEventBuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.britevan.tulista.backup.BackupService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ImportActivity extends Activity {

    private static String TAG = "ImportActivity";
    /**
     * Products parsed from shared text, read back as Product by every loop below. Stays null until
     * importFromText or readSharedText parses text, and each handler that writes products refuses
     * to act while it is null or empty.
     */
    private List productList = null;
    private ListDbAdapter listRepository = null;
    private ProductDbAdapter productDao = null;
    /**
     * The VIEW intent whose data URI acceptImportClick restores; set only after the file's
     * extension has been accepted, so null means there is nothing to restore.
     */
    private Intent pendingImport = null;
    /**
     * Extension including its dot; it reaches the ".tl"/".tlz" check only when the name has a dot
     * after its first character, and is handed unchanged to restoreFromUri.
     */
    private String importExtension = null;
    private BackupService backupService;

    /**
     * Merges the parsed products into an existing list by matching names within that list. A
     * matching row keeps its stored price unless the import carries a positive one, takes the
     * imported units, and is set to not bought and selected; a name not found is inserted. For
     * example, importing milk at price 0 over stored milk at 1.5 keeps 1.5, while an imported
     * price of 2 overwrites it. Rows the import does not name are left untouched.
     */
    private void addProductsToList(long listId) {

        // Reached from onActivityResult after the picker, so this repeats the check in
        // addToExistingClick; it returns without finishing because the caller finishes.
        if (productList == null || productList.isEmpty()) {
            ActivityUtils.showShortToast("Invalid list.", this);
            return;
        }

        Log.d(TAG, "Adding to existing list " + listId);
        Iterator<Product> iterator = productList.iterator();
        while (iterator.hasNext()) {
            Product product = iterator.next();
            // A result of -1 marks that this list has no product with this name.
            long prodId = productDao.findIdByName(listId, product.getName());
            if (prodId != -1L) {
                Product updateProduct = productDao.getProductById(prodId);
                if (product.getPrice() > 0) {
                    updateProduct.setPrice(product.getPrice());
                }
                updateProduct.setBought(false);
                updateProduct.setSelected(true);
                updateProduct.setUnits(product.getUnits());
                // A failed update is only logged; the loop goes on with the remaining products.
                if (!productDao.updateProduct(updateProduct))
                    Log.w(TAG, "Product " + updateProduct.getId() + " could not be updated");
            } else {
                productDao.insertProduct(product.getName(), true, false, product.getUnits(), product.getPrice(), 0, listId, product.getUnitSymbol(), product.isFavorite());
            }
        }
    }

    /**
     * Comprueba si es necesario importar una lista o otra lo que tenemos que volcar en la base de datos
     */
    private void importFromUri(Intent it) {

        ((MainApplication) getApplication()).getTracker().send(new AnalyticsEventBuilder().setCategory("USER_ACTION").setAction("IMPORT_LIST").setLabel("Import type file").build());

        // The main content is hidden and the loading panel shown before the file is examined; only
        // a readable .tlz later reveals fileInfo with the text read from it.
        View loading = findViewById(R.id.loadingPanel);
        View contentMain = findViewById(R.id.content_main);
        TextView fileInfo = (TextView) findViewById(R.id.fileInfo);
        TextView notificationText = (TextView) findViewById(R.id.notificationText);

        contentMain.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        fileInfo.setVisibility(View.GONE);

        Uri uri = it.getData();
        Log.d(TAG, "checkUriToImport() URI: " + uri);
        if (uri != null) {
            ContentResolver cr = getContentResolver();
            String mime = cr.getType(uri);
            Log.i(TAG, "MimeType received " + mime);
            Log.i(TAG, "Scheme " + uri.getScheme());
            // A content URI's path need not end in the file name, so for any scheme other than
            // "file" the provider is asked for the display name instead.
            String filename = null;
            if ("file".equals(uri.getScheme())) {
                filename = uri.getLastPathSegment();
            } else {
                filename = queryDisplayName(this.getContentResolver(), uri);
            }
            Log.i(TAG, "File received " + filename);

            // The extension is cut from the last dot, so "list.2024.tlz" gives ".tlz". A missing
            // name, or one whose only dot is its first character, such as ".tl", leaves
            // importExtension null and the file is rejected.
            if (filename != null && filename.lastIndexOf('.') > 0)
                importExtension = filename.substring(filename.lastIndexOf('.'));

            // The comparison is case-sensitive, so a name ending in ".TLZ" is rejected.
            if (importExtension != null && (importExtension.equals(".tl") || importExtension.equals(".tlz"))) {

                // Only .tlz files are read here for the text shown to the user; a .tl file goes
                // straight to waiting for acceptImportClick.
                if (".tlz".equals(importExtension)) {

                    try {

                        String backupReading = BackupService.readBackupInfoFromUri(this, uri);
                        notificationText.setText(backupReading);
                        fileInfo.setVisibility(View.VISIBLE);

                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, getString(R.string.error_reading_drop_import), Toast.LENGTH_SHORT).show();
                        finish();
                    } catch (IOException e) {
                        Toast.makeText(this, getString(R.string.error_reading_drop_import), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

                // Storing the intent is what acceptImportClick checks for; the restore itself
                // waits for that click.
                pendingImport = it;

            } else {
                Toast.makeText(this, getString(R.string.error_reading_drop_import) + " " + filename, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // URI is null
            Toast.makeText(this, getString(R.string.error_reading_drop_import), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Asks the resolver for the DISPLAY_NAME column of the URI and returns the first row's value,
     * or null when the query gives no cursor or the column is absent. The cursor is closed on
     * every path once it exists.
     */
    private String queryDisplayName(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = contentResolver.query(
                uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            // No row or no name column gives null, so the file is rejected.
            if (!cursor.moveToFirst()) {
                return null;
            }

            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            return nameIndex >= 0 ? cursor.getString(nameIndex) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Parses EXTRA_TEXT with the shared ShoppingListFormatter and asks the user to confirm;
     * missing or empty text, or a parse that returns null, leads to the invalid-list dialog
     * instead.
     */
    private void importFromText(Intent it, String type) {

        ((MainApplication) getApplication()).getTracker().send(new AnalyticsEventBuilder().setCategory("USER_ACTION").setAction("IMPORT_LIST").setLabel("Import type text").build());

        // Reset so that missing or empty text leaves productList null and reaches the invalid-list
        // branch.
        productList = null;
        String text = it.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text))
            productList = ShoppingListFormatter.getInstance().parseList(text);

        // Only null is tested here; an empty parsed list still gets the confirm dialog, and the
        // list buttons then reject it.
        if (productList != null) {
            showImportConfirmDialog(text);
        } else {
            showInvalidListDialog();
        }

    }

    /**
     * Makes the chosen list show exactly the imported products as selected: everything in it is
     * first unselected, then each imported name is updated or inserted as selected and not bought.
     * Products the import does not mention stay in the list, only unselected. For example, a list
     * with bread and milk selected, replaced by "milk, eggs", ends with bread unselected, milk
     * updated and eggs added.
     */
    private void replaceListContents(long listId) {

        if (productList == null || productList.isEmpty()) {
            ActivityUtils.showShortToast("Invalid list.", this);
            finish();
            return;
        }

        Log.d(TAG, "Replacing existing list " + listId);
        // Primero desmarca todo
        productDao.unselectAllInList(listId);
        // y luego añade la lista
        Iterator<Product> iterator = productList.iterator();
        while (iterator.hasNext()) {
            Product product = iterator.next();

            long prodId = productDao.findIdByName(listId, product.getName());
            if (prodId != -1L) {

                Product oldProduct = productDao.getProductById(prodId);
                // A zero imported price is treated as absent, so the stored price is copied into
                // the parsed object before it is written back.
                if (product.getPrice() == 0) {
                    product.setPrice(oldProduct.getPrice());
                }
                // Unlike addProductsToList, the parsed Product itself is written over the stored
                // row, so every field it carries replaces the stored value. Only a zero price
                // falls back to the old one, and the image, which a shared list never carries,
                // is kept.
                product.setImage(oldProduct.getImage());
                // The stored id is set so updateProduct writes to the existing row.
                product.setId(prodId);
                product.setBought(false);
                product.setSelected(true);
                productDao.updateProduct(product);
            } else {
                productDao.insertProduct(product.getName(), true, false, product.getUnits(), product.getPrice(), 0, listId, product.getUnitSymbol(), product.isFavorite());
            }

        }
    }

    /**
     * Shows a plain "Invalid list" message whose OK button finishes the activity; used for
     * unsupported SEND types and for text that gives no list.
     */
    private void showInvalidListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Invalid list");
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Shows the shared text between two localized prompts, with Cancel finishing the activity; the
     * OK listener has an empty body, so OK only closes the dialog and leaves the layout's buttons
     * to decide what happens next.
     */
    private void showImportConfirmDialog(String list) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.question_integration) + "\n" + list + "\n" + getString(R.string.replace_by));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ImportActivity.this.finish();
            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();

    }

    /**
     * Handles the button that restores a pending file. A true result from restoreFromUri restarts
     * the app through ActivityUtils; a false result or any exception shows an error toast and
     * finishes, and so does a click with no pending file, using the short error text.
     */
    public void acceptImportClick(View b) {

        if (pendingImport != null) {

            try {
                Uri uri = pendingImport.getData();

                backupService = new BackupService();
                // importExtension is still set from importFromUri, since pendingImport is only
                // stored once the extension has passed.
                if (backupService.restoreFromUri(this, uri, importExtension)) {
                    ActivityUtils.restartApp(this);
                } else {
                    Toast.makeText(this, getString(R.string.error_reading_drop_import), Toast.LENGTH_SHORT).show();
                    finish();
                }

            } catch (Exception e) {
                Log.e(TAG, "Error " + e);
                Toast.makeText(this, getString(R.string.error_reading_drop_import_short), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Log.w(TAG, "Nada que importar");
            Toast.makeText(this, getString(R.string.error_reading_drop_import_short), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Opens CrudListsActivity in selection mode with request code 0; the chosen list id comes back
     * in onActivityResult, which merges the products into it.
     */
    public void addToExistingClick(View b) {

        if (productList == null || productList.isEmpty()) {
            ActivityUtils.showShortToast("Invalid list.", this);
            finish();
            return;
        }

        Intent it = new Intent(this, CrudListsActivity.class);
        it.putExtra("PARAM_ONLY_SELECT_FLAG", true);
        startActivityForResult(it, 0);
    }

    public void cancelImportClick(View b) {
        this.finish();
    }

    /**
     * Used for intents that are neither SEND nor VIEW with a type: parses EXTRA_TEXT when present
     * without showing any dialog, so even an empty string reaches the parser and its result is
     * kept as it is.
     */
    void readSharedText(Intent intent) {
        String txt = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (txt != null) {
            productList = ShoppingListFormatter.getInstance().parseList(txt);
        }
    }

    /**
     * Creates a new list named "Imported" plus the smallest number from 1 not already taken, then
     * inserts every parsed product into it. For example, with Imported1 and Imported2 present the
     * loop tests 1, 2 and 3 and names the list Imported3; if only Imported2 exists, the new list
     * is Imported1.
     */
    public void newListClick(View b) {

        if (productList == null || productList.isEmpty()) {
            ActivityUtils.showShortToast("Invalid list.", this);
            finish();
            return;
        }

        int i = 1;
        while (listRepository.existsByName("Imported" + i)) {
            i++;
        }
        String defName = "Imported" + i;
        long newListId = listRepository.insertList(defName);
        Iterator<Product> iterator = productList.iterator();
        while (iterator.hasNext()) {
            Product product = iterator.next();
            productDao.insertProduct(product.getName(), true, false, product.getUnits(), product.getPrice(),
                    0, newListId, product.getUnitSymbol(), product.isFavorite());
        }
        ActivityUtils.showLongToast("Created list as " + defName, this);
        // Only the drawer is asked to refresh here, whereas onActivityResult also requests a
        // content refresh.
        setResult(Activity.RESULT_OK);
        MainActivity.requestDrawerRefresh();
        finish();
    }

    /**
     * Receives the list picked in CrudListsActivity under "LIST_SELECTED", defaulting to -1.
     * Request code 0 merges through addProductsToList and code 1 replaces through
     * replaceListContents; both then set RESULT_OK, request content and drawer refreshes and
     * finish, even when the returned id was -1. A result other than RESULT_OK, or an unknown code,
     * only logs and leaves the activity open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode " + requestCode + " resultCode " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                Log.d(TAG, "Selected a list to add");
                long listSelectedId = data.getLongExtra("LIST_SELECTED", -1);
                if (listSelectedId != -1) {
                    Log.d(TAG, "List selected " + listSelectedId);
                    // The name is looked up only for the toast; the merge itself uses the id.
                    String listName = this.listRepository.getNameById(listSelectedId);
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.import_added_selected) + ": " + listName,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    addProductsToList(listSelectedId);
                } else {
                    Log.w(TAG, "Bad list returned by CrudListActivity " + listSelectedId);
                }
                setResult(Activity.RESULT_OK);
                MainActivity.requestContentRefresh();
                MainActivity.requestDrawerRefresh();
                finish();
            } else if (requestCode == 1) {

                Log.d(TAG, "Selected a list to replace");

                long listSelectedId = data.getLongExtra("LIST_SELECTED", -1);
                if (listSelectedId != -1) {
                    Log.d(TAG, "List selected " + listSelectedId);
                    Toast toast = Toast.makeText(getApplicationContext(), "List selected " + listSelectedId,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    replaceListContents(listSelectedId);
                }
                setResult(Activity.RESULT_OK);
                MainActivity.requestContentRefresh();
                MainActivity.requestDrawerRefresh();
                finish();
            } else {
                Log.w(TAG, "Invalid subactivity code " + requestCode);
            }
        } else {
            Log.w(TAG, "Result was not ok " + resultCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate InportActivity");

        setContentView(R.layout.sharepreview_info_dialog);

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Both adapters must exist before the intent is dispatched, since the import paths and the
        // later button handlers use them; the product adapter is a shared instance, the list
        // adapter is made per activity.
        listRepository = new ListDbAdapter(this);
        productDao = ProductDbAdapter.getInstance(this);

        // A SEND intent must be text/plain, while a VIEW intent is accepted with any non-null type
        // and the file extension decides later. Anything else, including SEND or VIEW with no
        // type, falls through to readSharedText.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Log.d(TAG, "Action SEND");
            if ("text/plain".equals(type)) {
                importFromText(intent, type);
            } else {
                Log.w(TAG, "Invalid type " + type);
                showInvalidListDialog();
            }
        } else if (Intent.ACTION_VIEW.equals(action) && type != null) {
            Log.d(TAG, "Action VIEW");
            importFromUri(intent);
        } else {
            Log.d(TAG, "Other ACTION: " + action);
            readSharedText(intent);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Same as addToExistingClick but with request code 1, which onActivityResult routes to
     * replaceListContents.
     */
    public void replaceExistingClick(View view) {

        if (productList == null || productList.isEmpty()) {
            ActivityUtils.showShortToast("Invalid list.", this);
            finish();
            return;
        }

        Intent it = new Intent(this, CrudListsActivity.class);
        it.putExtra("PARAM_ONLY_SELECT_FLAG", true);
        startActivityForResult(it, 1);
    }
}
