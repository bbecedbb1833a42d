/*
 * Shows the products of the active shopping list in a ListFragment, with a price total, an
 * accumulated total, an optional ad banner and a background image. onCreate reads preferences,
 * builds the repositories and the ProductListAdapter, and starts loader 0. onResume reads the
 * active list id and text sizes and loads the background once. When the loader finishes,
 * onLoadFinished hands the list to onProductsLoaded, which fills the totals or shows an empty view
 * and updates the adapter. User actions either write to the product repository and restart loader
 * 0 through fillData, or start sub-activities whose results come back through onActivityResult
 * under request codes 10 to 14. Static flags keep background and reload state across instances and
 * are changed through static setters.
 */
package es.britevan.tulista;

import app.database.Product;
import app.database.ProductDbAdapter;
import app.database.ListDbAdapter;
import app.database.CategoriaDbAdapter;
import app.list.ListLoader;
import app.prefs.AppPreferences;
import app.prefs.PrintManager2;
import app.shoplist.text.BackgroundImageUtils;
import app.shoplist.text.BusinessUtils;
import app.shoplist.text.MemoryUtils;
import app.shoppinglist.ListEventListener;
import app.shoppinglist.ShoppingListFormatter;
import storage.ImageStorage;
import app.ui.adapters.ProductListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.List;

/**
 * Fragment showing all products in the selected list.
 */
