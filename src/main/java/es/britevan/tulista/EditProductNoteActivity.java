/*
 * Edits the note of one product. onCreate opens preferences and the database, finds the views,
 * wires the save and cancel buttons, and only then calls loadProduct, which looks the product up
 * by row id and fills the title and the note field. The click handlers read the product field when
 * clicked, so they see whatever loadProduct left there. Save writes the edited text back with
 * updateProduct and returns RESULT_OK. Cancel returns RESULT_CANCELED.
 */
package es.britevan.tulista;

import app.database.Product;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import app.shoppinglist.ResourceId;
import app.shoppinglist.Layouts;
import app.shoppinglist.StringRes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class EditProductNoteActivity extends Activity {

    private static String LOG_TAG = "EProductNoteActivity";
    private ProductDbAdapter database;
    /**
     * Stays null until loadProduct finds the row. It stays null for good if there is no id or no
     * matching row.
     */
    Product product = null; // Current Product
    private EditText noteInput = null;
    private TextView titleText = null;
    private View saveButton = null;
    private View cancelButton = null;

    private Long rowId = null;

    private AppPreferences settings = null; // Preferences and permissions


    private void setupListeners () {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(product == null) {               // Not found: nothing to save, RESULT_CANCELED
                    finish();
                    return;
                }
                // The field's whole text replaces the stored note. An empty field is saved as an
                // empty string, not null.
                product.setNotes(noteInput.getText().toString());
                Log.d(LOG_TAG,"Updating product with note "+noteInput.getText().toString());
                database.updateProduct(product);    // DO IT
                setResult(RESULT_OK);               // Will notify the update
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);               // Will notify the CANCEL
                finish();
            }
        });
    }

    private void loadProduct(Bundle savedInstanceState)
    {
        // A value restored from saved state is used only when the launching intent carries no
        // extras.
        rowId = (savedInstanceState == null) ? null :
                (Long) savedInstanceState.getSerializable("_id");
        if(rowId!=null)
            Log.i("activity","El RowId estaba serializado: "+rowId);

        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            // Extras override the saved id. If the extras lack "_id", getLong returns 0, so row 0
            // is looked up.
            rowId = extras.getLong("_id");
            Log.i("activity","El RowId recibido en el bundle: "+rowId);
        }

        if(rowId!=null)
            product = database.getProductById(rowId);

        // Null here means either no id at all or no row for that id. Both cases show the not-found
        // title and leave the note field empty.
        if(product!=null) {
            titleText.setText(getResources().getText(StringRes.note_title_prefix)+" "+product.getName());
            // A null note is shown as "". Pressing save without editing then stores "" in place of
            // null.
            noteInput.setText(product.getNotes()!=null? product.getNotes() : "");
        } else {
            Log.e(LOG_TAG,"No encontrado el producto en la BBDD "+rowId);
            titleText.setText("Product not found");
        }
    }


    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_edit_product_note);

        Log.d(LOG_TAG,"onCreate...");

        // Preferences
        settings = AppPreferences.getInstance(this);

        /** We open the database **/
        database = ProductDbAdapter.getInstance(this);

        // Views
        titleText = (TextView)findViewById(ResourceId.note_title);
        noteInput = (EditText)findViewById(ResourceId.note_text);
        saveButton = findViewById(ResourceId.note_save);
        cancelButton = findViewById(ResourceId.note_cancel);

        setupListeners();
        loadProduct(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
