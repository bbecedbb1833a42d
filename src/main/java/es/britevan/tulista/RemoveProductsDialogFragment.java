package es.britevan.tulista;

import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Dialogo que muestra una vista para borrar los articulos marcados, borrar todos
 * los articulos o desmarcarlos en la lista actual. El fragment destino es avisado
 * de los cambios.
 */
public class RemoveProductsDialogFragment extends DialogFragment implements android.view.View.OnClickListener {

	/**
	 * Implemented by the target fragment. onProductsChanged follows any of the three actions;
	 * onDialogCancelled follows any other click.
	 */
	public interface RemoveProductsDialogListener {
		void onProductsChanged();
		void onDialogCancelled();
	}

	private long listId;
    private RemoveProductsDialogListener listener;
	private AppPreferences settings = null;
	private ProductDbAdapter productRepository;

    /**
     * Private and never assigned here, so the guarded logs are skipped.
     */
    private static boolean logEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Verify that the target fragment implements the callback interface
        Fragment targetFragment = this.getTargetFragment();
        // A target that is not a listener is rethrown with a clearer message. A null target casts
        // to null, which is why every callback checks listener first.
        try {
            this.listener = (RemoveProductsDialogListener) targetFragment;
        } catch (ClassCastException e) {
            // The fragment doesn't implement the interface, throw exception
            throw new ClassCastException(targetFragment.toString()
                    + " must implement " + RemoveProductsDialogListener.class.getName());
        }
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.remove_products_dialog, container, false);

		// The active list is read when the view is built. FEATURE_NO_TITLE is requested here
		// because requestFeature must run before the dialog content is set.
		this.settings = AppPreferences.getInstance(this.getActivity());
		this.listId = this.settings.getListActive();
		this.productRepository = ProductDbAdapter.getInstance(this.getActivity());
		
        // request a window without the title
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        view.findViewById(R.id.remove_marked).setOnClickListener(this);
        view.findViewById(R.id.remove_all).setOnClickListener(this);
        view.findViewById(R.id.unmark_all).setOnClickListener(this);
		
        return view;
	}

	@Override
	public void onClick(View v) {
        if (logEnabled) Log.d("RemoveMProductDFrag", "onClick");
        if (v.getId() == R.id.remove_all) {
			removeAllProducts();
		} else if (v.getId() == R.id.remove_marked) {
			removeMarkedProducts();
		} else if (v.getId() == R.id.unmark_all) {
			unmarkProducts();
		} else {
            if (this.listener != null) {
                this.listener.onDialogCancelled();
            }
		}
        // Every click dismisses the dialog, after its action and callback have run.
        super.dismiss();
	}
	
	/**
	 * Unselects every product of the list read in onCreateView, then asks the target to reload.
	 */
	public void removeAllProducts() {
        if (logEnabled) Log.d("RemoveMProductDFrag", "removeAll");
		// Borrar todos los productos de la lista actual
		productRepository.unselectAllInList(this.listId);
        if (this.listener != null) {
            this.listener.onProductsChanged();
        }
	}
	 
	/**
	 * Borra los articulos marcados de la lista actual.
	 */
	public void removeMarkedProducts() {
        if (logEnabled) Log.d("RemoveMProductDFrag", "removeMarked");
        // Only products marked as bought are unselected.
        productRepository.unselectBoughtInList(this.listId);
        if (this.listener != null) {
            this.listener.onProductsChanged();
        }
	}
	
	/**
	 * No borra, sino que desmarca todos los articulos marcados de la lista actual
	 */
	public void unmarkProducts() {
        if (logEnabled) Log.d("RemoveMProductDFrag", "unmark");
        // Clears the bought mark on the products of this list.
        productRepository.unmarkBoughtInList(this.listId);
        if (this.listener != null) {
            this.listener.onProductsChanged();
        }
	}

}