public class MainListFragment extends ListFragment implements
		android.view.View.OnClickListener,
		RemoveProductsDialogFragment.RemoveProductsDialogListener,
		LoaderManager.LoaderCallbacks,
        MainActivity.BackHandler {

    /**
     * Logging
     */
	private final static String LOG_TAG = "MainListFragment";
    /**
     * Static and false by default, so the Log.d calls guarded by it stay silent unless it is set
     * to true.
     */
    private static boolean logEnabled;

    /**
     * Repository class to access Product entities stored in DB.
     */
	private ProductDbAdapter productRepository;

    /**
     * Repository class to access list entities stored in DB
     */
	private ListDbAdapter listRepository;

    /**
     * Repository class to access category entities stored in DB
     */
	private CategoriaDbAdapter categoryRepository;

    /**
     * Adapter used in this Fragment
     */
	private ProductListAdapter productAdapter = null;

    /**
     * Position of the scroll in the list
     */
	private int scrollPosition = 0, scrollOffset = 0;

    /**
     * Id of the list to show
     */
    private long currentListId = 0;

    /**
     * To print lists
     */
    private PrintManager2 reportExporter;

    /**
     * Order of products in list
     */
    private int sortOrder = 0;

    /**
     * To hold a reference to the sort order MenuItem to perform changed in the UI
     */
    private MenuItem sortMenuItem;

    /**
     * Found in the layout by buildAdView and set back to null when ads are off, so the lifecycle
     * methods check it for null before pausing, resuming or destroying it.
     */
    private AdView adView = null;

    /**
     * Listener to advise the container activity about changes done in the fragment
     */
    private ListEventListener changeListener = null;

    /**
     * estas son por defecto al cargar las fuentes de la actividad
     */
    private float titleTextSize = 22, textSize = 18, noteTextSize = 14, imageSize = 50;

    /**
     * Assigned only in onCreate when an activity is present; most other methods use it without a
     * check, so they depend on onCreate having run while attached.
     */
    private AppPreferences settings = null;

	/**
	 * Becomes true in onResume and is read only by setMenuVisibility to decide whether to log.
	 */
	private boolean visibleToUser = false;

    //views de la activity
    private TextView totalTextView = null;
    private TextView accumulatedTextView = null;
	private TextView totalLabelView = null;
	private TextView accumulatedLabelView = null;
    private TableLayout totalsTable = null;
    /**
     * Inflated lazily by onProductsLoaded the first time a load comes back empty; emptyView stays
     * null until then.
     */
    private ViewStub emptyStub;
    /**
     * Inflated from full_image_stub in onCreateView; its visibility is what handlesBack checks.
     */
    private View imageContainer;
    private View emptyView;

    /**
     * Flag used to load the background only once.
     */
    private static boolean backgroundLoaded = false;

    /**
     * Flag used to restore the default background on the next load.
     */
    private static boolean restoreBackground = false;

    /**
     * Indicates that data should be reloaded in the next onResume execution.
     */
    private static boolean reloadOnResume = false;

    /**
     * Restore scroll position of the list
     */
    private void restoreScrollPosition(ListView list) {
        // Set saved scroll position

        list.setSelectionFromTop(scrollPosition, scrollOffset);
    }

    /**
     * Delegates sharing of the current list to the ShoppingListFormatter singleton, passing the
     * hosting activity.
     */
    private void exportList() {
        ShoppingListFormatter.getInstance().shareList(currentListId, this.getActivity());
    }

    /**
     * Creates the PrintManager2 on first use and reuses it, then prints the current list's
     * products in the saved sort order under the list name.
     */
    private void exportReport() {
        if (this.reportExporter == null) {
            reportExporter = new PrintManager2();
        }
        List<Product> products = productRepository.getProducts(currentListId, settings.getMainListOrder());
        reportExporter.print(this.getActivity(), listRepository.getNameById(currentListId), products);
    }

    /**
     * Same as exportReport except for the extra true argument passed to getProducts.
     */
    private void exportReportWithTotals() {
        if (this.reportExporter == null) {
            reportExporter = new PrintManager2();
        }
        List<Product> products = productRepository.getProducts(currentListId, settings.getMainListOrder(), true);
        reportExporter.print(this.getActivity(), listRepository.getNameById(currentListId), products);
    }


    /**
     * Clearing backgroundLoaded makes the next loadBackground run again, and setting
     * restoreBackground makes it reapply the default drawable when no personal image exists.
     */
    public static void markBackgroundForRestore () {
        backgroundLoaded = false;
        restoreBackground = true;
    }
	
	/**
	 * Setting this fragment as target lets the dialog cast it to RemoveProductsDialogListener and
	 * call onProductsChanged, which reloads the list.
	 */
	private void showRemoveDialog() {
	    RemoveProductsDialogFragment removeProductsDialog = new RemoveProductsDialogFragment();
        removeProductsDialog.setTargetFragment(this, 0);
	    removeProductsDialog.show(this.getFragmentManager(), "Remove-Products-Dialog");
	}

    /*
     * Save scroll position of the list
     */
    private void saveScrollPosition(ListView list) {
        // Stores the adapter position of the first visible row and the pixel top of its view; for
        // example, position 7 with top -30 is later restored with item 7 partly scrolled 30 px
        // above the top edge.
        scrollPosition = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        // With no child views (empty list) there is nothing to measure, so the offset falls back
        // to 0.
        scrollOffset = (v == null) ? 0 : v.getTop();

        if (logEnabled) Log.d(LOG_TAG, "Posicion firstVisiblePosition " + this.scrollPosition + " offset " + this.scrollOffset);
    }
	
	/**
	 * The flag is read once by onResume, which clears it and reloads the data.
	 */
	public static void setReloadOnResume(boolean reloadOnResume) {
		MainListFragment.reloadOnResume = reloadOnResume;
	}

    /**
     * The clicked view's tag must hold the image name as a String; ImageStorage turns it into a
     * URI for the full-size ImageView.
     */
    private void showImage(View v) {
        if (logEnabled) Log.d(LOG_TAG, "Show image " + v.getTag());
        String productImage = (String)v.getTag();
        // Making the container visible is what lets handlesBack later consume the back press to
        // close it.
        imageContainer.setVisibility(View.VISIBLE);
        ((ImageView) imageContainer.findViewById(R.id.full_image)).setImageURI(ImageStorage.getUri(productImage));
    }

	/**
	 * Static accessor used by the anonymous AdListener in buildAdView to reach the banner.
	 */
	static AdView getAdView(MainListFragment fragment) {
		return fragment.adView;
	}

    /**
     * Crea una animación de vaivén horizontal para la vista de lista vacía.
     */
    private Animation createShakeAnimation ()
    {
        // Moves the empty-list icon between 0 and -5 px on x; CycleInterpolator(20) turns the
        // output into a sine over 20 cycles, so over 20000 ms it swings between -5 and +5 px about
        // once per second.
        Animation translateRightAnim = new TranslateAnimation (0, -5, 0, 0);
        translateRightAnim.setInterpolator(new CycleInterpolator(20));
        translateRightAnim.setDuration(20000);

        return translateRightAnim;
    }

    /**
     * Create the AdView when ads are enabled, otherwise hide it.
     * @param view
     */
	private void buildAdView(View view) {
        // The view is looked up even when ads end up disabled, so the skip branch can hide it.
        this.adView = (AdView) view.findViewById(R.id.ad_view);

		// The Play services status code is only logged when the ad is skipped.
		int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        // Ads are only shown after a number of executions
		if (settings.isShowAds() && settings.getExecutions() > 10) {
            // Reached only when the show-ads preference is on and the execution count is above 10,
            // i.e. from the 11th counted run onwards.
            if (logEnabled) Log.d(LOG_TAG, "buildAdView() Creating AdView");
			AdRequest.Builder builder = new AdRequest.Builder();
	        // Add an AdListener to show ad only if the status is valid.
			adView.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded() {
					// The banner is made visible only after an ad actually loads.
					getAdView(MainListFragment.this).setVisibility(View.VISIBLE);
				}
			});
			adView.loadAd(builder.build());
	  	  
	    } else {
			// Hides the banner, removes its focusability and drops the reference, so onPause,
			// onResume and onDestroyView skip any ad calls.
			Log.d(LOG_TAG, "buildAdView() Skipping AdView");
            if (this.adView != null) {
			    adView.setVisibility(View.GONE);
                adView.setFocusable(false);
			    adView = null;
            }
			Log.w(LOG_TAG, "Error code: " + errorCode);
	    }
	}

    /**
     * Flips sortOrder between 0 and 1 and persists it; order 1 dims the sort icon to alpha 100 and
     * order 0 restores 255, the same mapping onPrepareOptionsMenu reapplies after the menu is
     * invalidated. Needs sortMenuItem from onCreateOptionsMenu.
     */
    private void toggleSort() {
        if (sortOrder == 0) {
            sortOrder = 1;
            settings.setMainListOrder(1);
            sortMenuItem.getIcon().setAlpha(100);
        } else {
            sortOrder = 0;
            settings.setMainListOrder(0);
            sortMenuItem.getIcon().setAlpha(255);
        }
        // Force menu icon to refresh its alpha value
        getActivity().invalidateOptionsMenu();
        if (logEnabled) Log.d(LOG_TAG, "changeSort() to order " + this.sortOrder);
        // Reloads with the list re-sorted; false means the listener only gets onItemAdded.
        reloadData(false);
    }

	/**
	 * The view tag must be a boxed long holding the product id; the keypad is opened with the
	 * product's current price and its result returns under EDIT_PRICE.
	 */
	private void editPrice (View view) {
        if (logEnabled) Log.d(LOG_TAG, "Edit price of productId " + view.getTag());
            long productId = (long)view.getTag();
            Product prod = productRepository.getProductById(productId);
            Intent i = new Intent(this.getActivity(), PriceKeyPadActivity.class);
            i.putExtra("_id", productId);
            i.putExtra(PriceKeyPadActivity.EXTRA_PRICE, prod.getPrice());
            startActivityForResult(i, EDIT_PRICE);
	}

    /**
     * Apply price to a product in DB
     *
     * @param data Intent with data coming from activity result.
     */
    private void applyEditedPrice(Intent data) {
            // A missing id extra yields -1, which skips the update; a missing price extra yields
            // 0.
            if (logEnabled) Log.d(LOG_TAG, "Editing price");
        if (data != null) {
            long productId = data.getLongExtra("_id", -1);
            float price = data.getFloatExtra(PriceKeyPadActivity.EXTRA_PRICE, 0);

            if (productId != -1) {
                Product prod = productRepository.getProductById(productId);
                prod.setPrice(price);
                productRepository.updateProduct(prod);
                reloadData(true);
            }
        }
    }

	/**
	 * A product with 0 units is sent to the keypad as 1, so editing never starts from zero.
	 */
	private void editUnits (View view) {
        if (logEnabled) Log.d(LOG_TAG, "Edit units of productId: " + view.getTag());
        long productId = (long)view.getTag();
        Product prod = productRepository.getProductById(productId);
        Intent i = new Intent(this.getActivity(), PriceKeyPadActivity.class);
        i.putExtra("_id", productId);
        i.putExtra(PriceKeyPadActivity.EXTRA_UNITS, prod.getUnits() == 0? 1 : prod.getUnits());
        startActivityForResult(i, EDIT_UNITS);
	}

    /**
     * Apply quantity to a product and update it in DB
     *
     * @param data Intent with data coming from activity result.
     */
    private void applyEditedUnits(Intent data) {
        // The new quantity is read from the EXTRA_PRICE key; 0 stores units 0 and deselects the
        // product, while any other value, e.g. 2.5, is stored as is.
        if (logEnabled) Log.d(LOG_TAG, "Editing units");
        if (data != null) {
            long productId = data.getLongExtra("_id", -1);
            float units = data.getFloatExtra(PriceKeyPadActivity.EXTRA_PRICE, 0);
            Product prod = productRepository.getProductById(productId);
            if (units != 0) {
                prod.setUnits(units);
            } else {
                prod.setUnits(0);
                prod.setSelected(false);
            }
            productRepository.updateProduct(prod);
            reloadData(true);
        }
    }
	
	/**
	 * Does nothing while detached. Otherwise it notifies onItemAdded, adds onItemRemoved when
	 * callListener is true, and restarts loader 0 so ListLoader reloads and onLoadFinished
	 * refreshes totals and adapter.
	 */
	private void fillData(long productId, boolean callListener) {
        if (logEnabled) Log.d(LOG_TAG, "fillData() with callListener " + callListener);
        if (this.getActivity() != null) {
            this.changeListener.onItemAdded();
            if (callListener) {
                this.changeListener.onItemRemoved();
            }
            getLoaderManager().restartLoader(0, null, this);
        }
	}
	
	/**
	 * Passes -1 as product id; the flag only decides whether the listener also receives
	 * onItemRemoved.
	 */
	private void reloadData(boolean refreshList) {
		this.fillData(-1, refreshList);
	}
	
	/**
	 * The view argument is not used, so handlesBack can pass null; clearing the URI releases the
	 * shown image.
	 */
	private void hideImage(View view) {
        imageContainer.setVisibility(View.GONE);
        ((ImageView)imageContainer.findViewById(R.id.full_image)).setImageURI(null);
	}
	
	private void showAbout() {
        Intent i = new Intent(getActivity(), AboutActivity.class);
        startActivity(i);
	}

    /**
     * Load a background to be applied to the fragment.
     */
	private void loadBackground () {

        // Runs once per view lifetime: the static flag is set in the finally block even after a
        // failure, and cleared again by onDestroyView and markBackgroundForRestore.
        if (backgroundLoaded) {
            return;
        }

        try {
            FirebaseCrashlytics.getInstance().log("MainListFragment Loading background image. Available memory " + MemoryUtils.getAvailableMemoryMb() + " MB");
            View v = getActivity().findViewById(R.id.main_background);
            if (BackgroundImageUtils.hasPersonalImage(this.getActivity())) {
                //caso de imagen personalizada
                FirebaseCrashlytics.getInstance().setCustomKey("custom_background", true);
                if (logEnabled) Log.d(LOG_TAG, "Existe imagen de fondo personalizada");
                WindowManager w = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display d = w.getDefaultDisplay();
                Point point = new Point();
                d.getSize(point);
                // An unmeasured view reports 0, so the display size is used instead; e.g. a 0x0
                // view on a 1080x1920 display loads at 1080x1920.
                int width = (v.getWidth() != 0)? v.getWidth() : point.x;
                int height = (v.getHeight() != 0)? v.getHeight() : point.y;
                if (logEnabled) {
                    Log.d(LOG_TAG, "Dimensiones para el background: w: " + width + ", h: " + height);
                }
                //Usar, si existen, las dimensiones guardadas la última vez
                int storedHeight = settings.getBackgroundHeight();
                // Stored dimensions replace both values only when height and width are both
                // positive; a stored height of 1700 with width 0 keeps the measured size.
                if (storedHeight > 0) {
                    int storedWith = settings.getBackgroundWidth();
                    if (storedWith > 0 ) {
                        if (logEnabled) {
                            Log.d(LOG_TAG, "Dimensiones de la pantalla guardada: w: " + storedWith + ", h: " + storedHeight);
                        }
                        width = storedWith;
                        height = storedHeight;
                    }
                }

                Drawable background = BackgroundImageUtils.loadPersonalImage(this.getActivity(), width, height);
                // A null drawable leaves whatever background the view already has.
                if (background != null) {
                    v.setBackground(background);
                }
            } else {
                //caso de imagen estándar de la aplicación
                FirebaseCrashlytics.getInstance().setCustomKey("custom_background", false);
                if (logEnabled) Log.d(LOG_TAG, "No existe imagen de fondo personalizada");
                // The default drawable is reapplied only after markBackgroundForRestore; otherwise
                // the layout's own background stays. The flag is consumed here.
                if (restoreBackground) {
                    FirebaseCrashlytics.getInstance().log("MainListFragment Restoring background image.");
                    restoreBackground = false;
                    v.setBackgroundResource(R.drawable.default_background);
			    }
            }
            v.invalidate();
        } catch (Exception e) {
            // Any failure is logged and reported to Crashlytics rather than rethrown, so a bad
            // image never stops onResume.
            Log.e(LOG_TAG, "Error");
            FirebaseCrashlytics.getInstance().log("MainListFragment Error loading background image: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            backgroundLoaded = true;
        }
	}
	
	/**
	 * The edit screens get the product id as "_id"; onActivityResult reloads the list when they
	 * return RESULT_OK.
	 */
	private void editProduct(long productId) {
		Intent i = new Intent(getActivity(), EditCreateProductActivity.class);
		i.putExtra("_id", productId);
		startActivityForResult(i, EDIT_PRODUCT);
	}

    private void editProductImage(long productId) {
        Intent i = new Intent(getActivity(), EditProductImageActivity.class);
        i.putExtra("_id", productId);
        startActivityForResult(i, EDIT_IMAGE);
    }

    private void editProductNote (long productId) {
    	Intent i = new Intent(getActivity(), EditProductNoteActivity.class);
    	i.putExtra("_id", productId);
    	startActivityForResult(i, EDIT_NOTE);
    }

    /**
     * Request codes for the sub-activities, kept distinct from the codes 1 and 3 that
     * onActivityResult uses only to restore scroll.
     */
    private final static int EDIT_PRICE = 10
            , EDIT_UNITS = 11
    		, EDIT_PRODUCT = 12
    		, EDIT_NOTE = 13
    		, EDIT_IMAGE = 14;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (logEnabled) Log.d(LOG_TAG, "onActivityCreated...");
        // Long-pressing a row opens the product_context menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    /**
     * Empty and non-empty results swap between the totals table and the empty view; the adapter is
     * updated in both cases.
     */
    public void onProductsLoaded(Loader loader, List products) {
        if (logEnabled) Log.d(LOG_TAG, "onLoadFinished()...");

        int productCount = products.size();
        if (logEnabled) Log.d(LOG_TAG, "onLoadFinished() products loaded " + productCount);

        if (productCount > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            totalsTable.setVisibility(View.VISIBLE);

            // Both totals are rounded HALF_UP to the configured decimals, e.g. 12.345 with 2
            // decimals shows 12.35; the two differ only by the true or false passed to
            // calculateTotal.
            BigDecimal total = BusinessUtils.calculateTotal(products, true)
                    .setScale(settings.getNumberOfDecimals(), BigDecimal.ROUND_HALF_UP);
            if (logEnabled) Log.d(LOG_TAG, "Total: " + total);
            totalTextView.setText(String.format("%s", total));

            BigDecimal acum = BusinessUtils.calculateTotal(products, false)
                    .setScale(settings.getNumberOfDecimals(), BigDecimal.ROUND_HALF_UP);
            if (logEnabled) Log.d(LOG_TAG, "Acumulado: " + acum);
            accumulatedTextView.setText(String.format("%s", acum));
        } else {
            //cargar el emptyview
            if (logEnabled) Log.d(LOG_TAG, "Sin productos que mostrar");
            // A ViewStub can be inflated only once, so later empty loads just make the inflated
            // view visible again.
            if (emptyView == null) {
                emptyView = emptyStub.inflate();

                View v2 = emptyView.findViewById(R.id.empty_list_icon);
                v2.setAnimation(createShakeAnimation());
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            totalsTable.setVisibility(View.GONE);
        }

        // Order 1 is passed to the adapter as true.
        this.productAdapter.updateProducts(products, currentListId, sortOrder == 1);
        if (logEnabled) Log.d(LOG_TAG, "onLoadFinished() end");
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (logEnabled) Log.d(LOG_TAG, "onActivityResult(): requestCode " + requestCode + " resultCode " + resultCode);
        // Price and units results are applied only on RESULT_OK; codes 1 and 3 restore the saved
        // scroll position whatever the result code.
        switch (requestCode) {
	        case EDIT_PRICE:
                if (resultCode == Activity.RESULT_OK) {
                    applyEditedPrice(data);
                }
	            break;
	        case EDIT_UNITS:
                if (resultCode == Activity.RESULT_OK) {
		            applyEditedUnits(data);
                }
	            break;
	        case EDIT_PRODUCT:
	        case EDIT_IMAGE:
	        case EDIT_NOTE:
	        	if (resultCode == Activity.RESULT_OK) {
	                this.reloadData(true);
	        	}
	            break;
	        case 1:
	        case 3:
	        	// The sub screen ended, use this event to restore the scroll position
                if (logEnabled) Log.d(LOG_TAG, "Position selected " + this.scrollPosition);
                restoreScrollPosition(getListView());
	        }
        }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        if (logEnabled) Log.d(LOG_TAG, "onAttach()...");
        // This makes sure that the container activity has implemented the callback interfaces
        try {
            // The host must be both a ListEventListener and a MainActivity; it registers this
            // fragment as back handler, and a failed cast is rethrown with a new message.
            this.changeListener = (ListEventListener) activity;
            MainActivity main = (MainActivity)activity;
            main.registerBackHandler(this);

            if (activity.equals(this.getActivity())) {
                Log.d(LOG_TAG, "onAttach() activity received is equals to returned by FragmentActivity#getActivity()");
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListaCompraFragmentChangeListener");
        }
    }

	@Override
	public void onLoadFinished(Loader loader, Object data) {
        // The loader result is cast to a raw List before being processed.
        onProductsLoaded(loader, (List)data);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// While not visible to the user the event is not consumed, so it can reach other
    	// fragments.
    	if (!getUserVisibleHint()) {
    		return false;
    	}

        if (logEnabled) Log.d(LOG_TAG, "MainListFragment() Context Item selected..." + item.getGroupId());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        final int id = item.getItemId();

    	if (id == R.id.DELETE) {
            // Calls toggleSelected with 0 for the row id and reloads; EDIT returns right away,
            // while NOTE and IMAGE start their activity and then still fall through to super.
            productRepository.toggleSelected(info.id, 0);
            reloadData(true);
            return true;
        } else if (id == R.id.EDIT) {
	    	editProduct(info.id);
	    	return true;
    	} else if (id == R.id.NOTE) {
            editProductNote(info.id);
	    } else if (id == R.id.IMAGE) {
            editProductImage(info.id);
	    }

        return super.onContextItemSelected(item);
    }

	
	@Override
	public void onLoaderReset(Loader loader) {
        if (logEnabled) Log.d(LOG_TAG, "onLoadReset() end");
		// Clears the adapter with a null list and list id 0 when the loader's data is no longer
		// available.
		productAdapter.updateProducts(null, 0, false);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        if (logEnabled) Log.d(LOG_TAG, "onCreate()...");
		// All setup depends on an attached activity; without one the repositories, settings and
		// adapter stay null.
		if (this.getActivity() != null) {
			this.settings = AppPreferences.getInstance(this.getActivity());

            sortOrder = settings.getMainListOrder();

	        productRepository = ProductDbAdapter.getInstance();
	        categoryRepository = new CategoriaDbAdapter(this.getActivity());
	        listRepository = new ListDbAdapter(this.getActivity());

	        this.setHasOptionsMenu(true);

            productAdapter = new ProductListAdapter(getActivity(), this);
	        setListAdapter(productAdapter);
	        // Loader id 0 is the same id that fillData restarts.
	        getLoaderManager().initLoader(0, null, this);
		} else {
			Log.w(LOG_TAG, "Activity is null, do nothing.");
		}

        if (logEnabled) Log.d(LOG_TAG, "onCreate() end");

    }

    /**
     * Load current list from prefs, this method should be invoked to change the
     * list got by this fragment.
     */
	public void reloadCurrentList() {
        // Reads the active list id from preferences and reloads without sending onItemRemoved.
        this.currentListId = this.settings.getListActive();
        reloadData(false);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.main_list, menu);
        // Takes the second item of main_list as the sort item, so reordering that menu resource
        // changes which icon the alpha updates affect.
        sortMenuItem = menu.getItem(1);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (logEnabled) Log.d(LOG_TAG, "onCreateView()...");
        View view = inflater.inflate(R.layout.main_list_fragment, container, false);

        totalTextView = (TextView) view.findViewById(R.id.total_value);
        accumulatedTextView = (TextView) view.findViewById(R.id.accumulated_value);
        totalLabelView = (TextView) view.findViewById(R.id.total_label);
        accumulatedLabelView = (TextView) view.findViewById(R.id.accumulated_label);
        totalsTable = (TableLayout) view.findViewById(R.id.totals_table);
        emptyStub = (ViewStub)view.findViewById(R.id.empty_list_stub);

        ViewStub stub = (ViewStub) view.findViewById(R.id.full_image_stub);
        stub.setOnClickListener(this);
        // The full-image stub is inflated at once, so imageContainer is never null for showImage,
        // hideImage and handlesBack; taps on it go to onClick, which hides it.
        imageContainer = stub.inflate();
        imageContainer.setOnClickListener(this);

        // Relies on settings, which onCreate has already set.
        buildAdView(view);

        if (logEnabled) Log.d(LOG_TAG, "onCreateView() end");
        return view;
    }

	@Override
	public void onDestroyView() {
        // The banner is destroyed only if it exists and ads are still enabled; resetting
        // backgroundLoaded lets the next view load its background again.
        if (adView != null && settings.isShowAds()) {
            adView.destroy();
        }

        backgroundLoaded = false;
		super.onDestroyView();
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {
        if (logEnabled) Log.d(LOG_TAG, "onCreateLoader()...");
        // Every loader id gets a new ListLoader for the hosting activity.
        return new ListLoader(this.getActivity());
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (logEnabled) Log.d(LOG_TAG, "onOptionsItemSelected");
    	// Handle item selection
    	final int id = item.getItemId();

        if (id == R.id.REMOVE) {
            this.showRemoveDialog();
            return true;
        } else if (id == R.id.EXPORT) {
            exportList();
            return true;
		} else if (id == R.id.ABOUT) {
			this.showAbout();
            return true;
        } else if (id == R.id.SORT) {
            toggleSort();
            return true;
        } else if ( id == R.id.PRINT) {
            exportReport();
            return true;
        } else if ( id == R.id.PRINT_TOTALS) {
            exportReportWithTotals();
            return true;
        } else {
			return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Pausing mirrors the resume check in onResume.
        if (adView != null && settings.isShowAds()) {
            adView.pause();
        }
        super.onPause();
    }

	/**
	 * The dialog changes nothing on cancel, so there is nothing to reload.
	 */
	@Override
	public void onDialogCancelled() {
		
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Reapplies the sort icon alpha after each menu invalidation, using the same 100 and 255
        // values as toggleSort.
        if (this.sortOrder == 1) {
            this.sortMenuItem.getIcon().setAlpha(100);
        } else {
            this.sortMenuItem.getIcon().setAlpha(255);
        }

        super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible && this.visibleToUser) {
			Log.d(LOG_TAG, "MainListFragment visible");
		}
	}

	@Override
	public void onProductsChanged() {
		// Called by RemoveProductsDialogFragment after it changes products; true also sends
		// onItemRemoved to the listener.
		this.reloadData(true);
	}

	@Override
	public void onResume() {
		super.onResume();
        if (logEnabled) Log.d(LOG_TAG, "OnResume...");
        if (getActivity() != null) {
            // The active list id is re-read on every resume, but data is reloaded here only when
            // reloadOnResume is set.
            this.currentListId = this.settings.getListActive();

            this.titleTextSize = settings.getBodyTextSize();
            this.textSize = settings.getSubtitleTextSize();
            this.noteTextSize = settings.getTitleTextSize();
            this.imageSize = settings.getTextSizePixels();

            // With three decimals the totals text shrinks by one, e.g. 18 becomes 17 and the
            // labels, two smaller, become 15.
            if (settings.getNumberOfDecimals() == 3) {
                //con tres decimales se reduce el tamaño del texto
                textSize -= 1;
            }

            this.visibleToUser = true;

            if (this.adView != null && settings.isShowAds()) {
                adView.resume();
            }

            loadBackground();

            // The static flag is cleared before reloading, so one request gives exactly one
            // reload.
            if (reloadOnResume) {
                reloadOnResume = false;
                reloadData(false);
            }

            this.totalTextView.setTextSize(textSize);
            this.accumulatedTextView.setTextSize(textSize);
            this.totalLabelView.setTextSize(textSize - 2);
            this.accumulatedLabelView.setTextSize(textSize - 2);
        } else {
            Log.w(LOG_TAG, "Activity is null, do nothing.");
        }

        if (logEnabled) Log.d(LOG_TAG, "OnResume end");
	}

	@Override
	public void onStart() {
		super.onStart();
	}
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        if (logEnabled) Log.d(LOG_TAG, "onViewCreated...");
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The product comes from the adapter at the clicked position, while the repository is
        // toggled by the row id; both branches toggle the bought state, restart the loader and
        // reapply the scroll position saved just before.
        Log.d(LOG_TAG, "onListItemClick() Position: " + position + " id: " + id);
        Product product = (Product)productAdapter.getItem(position);
        saveScrollPosition(l);
        if (!product.isBought()) {
            productRepository.toggleBought(id);
            fillData(id, false);
            restoreScrollPosition(getListView());
        } else {
            productRepository.toggleBought(id);
            fillData(id, false);
            restoreScrollPosition(l);
        }
    }

    @Override
    public boolean handlesBack() {
        // Back is consumed only to close the full-size image; otherwise the activity handles it.
        if (this.imageContainer.getVisibility() == View.VISIBLE) {
            hideImage(null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the units, price and image views call back into this fragment
        // (the adapter is given this fragment as listener in onCreate), and the full-image views
        // close the image.
        int id = v.getId();
        if (id == R.id.product_units) {
            editUnits(v);
        } else if (id == R.id.product_price) {
            editPrice(v);
        } else if (id == R.id.product_image) {
            showImage(v);
        } else if (id == R.id.full_image || id == R.id.full_image_stub || id == R.id.full_image_close) {
            hideImage(v);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header and product_context items are what onContextItemSelected handles.
        menu.setHeaderTitle(R.string.product_options);

        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.product_context, menu);
    }

}
