package es.britevan.tulista;

import app.database.CategoriaDbAdapter;
import app.database.Product;
import app.database.ProductDbAdapter;
import app.database.Unit;
import app.database.UnitDbAdapter;
import app.prefs.AppPreferences;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a new product, or edits the one whose id comes in the "_id" extra or saved state. The
 * activity finishes with RESULT_OK only when the save succeeds.
 */
public class EditCreateProductActivity extends Activity {

	private static String TAG = "EditCreateProductAct";
		
	private ProductDbAdapter productRepository;  // product repository
	private CategoriaDbAdapter categoryRepository;
	private app.database.UnitDbAdapter unitRepository;

	/**
	 * The Unit objects from listUnits(). Spinner position i shows the name of units.get(i).
	 */
	private List units;
	
	Animation errorAnimation = null;
	
	long listId = 0;
	
	private TextView titleView = null;
	private EditText nameInput = null;
	private EditText quantityInput = null;
	private EditText priceInput = null;
	private View colorPreview = null;
	private TextView categoryNameLabel = null;
	private long selectedCategoryId = 0;
	private int selectedColor = Color.WHITE;
	private View saveButton = null;
	private View cancelButton = null;
	private CheckBox selectedCheckBox = null;
	private CheckBox favoriteCheckBox = null;
	
	private Long editingId = null;
	private Product currentProduct = null;
	
	private Spinner unitSpinner = null;

	// preferencias de la aplicacion
	private AppPreferences preferences = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(app.shoppinglist.Layouts.activity_edit_create_product);
		
		Log.d(TAG, "onCreate...");
		
		// get the preferences instance
		preferences=AppPreferences.getInstance(this);
		
		// create repository instance
		productRepository = ProductDbAdapter.getInstance(this);
		categoryRepository = new CategoriaDbAdapter(this);
		unitRepository = new UnitDbAdapter(this);
		
		// find views
		titleView = (TextView) findViewById(app.shoppinglist.ResourceId.product_title);
		nameInput = (EditText) findViewById(app.shoppinglist.ResourceId.product_name); 
		quantityInput = (EditText) findViewById(app.shoppinglist.ResourceId.product_units);
		priceInput  = (EditText) findViewById(app.shoppinglist.ResourceId.product_price);

		// If preferences has 0 decimals, quick fix the input control with a input text type  number
		if (preferences.getNumberOfDecimals() == 0) {
			// override price input format 	 
			priceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		
		categoryNameLabel = (TextView) findViewById(app.shoppinglist.ResourceId.category_name); 
		colorPreview = findViewById(app.shoppinglist.ResourceId.category_color);
		saveButton = findViewById(app.shoppinglist.ResourceId.save_button);
		cancelButton = findViewById(app.shoppinglist.ResourceId.cancel_button);
		selectedCheckBox = (CheckBox) findViewById(app.shoppinglist.ResourceId.product_selected);
		unitSpinner = (Spinner) findViewById(app.shoppinglist.ResourceId.unit_spinner);
		favoriteCheckBox = (CheckBox) findViewById(app.shoppinglist.ResourceId.product_favorite);
		
		// bind listeners to view objects
		bindListeners();
		
		// load animations
		loadAnimations();
		
		listId = preferences.getListActive();
		
		// Load unit data
		units = unitRepository.listUnits();
		
		// Set unit names in the spinner
		List<String> unitNames = new ArrayList<String>();
		for (Unit unit : (List<Unit>) units) {
			unitNames.add(unit.getName());
		}
		
		ArrayAdapter<String> unitsAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, unitNames);

		unitSpinner.setAdapter(unitsAdapter);

		// Load default category
		loadCategory(0L);
		
