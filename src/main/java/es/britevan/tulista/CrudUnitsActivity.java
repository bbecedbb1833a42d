/*
 * Shows the stored measurement units in a list and lets the user add a unit from the name and
 * acronym inputs, edit one in a dialog, or delete one after a confirmation dialog. Loader 0
 * queries all units on a background thread and hands the cursor to a SimpleCursorAdapter. Its view
 * binder renders each row and tags the row's edit and delete buttons with the unit id, so their
 * clicks reach onClick. Every insert, update and delete, and every resume, restarts the loader so
 * the list is re-queried. Deletion goes through pendingDeleteId, which is set before the dialog
 * opens and read by its callbacks.
 */
package es.britevan.tulista;

import app.database.UnitDbAdapter;
import app.shoplist.text.ActivityUtils;
import app.ui.ListFragmentActivity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class CrudUnitsActivity extends ListFragmentActivity 	implements 
																LoaderManager.LoaderCallbacks<Cursor>,
																ConfirmDialogFragment.ConfirmationListener,
																View.OnClickListener,
																EditUnitDialogFragment.EditUnitListener {

	private static String TAG = "CrudUnitsActivity";
	/**
	 * When true, loadInBackground logs timestamps before and after the query.
	 */
	private static boolean DEBUG = true;
	
	public static String MODE_KEY = "INTENT_MODE";	// Clave para el valor en el Intent de lanzamiento de la actividad
	
	public static int DEFAULT_MODE = 1;
	
	private app.database.UnitDbAdapter unitRepository;

	private SimpleCursorAdapter adapter;
	private LoaderManager loaderManager;

	private TextView nameView;
	private TextView acronymView;


		
	/**
	 * Both animations are loaded once in onCreate and replayed on whichever input needs feedback.
	 */
	private Animation errorAnimation = null;
	private Animation successAnimation = null;
		
	// Id de la unidad a borrar si el usuario confirma el dialogo
	private Long pendingDeleteId = null;
	/**
	 * When non-null, cancelClick clears the inputs instead of finishing the activity.
	 */
	private Long editingId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(app.shoppinglist.Layouts.activity_crud_units);
		
		// Get a reference to the name and acronym views
		nameView = (TextView) findViewById(app.shoppinglist.ResourceId.unit_name_input);
		acronymView = (TextView) findViewById(app.shoppinglist.ResourceId.unit_acronym_input);
				
		// create repository instance
		unitRepository = new UnitDbAdapter(this);
		

        // The adapter starts with no cursor. Data arrives later through onLoadFinished.
        adapter = createAdapter(null);
		
		setListAdapter(adapter);
		
		loaderManager = LoaderManager.getInstance(this);		
		// Id 0 must match the id used by restartLoader. initLoader reuses an existing loader
		// rather than creating a second one.
		loaderManager.initLoader(0, null, this);
		
		// Load animation for unit name validation error
		errorAnimation = AnimationUtils.loadAnimation(this, 
				app.shoppinglist.Animations.validation_error);
    	
		successAnimation = AnimationUtils.loadAnimation(this, 
				app.shoppinglist.Animations.validation_success);		
	}
	

	
    /**
     * Creates the adapter for the units list
     */
	private SimpleCursorAdapter createAdapter(Cursor mCursor) {

		// Only "nombre" is mapped, but the binder also reads "acronimo" and "_id". The query must
		// return all three, or getColumnIndexOrThrow throws.
		String [] from = new String[] { "nombre" };
        int [] to = new int [] {
                app.shoppinglist.ResourceId.unit_name
				};
				
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this,
				app.shoppinglist.Layouts.unit_list_item,
				mCursor,
				from,
				to,
				0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// For name "Kilogramo" and acronym "kg", the row shows "Kilogramo (kg)".
				if (view.getId() == app.shoppinglist.ResourceId.unit_name) {
    				String name = cursor.getString(columnIndex);
    				String acronym = cursor.getString(cursor.getColumnIndexOrThrow("acronimo"));
    				
    				((TextView) view).setText(name + " (" + acronym + ")");

    				// Unit id
    				Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    				
    				// Stored as a Long because onClick casts getTag() back to Long.
    				view.setTag(id);
    				
    				// Find the edit button (unit edit option)
					View ancestor = (ViewGroup)view.getParent();
                    View editView = ancestor.findViewById(app.shoppinglist.ResourceId.unit_edit);
				    
				    editView.setTag(id);
				    editView.setOnClickListener(CrudUnitsActivity.this); 

				    // Find the delete button (unit delete option)
				    View deleteView = ancestor.findViewById(app.shoppinglist.ResourceId.unit_delete);
				    
				    deleteView.setTag(id);
				    deleteView.setOnClickListener(CrudUnitsActivity.this); 
				    
    				return true;
    			}
    			
    			// Returning false lets SimpleCursorAdapter apply its default binding to any other
    			// view.
    			Log.w(TAG, "View not expected for column: "
						+ cursor.getColumnName(columnIndex));
    			
				return false;
			}
		});
		
		return adapter;		
	}
	
    private void confirmDelete(long id) {
    	
    	// Id 0 is the default unit. It is refused here, and onConfirm checks for it again.
    	if (id == 0) {
    		ActivityUtils.showShortToast(app.shoppinglist.StringRes.default_unit_not_deletable, 
    				CrudUnitsActivity.this);
    	
    		return;
    	}
    	
    	// Guardamos el id de la unidad para borrarla
        // si el usuario acepta el dialogo
        // Cargar el dialogo
		CrudUnitsActivity.this.pendingDeleteId = id;
    	ConfirmDialogFragment confirmationDialog = new ConfirmDialogFragment();
    	confirmationDialog.show(getSupportFragmentManager(), "confirmation-dialog");
		
    }
    
    
	/* Open edit unit dialog */
	private void openEditDialog(long unitId) {

		EditUnitDialogFragment editDialog = new EditUnitDialogFragment();
		
		Bundle args = new Bundle();
		// The dialog receives only the id. The edited values come back through onSave.
		args.putLong("ARG_ENTITY_ID", unitId);
		editDialog.setArguments(args);

		editDialog.show(this.getSupportFragmentManager(), "Edit-Unit");
	}	    

    
	private void restartLoader() {
		// Reruns loadInBackground with a fresh query, and the new cursor replaces the old one in
		// onLoadFinished.
		loaderManager.restartLoader(0, null, this);
	}	
	
    private void hideKeyboard() {
    	// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Any view in the window gives a valid token; the name input is used here.
			imm.hideSoftInputFromWindow(
					nameView.getWindowToken(), 0);
    }
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Log.d(TAG, "onListItemClick() View: " + v.getId() + " Position: " + position + " id: " + id);
	}
	
    /**************************************/
    /* ConfirmationDialog  CallBacks    */
    /**************************************/
    @Override
    public void onConfirmCancelled() {
    	// borrar id 
    	CrudUnitsActivity.this.pendingDeleteId = null;
    }    
    
    @Override
    public void onConfirm() {
    	// Borrar la unidad con el id almacenado
    	if (pendingDeleteId != null && pendingDeleteId != 0) {
    		// The id is cleared before reloading, so a repeated onConfirm does nothing.
    		unitRepository.deleteUnit(pendingDeleteId);
        	pendingDeleteId = null;
        	
        	restartLoader();
    	}
    }
    
    /**************************************/
    /* Edit unit dialog callbacks module    */
    /**************************************/
	@Override
	public void onEditUnitCancel() {
		Log.d(TAG, "Unit edition was cancelled.");	
	}	
	
	@Override
	public void onSave( 
			long unitId, String name, String acronym) { 
		
		Log.d(TAG, "Unit edition was accepted.");
		
		// A false result means no row matched unitId, and the list is left as it is.
		if (unitRepository.updateUnit(unitId, name, acronym)) {
			restartLoader();
		} else {
			Log.d(TAG, "Unit " + unitId + " was not found for edit.");	
		}
	}	
	
	
	/* LoadManager callbacks */
	@Override
	public void onLoadFinished(
			Loader<Cursor> loader, Cursor data) {
		swapAdapterCursor(loader, data);
	}

	public void swapAdapterCursor(
			Loader<Cursor> loader,
			Cursor data) {
		// swapCursor, unlike changeCursor, does not close the old cursor, which stays under the
		// loader's control.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(
			Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes its cursor.
		adapter.swapCursor(null);		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// The query runs in loadInBackground instead of through a content URI, so nothing watches
		// for data changes. New data appears only when the loader is restarted.
		return new CursorLoader(
				this) {

			@Override
			public Cursor loadInBackground() {
				
				if (DEBUG) {
					Log.d(TAG,
							System.currentTimeMillis()
									+ " loadInBackground()...");
				}
				
                // time-costly operation...  get unit data to display
				Cursor unitList = unitRepository.queryAllUnits();

				if (DEBUG) {
					Log.d(TAG,
							System.currentTimeMillis()
									+ " loadInBackground() ends. Columns in cursor: "
									+ unitList.getColumnCount());
				}

				return unitList;
			}

		};
	}

	/**
	 * With no edit in progress, the activity ends with RESULT_CANCELED. Otherwise only the inputs
	 * are cleared.
	 */
	public void cancelClick(View view) {
		
		if (editingId == null) {
			setResult(Activity.RESULT_CANCELED);
			super.finish();
		} else {
			editingId = null;
			nameView.setText(null);
			acronymView.setText(null);
		}
		
	}
	
	/* Add a new unit button click hander */
	public void acceptClick(View view) {
		
		// Input is trimmed, so whitespace-only fields count as empty below.
		String name = nameView.getText().toString().trim();
		String acronym = acronymView.getText().toString().trim();
		
		if ("".equals(name) || "".equals(acronym)) {
			ActivityUtils.showLongToast(app.shoppinglist.StringRes.unit_fields_required, 
    				CrudUnitsActivity.this);
			return;
		}
		
		// Checks run in this order: empty fields, duplicate name, duplicate acronym, then acronym
		// length. The first failure shows its message and stops.
		if (unitRepository.getUnitByName(name) != null) {
			Log.d(TAG, "Already exist a unit with the given name"
							+ name);
			
			nameView.startAnimation(errorAnimation);
			
			ActivityUtils.showLongToast(
					app.shoppinglist.StringRes.unit_name_exists,
					CrudUnitsActivity.this);
			
			return;
		}

		if (unitRepository.getUnitByAcronym(acronym) != null) {
			Log.d(TAG, "Already exist a unit with the given name"
							+ name);
			
			acronymView.startAnimation(errorAnimation);
			
			ActivityUtils.showLongToast(
					app.shoppinglist.StringRes.unit_acronym_exists,
					CrudUnitsActivity.this);
			
			return;
		}
		
		// Acronyms can have at most three characters: "kg" passes, "kilo" is rejected. A
		// four-character acronym that already exists reports "exists" instead, because that check
		// comes first.
		if (acronym.length() > 3) {
			// acronym too long
			acronymView.startAnimation(errorAnimation);
			
			ActivityUtils.showLongToast(
					app.shoppinglist.StringRes.unit_acronym_too_long,
					CrudUnitsActivity.this);
			
			return;
		}
		
		
		// The success animation plays, the inputs are cleared and the keyboard hides only after
		// the insert call.
		unitRepository.insertUnit(name, acronym);
		
		nameView.startAnimation(successAnimation);
		acronymView.startAnimation(successAnimation);
		
		// clean views
		nameView.setText(null);
		acronymView.setText(null);
		
		hideKeyboard();

		restartLoader();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads the units whenever the activity returns to the foreground.
		restartLoader();		
	}

	@Override
	public void onClick(View v) {
		
		Log.d(TAG, "onClick() " + v.getId());

		// Views are dispatched by their id. The tags read here were set by the view binder.
		if (v.getId() == app.shoppinglist.ResourceId.unit_name) {
			Log.d(TAG, "onClick() unit name -> Select element-di " + v.getTag());
			
			return;
		}
		
		if (v.getId() == app.shoppinglist.ResourceId.unit_edit) {
			Log.d(TAG, "onClick() unit edit element-id: " + v.getTag());
			
			// The cast depends on the binder having tagged this button with a Long id.
			openEditDialog((Long)v.getTag());
			
			return;
		}

		if (v.getId() == app.shoppinglist.ResourceId.unit_delete	) {
			Log.d(TAG, "onClick() unit delete element-id: " + v.getTag());
			
			confirmDelete((Long)v.getTag());
			
			return;
		}
		
		Log.d(TAG, "onClick() unknown element-id" + v.getTag());	
	}
	
}
