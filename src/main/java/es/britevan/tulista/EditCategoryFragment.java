package es.britevan.tulista;

import app.database.CategoriaDbAdapter;
import app.shoplist.text.ActivityUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * This dialog edits a category's name and colour. The host must implement CategoryListener, pass
 * "ARG_CATEGORY_ID" in the arguments, and contain btnAddCategory.
 */
public class EditCategoryFragment extends DialogFragment implements View.OnClickListener {
	
	private CategoryListener listener;
	
	//manejador para la base de datos
	private CategoriaDbAdapter database = null;
	
	//color actual para la categoría
	private int selectedColor = 0xffffffff;
	
	//controles en la pantalla
	private EditText nameInput;
	private View colorPreview;

	//animación para cuando está vacío el campo
	private Animation shakeAnimation = null;

	
	/***
	 * Oculta el teclado virtual en caso de estar visible 
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
	}
	
	/**
	 * Carga los datos desde la base de datos a la pantalla, incluyendo el nombre y color de la categoría 
	 * @param categoryId	id de la categoría a leer de la BBDD
	 * @return Si encontró los datos suficientes y cargó correctamente los datos de la categoría
	 */
	private boolean loadCategory(long categoryId) {
		//cargar los datos desde la base de datos
		Cursor c = database.queryById(categoryId);
		
		// This stays false when the cursor is null or has no row. The fields then keep their
		// defaults: an empty name and white.
		boolean success = false;
		
        if(c != null) {
        	if(c.moveToFirst()) {
	        	String nombre = c.getString(c.getColumnIndexOrThrow("nombre"));
	        	selectedColor = c.getInt(c.getColumnIndexOrThrow("color"));
	        	
	        	//cargar en pantalla
	        	nameInput.setText(nombre);
	        	
	        	//cargar el color
	        	updateColorPreview(selectedColor);
	        	
	        	success = true;
        	}
        	
        	// The cursor is closed whether or not a row was found.
        	c.close();
        }
        
        return success;
	}
	
	/**
	 * Abre un selector de color y actualiza la vista previa si se selecciona uno 
	 */
	private void openColorPicker() {
		//open the color picker dialog
    	AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(getActivity(), selectedColor,
    			new AmbilWarnaDialog.OnAmbilWarnaListener() {
    		
    		public void onCancel(AmbilWarnaDialog dialog) { } //nada que hacer
    		
    		
			// Only the preview changes here. Nothing is stored until Accept passes selectedColor
			// to the listener.
			public void onOk(AmbilWarnaDialog dialog, int color) {
				//cambiar el color
				selectedColor = color;
				
				updateColorPreview(selectedColor);
			}
    	});
    	
    	colorPicker.show();
	}
	
	/**
	 * Actualiza la vista previa para el color de una categoría 
	 * @param color
	 */
	private void updateColorPreview(int color) {
		//preparación de la vista previa
		GradientDrawable gd = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.colordraw);
		// mutate() gives this view its own drawable state, so setting the colour does not change
		// other users of R.drawable.colordraw.
		gd.mutate();
		gd.setColor(color);
		colorPreview.setBackgroundDrawable(gd);
	}
	
    public interface CategoryListener {
    	public void onAccept(String name, int color);
    	public void onEditCancelled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("EditCategoryFragment", "onAttach()...");

        try {
        	listener = (CategoryListener) activity;
        } catch (ClassCastException e) {
          // The hosting activity does not implement the listener interface
          throw new ClassCastException(activity.toString()
              + " must implement " + CategoryListener.class.getName());
        }
        
    }
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//usar el layout especial para el EditText
		View view = inflater.inflate(R.layout.fragment_category_title, container, false);
		
		Dialog dialog = getDialog();
		// requestFeature must happen before the dialog content is set, which is why it is done
		// here rather than later.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		//fondo transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);
		
	    //posicionar a la altura del botón para añadir categoría
		//obtener posición
		View addCategoryView = getActivity().findViewById(R.id.btnAddCategory);
	    int[] location = new int[2];
	    location[0] = 0;
	    location[1] = 0;
	    // getLocationInWindow fills x and y, and only y is used. For example, y=300 with a 75 px
	    // status bar gives 225, and the window then sits at 223.
	    addCategoryView.getLocationInWindow(location);

	    //compensar con la posición de los elementos por encima (bar del sistema)
	    int statusBarHeight = ActivityUtils.getStatusBarHeight(getActivity());
	    
	    int yOffset = location[1] - statusBarHeight;
	    
	    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
	    // With TOP gravity, wmlp.y is measured down from the top of the screen.
	    wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	    wmlp.y = yOffset - 2; //ajuste requerido
	    
		
		//elementos de la pantalla
	    nameInput = (EditText)view.findViewById(R.id.newName);
	    view.findViewById(R.id.acceptNewItem).setOnClickListener(this);
	    view.findViewById(R.id.cancelNewItem).setOnClickListener(this);
	    view.findViewById(R.id.openColorPicker).setOnClickListener(this);
		colorPreview = view.findViewById(R.id.previewColor);

		shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

		database = new CategoriaDbAdapter(getActivity());
		
		//cargar los datos desde la base de datos
		Bundle b = getArguments();
		// The arguments bundle must not be null. A missing key makes getLong return 0.
		long categoryId = b.getLong("ARG_CATEGORY_ID");
		loadCategory(categoryId);
		
		return view;
		
	}
	
	@Override
	public void onClick(View v) {
		Log.d("EditCategoryFragment", "OnClick pressed " + v.getId());

		if(v.getId() == R.id.cancelNewItem) {
			Log.i("EditCategoryFragment", "Cancel pressed... ");
			
	        
			// The keyboard is hidden before dismiss, while nameInput still has a window token.
			hideKeyboard(); //ocultar inmediatamente el teclado
			
			listener.onEditCancelled();
			super.dismiss();
			
			return;
		}
		
		if(v.getId() == R.id.acceptNewItem) {
			Log.i("EditCategoryFragment", "Accept pressed... ");
			
			//validar el valor, si está vacío: avisar y no cerrar
			if(TextUtils.isEmpty(nameInput.getText().toString())) {
				//animar la entrada
				nameInput.startAnimation(shakeAnimation);
			}else {
				hideKeyboard(); //ocultar inmediatamente el teclado
				
				listener.onAccept(nameInput.getText().toString(), selectedColor);
				super.dismiss();
			}

		}else if(v.getId() == R.id.openColorPicker) {
			openColorPicker();
		}

		
	}
	
}