		// resume activity 
		if (!loadProduct(savedInstanceState)) {
			// there is no row id we're in creation mode
			titleView.setText(app.shoppinglist.StringRes.new_product);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void bindListeners() {
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// On failure, the result is set to RESULT_CANCELED but the activity stays open for
				// another attempt.
				if(attemptSave(EditCreateProductActivity.this)) {
					setResult(RESULT_OK);
					finish();
				} else {
					Log.e(TAG, "No se ha podido crear el producto");
					setResult(RESULT_CANCELED);
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private boolean loadProduct(Bundle savedInstanceState) {
		
		/* 2 formas posibles de recibir ordenes para recuperar de la BBDD el _id
		 * 1: Recuperar datos en bundle cuando se destruye la actividad para recrearla otra vez (orientación del móvil, etc..)
		 * 2: Intent cuando la actividad se lanza con el putExtra
		 */
		
		// Path 1: recuperar los datos en bundle cuando se destruye la actividad para recrearla(rotación, etc..)
		editingId = (savedInstanceState == null) ? null : (Long)savedInstanceState.getSerializable("_id");
		
		if( editingId != null ){
			Log.i("activity", "El RowId estaba serializado: "+editingId);
		}
		
		// Path 2: Obtener la clave enviada en el bundle asociado al intent
		Bundle bundle = getIntent().getExtras();
	
		if(bundle != null){
		    editingId = bundle.getLong("_id");
		    Log.i("activity", "El RowId recibido en el bundle: "+editingId);
	    }
	
		if (editingId != null) {

			// Spinner position of the product's unit
			int position=-1;  // default value -> no position
			Product elem = productRepository.getProductById(editingId);			
			currentProduct = elem;
			if (elem != null) {
				// load fields
				nameInput.setText(elem.getName());
				
				// Stored units of 0 or 1 are shown as "1"; any other value is shown as is, e.g.
				// 2.5 as "2.5".
				if (currentProduct.getUnits() != 1 && currentProduct.getUnits() != 0) {
					quantityInput.setText(String.valueOf(currentProduct.getUnits())); 
				} else { 
					quantityInput.setText("1");
				}
				
				// set category of product
				selectedCategoryId = elem.getCategoryId();
				
				// Si el precio es mayor que 0
				if (elem.getPrice() > 0) {
					priceInput.setText(String.valueOf(currentProduct.getPrice()));
				} else {
					priceInput.getText().clear();
				}

				// An exact unit match wins and ends the search. Otherwise the unit with id 0 is
				// the fallback, and position stays -1 if neither is found.
				findUnit:
					for(int i = 0; i < units.size(); i++) {
						Unit unit = (Unit) units.get(i);
						if (unit.getId() == currentProduct.getUnitSymbol()) {
							position = i;
							break findUnit;
						} else if (unit.getId() == 0) {
							// save default for last case if not exits
							position = i;
						}
				}
				// Set unit position
				unitSpinner.setSelection(position);
				
				// Show the product's category
				loadCategory(elem.getCategoryId());
				
				if (currentProduct.isFavorite()) {
					favoriteCheckBox.setChecked(true);
				}
				selectedCheckBox.setChecked(currentProduct.isSelected());
				
				return true;
			} else {
				Log.e(TAG, "No encontrado el producto en la BBDD " + editingId);
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true only when a row for pk_id exists. The cursor is closed whenever one was
	 * returned.
	 */
	private boolean loadCategory(long pk_id) {
		boolean found = false;
		Cursor aux = this.categoryRepository.queryById(pk_id);
		if (aux != null) {
			// si existe mostrar almacenar en controles y mostrar
			if (aux.moveToFirst()) {
				String name = aux.getString(aux
						.getColumnIndexOrThrow("nombre"));

				int color = aux.getInt(aux
						.getColumnIndexOrThrow("color"));
				
				// Category 0 is always shown as "no category" on white, whatever its stored name
				// and color.
				if (pk_id == 0){
					name = null;
					color = Color.WHITE;
				}
				
				showCategory(color, name);
				found = true;
			}
			aux.close();
		}
		return found;
	}
	// Changes with new category 
	private void showCategory(int color, String name) {
		// Load background 
		GradientDrawable shape = (GradientDrawable) androidx.core.content.ContextCompat
				.getDrawable(this, app.shoppinglist.Drawables.category_swatch); 
		
		selectedColor = color;
		// Apply color to pickbackground
		shape.mutate();
		shape.setColor(selectedColor);
		colorPreview.setBackground(shape);
		
		if (name == null)
			categoryNameLabel.setText(app.shoppinglist.StringRes.no_category);
		else
			categoryNameLabel.setText(name);
	}
	
    /*********************************/
    /* CallBacks para botones    */
    /*********************************/
	public void loadCategorySelectorClick(
			View addCategoryButton) {
		
		// Open select activity for click
		openCategorySelector();
	}
	
	/* Open select activity for result of click */
	private void openCategorySelector() {
		
		Intent intent = new Intent(this, CrudCategoryActivity.class);
		// Request code 0 is the one onActivityResult checks for.
		startActivityForResult(intent, 0);
	}	
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		
		Log.i(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			
			// recuperar los datos
			Bundle bundle=data.getExtras();
			
			if(bundle != null){
			    selectedCategoryId = (int) bundle.getLong("_id");
			    String name = bundle.getString("nombre");
			    selectedColor = bundle.getInt("color");
			    
			    Log.i(TAG, String.format("Categoria seleccionada %d, %s, %d", selectedCategoryId, name, selectedColor));
			    
			    // As in loadCategory, category 0 is shown as "no category" on white.
			    if (selectedCategoryId == 0) {
			    	selectedColor = Color.WHITE;
			    	name = null;
			    }
			    
			    showCategory(selectedColor, name);
		    }
		}
	}	
	
	private boolean saveProduct() {
		String productName = nameInput.getText().toString();
		
		boolean success = false;
		
		
		// if product name is empty -> activate animation
		// return false = invalid form
		if ("".equals(productName)) {
			nameInput.startAnimation(errorAnimation);
			return false;
		}
		
		// categoryId ya tiene el identificador de la seleccionada
		// name para mostrar, color para fondo

		float theUnits = 0; 
		float price = 0;
		
		// A value that fails to parse stays 0. An empty quantity saves 0 units, and "abc" as the
		// price saves 0.
		try {
			// quantity input
			theUnits = Float.parseFloat(quantityInput.getText().toString());
		} catch (Exception e) {}
		
		try {
		// price input
		price = Float.parseFloat(priceInput.getText().toString());
		} catch (Exception e) {}
		
		
		int position = unitSpinner.getSelectedItemPosition();
		
		// Take unit position in spinner
		int unit = (int) ((Unit) units.get(position)).getId();
		
		boolean is_favorite = favoriteCheckBox.isChecked();
		
		// Insert new element in database if no product was loaded (the screen then shows "New product")
		if (currentProduct == null) {
			Log.i(TAG, "Insertando nuevo producto ");
			long nuevoId = productRepository.insertProduct(
					productName, 
					selectedCheckBox.isChecked(), 
					false,
					theUnits, 
					price, // priceInput
					selectedCategoryId, 
					listId,
					unit, 
					is_favorite);
			
			// An insert counts as a success only when the new row id is greater than 0.
			success = (nuevoId > 0);
			
		// Update existing element in the database
		} else {
			Log.i(TAG, "Actualizando producto con id " + editingId);
			currentProduct.setName(productName);
			currentProduct.setUnits(theUnits);
			currentProduct.setSelected(selectedCheckBox.isChecked());
			currentProduct.setCategoryId(selectedCategoryId);
			currentProduct.setPrice(price);
			currentProduct.setUnitSymbol(unit);
			currentProduct.setFavorite(is_favorite);
			success = productRepository.updateProduct(currentProduct);
		}
		
		// Clean text, only after a save: on failure the input stays for a retry
		if (success) {
			nameInput.getText().clear();
			quantityInput.getText().clear();
		}
		
		return success;
	}
	
	/* Load only a necessary animation */
	private void loadAnimations() {
		// Load animation for no text name error
		Log.d(TAG, "Loading animation: "
				+ getResources().getResourceName(
						app.shoppinglist.Animations.validation_error));
		
		errorAnimation = AnimationUtils.loadAnimation(this, 
				app.shoppinglist.Animations.validation_error);		
	}
	
	static boolean attemptSave(
			EditCreateProductActivity activity) {

		return activity.saveProduct();
	}
		
	static String getTag() {
		return TAG;
	}
    
}
