/*
 * Shows the products of the active shopping list as a searchable, sortable list backed by a
 * CursorLoader over ProductDbAdapter. Typing, sort changes, list switches and results from editor
 * activities all go through reloadList, which restarts loader 0. The fresh cursor reaches
 * HistoryAdapter through onLoadFinished, and a ViewBinder formats each row's price, units,
 * category colour, name style and thumbnail. Row views carry the product id in their tag, so one
 * onClick can route taps to selection, decrement or keypad and editor activities, whose results
 * return through onActivityResult. onCreateView must load settings and views before
 * onActivityCreated builds the repositories, adapter and loader that the later callbacks use.
 */
package es.britevan.tulista;

import app.database.CategoriaDbAdapter;
import app.database.DatabasePopulateHelper;
import app.database.Product;
import app.database.ProductDbAdapter;
import app.database.Unit;
import app.database.UnitDbAdapter;
import app.prefs.AppPreferences;
import app.shoppinglist.Listener;
import app.shoplist.text.AnimationUtils2;
import app.shoplist.text.BackgroundImageUtils;
import storage.ImageStorage;
import app.shoppinglist.Animations;
import app.shoppinglist.Colors;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.ResourceMenu;
import app.shoppinglist.StringRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Acts as the single click, long-click, loader, back-press and tooltip listener, so every row view
 * and header button reports back here and is told apart by view id.
 */
public class HistoryFragment extends ListFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnLongClickListener, LoaderManager.LoaderCallbacks,
        MainActivity.BackHandler, ToolTipView.OnToolTipViewClickedListener {

    // Constantes para las acciones del resultado
    private static final int ACTION_EDIT_PRODUCT = 1;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Price and quantity
     * results are applied only on RESULT_OK, while the edit, note and image codes reload whatever
     * the result code.
     */
    private static final int ACTION_OPEN_PRICES_EDITOR = 2;
    private static final int ACTION_ADD_PRODUCT = 3;
    private static final int ACTION_OPEN_QUANTITY_EDITOR = 4;
    private static final int ACTION_EDIT_NOTE = 5;
    private static final int ACTION_EDIT_IMAGE = 6;
    //Intent
    private static final int ADD_COMMENT_REQUEST = 10;
    private static final String TAG = "HistoryFragment";
    /**
     * Static, so it is shared by every instance; setNeedsRefresh sets it, and onResume clears it
     * before reloading once.
     */
    private static boolean needsRefresh;
    /**
     * Full-screen image preview inflated from its stub in onCreateView; showPreview and
     * hidePreview toggle its visibility.
     */
    private View previewView;

    /**
     * The hosting activity, cast in onAttach; its onFinished is called after reloads made with
     * atEnd true, that is after the data changed.
     */
    private Listener historyListener;
    private ProductDbAdapter productRepository;
    private CategoriaDbAdapter categoryRepository;
    private UnitDbAdapter unitRepository;
    String query = null;
    private EditText searchBox = null;
    private View emptyState = null;
    private ProgressBar progressBar = null;
    private Animation shakeAnimation = null;
    private Animation fadeAnimation = null;
    /**
     * Scroll state saved by saveScrollPosition before a selection changes the data, and reapplied
     * by restoreScrollPosition.
     */
    private int firstVisiblePosition = 0;
    private int firstVisibleOffset = 0;
    /**
     * 0 alphabetical, 1 by category, 2 by favourite; read from settings in onActivityCreated and
     * passed to every query in the loader.
     */
    private int sortMode = 0;
    private MenuItem sortMenuItem = null;
    /**
     * Set to true when the default-data task starts; after that, loadDefaultProducts returns
     * without starting another task.
     */
    private boolean isProcessing = false;
    private ListView listView = null;
    private SimpleCursorAdapter adapter;
    private View footerView = null;
    private ViewStub tipViewStub = null;
    private View tipView = null;
    private ToolTipRelativeLayout tooltipLayout = null;
    private ToolTipView searchTooltip = null;
    private ToolTipView secondTooltip = null;
    /**
     * Keeps the rating tip from expanding more than once per fragment instance.
     */
    private boolean tipShown = false;
    private Context activityContext = null;
    /**
     * Defaults only; onResume replaces both sizes from settings before rows are bound again.
     */
    private float nameTextSize = 20;
    private float priceTextSize = 18;
    private boolean threeDecimals = false;

    private AppPreferences settings = null;
    /**
     * Text colour for selected product names, picked by updateThemeColor from the background
     * setting.
     */
    private int themeColor = 0;
    private long currentListId = 0;

    /**
     * Set in onResume so that setUserVisibleHint, which a pager can call earlier, shows tips only
     * once views and settings exist.
     */
    private boolean resumed = false;

    /**
     * The tip is inflated only when CommentActivity.shouldAskForComment says so, otherwise tipView
     * stays null and setUserVisibleHint skips it. It is collapsed at once so that it stays hidden
     * until setUserVisibleHint expands it, and its three buttons are routed to onClick. settings
     * must already be loaded, which onCreateView does before calling this.
     */
    private void setupTip(View root) {
        if (CommentActivity.shouldAskForComment(settings)) {
            tipViewStub = (ViewStub) root.findViewById(ResourceId.stub_tip);
            tipView = tipViewStub.inflate();
            AnimationUtils2.collapse(tipView, null);
            root.findViewById(ResourceId.dismiss_tip_action).setOnClickListener(this);
            root.findViewById(ResourceId.comment_tip_action).setOnClickListener(this);
            root.findViewById(ResourceId.negative_tip_action).setOnClickListener(this);
        }
    }


    /**
     * Any change to the text, including setText("") from clear or add, restarts the loader without
     * notifying the listener and removes open tooltips.
     */
    private void addSearchTextWatcher() {
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                reloadList(false);
                dismissTooltips();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }
        });
    }


    /**
     * Maps five cursor columns to five row views. The binder handles each of these views and
     * returns true, so SimpleCursorAdapter's default text binding is skipped; the "_id" column is
     * mapped to the remove view only so that the binder is called for it.
     */
    private SimpleCursorAdapter createAdapter(Cursor cursor) {
        final String[] from = new String[]{"nombre", "precio", "categoria", "_id", "unidades"};
        final int[] to = new int[]{ResourceId.nombre, ResourceId.precio, ResourceId.category,
                ResourceId.quitar, ResourceId.unidades};

        // Creamos el adaptador que usará esta vista
        HistoryAdapter adapter = new HistoryAdapter(getActivity(), Layouts.historico_row, cursor, from, to,
                0);

        // Opcion para mostrar el precio del producto en el formato correcto
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // Read for every bound view and stored as the tag of clickable views, so onClick
                // and the editors can look the product up again.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                if (view.getId() == ResourceId.precio) {

                    TextView price = (TextView) view;
                    price.setTextSize(priceTextSize);
                    float precio = cursor.getFloat(cursor.getColumnIndexOrThrow("precio"));
                    // A zero price is shown as "-" rather than as a formatted zero.
                    if (precio == 0) {
                        price.setText("-");
                    } else {
                        // The float goes through BigDecimal, rounded HALF_UP to the configured
                        // number of decimals; for example 2.5 with 2 decimals shows "2.50" and
                        // with 3 decimals "2.500".
                        price.setText(String.format("%s", new BigDecimal(precio).setScale(settings.getNumberOfDecimals(), RoundingMode.HALF_UP).toPlainString()));
                    }
                    view.setTag(id);
                    view.setOnClickListener(HistoryFragment.this);
                    return true;
                } else if (view.getId() == ResourceId.unidades) {
                    TextView unidades = (TextView) view;
                    unidades.setTextSize(priceTextSize);
                    // Float.toString always uses a dot, so the split below is locale-independent;
                    // 3.0 becomes "3", while 1.5 stays "1.5".
                    float numero = cursor.getFloat(cursor.getColumnIndexOrThrow("unidades"));
                    if (numero > 0) {
                        String num = String.format("%s", numero);
                        if (num.endsWith(".0")) {
                            num = num.split("\\.")[0];
                        }
                        // A positive unit id appends that unit's acronym directly after the
                        // number, with no space.
                        int usymbol = cursor.getInt(cursor.getColumnIndexOrThrow("usymbol"));
                        if (usymbol > 0) {
                            num += getUnitName(usymbol);
                        }
                        unidades.setText(num);
                    } else {
                        unidades.setText("-");
                    }
                    view.setTag(id);
                    view.setOnClickListener(HistoryFragment.this);

                    return true;
                } else if (view.getId() == ResourceId.category) {
                    // Each bind runs its own category query and closes it. A missing or zero
                    // category clears the background, which a recycled row needs.
                    int categoria_id = cursor.getInt(cursor.getColumnIndexOrThrow("categoria"));
                    TextView category = (TextView) view;
                    if (categoria_id > 0) {
                        Cursor cat = categoryRepository.queryById(categoria_id);
                        if (cat != null && cat.moveToFirst()) {
                            category.setBackgroundColor(cat.getInt(cat.getColumnIndexOrThrow("color")));
                        } else {
                            category.setBackground(null);
                        }
                        if (cat != null) {
                            cat.close();
                        }
                    } else {
                        category.setBackground(null);
                    }
                    return true;
                } else if (view.getId() == ResourceId.nombre) {

                    // Obtenemos el nombre del producto para ponerselo al TextView
                    // del nombre
                    TextView text = (TextView) view.findViewById(ResourceId.nombre_text);
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
                    int selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected"));
                    int favorite = cursor.getShort(cursor.getColumnIndexOrThrow("favorite"));
                    String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
                    text.setText(name);
                    // Selected products are italic, two points smaller and in the theme colour.
                    // Both branches set all three attributes because row views are recycled.
                    if (selected > 0) {
                        // Lo marcamos como seleccionado
                        text.setTypeface(null, Typeface.ITALIC);
                        text.setTextSize(nameTextSize - 2);
                        text.setTextColor(themeColor);
                    } else {
                        text.setTypeface(null, Typeface.NORMAL);
                        text.setTextSize(nameTextSize);
                        text.setTextColor(Color.LTGRAY);
                    }
                    view.setTag(id);

                    // Registramos para q lance el menu contextual
                    view.setOnClickListener(HistoryFragment.this);
                    view.setOnLongClickListener(HistoryFragment.this);

                    // Si es favorito mostramos su icono
                    View favoriteIcon = ((ViewGroup) view.getParent()).findViewById(ResourceId.isFavorite);
                    if (favorite > 0) {
                        favoriteIcon.setVisibility(View.VISIBLE);
                    } else {
                        favoriteIcon.setVisibility(View.INVISIBLE);
                    }

                    // y tambien le ponemos la imagen si existe
                    ImageView image_product = (ImageView) ((ViewGroup) view.getParent()).findViewById(ResourceId.image_product);
                    // Cleared first so a recycled row never keeps the previous product's picture.
                    // The tag holds the stored image name that showPreview later resolves.
                    // INVISIBLE keeps the layout space.
                    image_product.setImageURI(null);
                    if (image != null) {
                        image_product.setImageURI(ImageStorage.getUri(image));
                        image_product.setTag(image);
                        image_product.setOnClickListener(HistoryFragment.this);
                        image_product.setVisibility(View.VISIBLE);
                    } else {
                        image_product.setVisibility(View.INVISIBLE);
                    }

                    return true;
                } else if (view.getId() == ResourceId.quitar) {

                    // Si el producto esta seleccionado mostramos el aspa
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("selected")) > 0) {
                        view.setTag(id);
                        view.setVisibility(View.VISIBLE);
                        view.setFocusable(false);
                        view.setFocusableInTouchMode(false);
                        view.setOnClickListener(HistoryFragment.this);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
                // Views not handled above fall back to SimpleCursorAdapter's default binding.
                return false;
            }
        });

        return adapter;
    }

    /**
     * Empty text only shakes the box. Otherwise an exact name match in the current list is reused
     * through updateSelectedAndUnits(id, 1, true), or a new product is inserted. Clearing the box
     * also triggers the text watcher's reload, and the final reloadList(true) then notifies the
     * listener.
     */
    private void addTypedProduct() {
        String toAdd = searchBox.getText().toString();
        if (!"".equals(toAdd)) {
            long id = productRepository.findIdByName(currentListId, toAdd);
            if (id < 0) {
                productRepository.insertProduct(searchBox.getText().toString(),
                        currentListId);
            } else {
                productRepository.updateSelectedAndUnits(id, 1, true);
            }
            searchBox.startAnimation(fadeAnimation);
            searchBox.setText("");
            reloadList(true);
        } else {
            searchBox.startAnimation(shakeAnimation);
        }
    }

    /**
     * A missing "_id" extra gives -1 and nothing is changed; a missing price falls back to 0,
     * which the list shows as "-".
     */
    private void applyPriceResult(Intent data) {
        if (data != null) {
            long id = data.getLongExtra("_id", -1);
            float precio = data.getFloatExtra(PriceKeyPadActivity.EXTRA_PRICE, 0);
            if (id != -1) {
                Product product = productRepository.getProductById(id);
                product.setPrice(precio);
                productRepository.updateProduct(product);
                reloadList(true);
            }
        }
    }

    /**
     * The units value also decides selection: 0 or less deselects, so entering 0 on the keypad
     * takes the product off the list.
     */
    private void applyUnitsResult(Intent data) {
        if (data != null) {
            long id = data.getLongExtra("_id", -1);
            float unidades = data.getFloatExtra(PriceKeyPadActivity.EXTRA_UNITS, 0);
            if (id != -1) {
                Product product = productRepository.getProductById(id);
                product.setUnits(unidades);
                if (unidades > 0) {
                    product.setSelected(true);
                } else {
                    product.setSelected(false);
                }
                productRepository.updateProduct(product);
                reloadList(true);
            }
        }
    }

    // Reinicia el loader y, si se pide, avisa al listener
    private void reloadList(boolean atEnd) {
        // restartLoader drops the previous load and calls onCreateLoader again, which picks up the
        // current search text and sortMode. The isAdded check avoids touching the LoaderManager of
        // a detached fragment, while the listener is still notified.
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null,
                    this);
        }

        if (atEnd) {
            historyListener.onFinished();
        }

    }

    /**
     * Falls back to unit id 0 when the id is unknown; if that is missing too, it logs and returns
     * "", so nothing is appended to the units text.
     */
    private String getUnitName(int unitid) {
        Unit unit = unitRepository.getUnitById((unitid));
        if (unit == null) {
            unit = unitRepository.getUnitById(0);
        }
        if (unit == null) {
            Log.w(TAG, "La unidad por defecto no existe!");
            return "";
        }
        return unit.getAcronym();
    }

    private void hidePreview(View v) {
        previewView.setVisibility(View.GONE);
        ImageView imageView = previewView.findViewById(ResourceId.image_preview);
        imageView.setImageURI(null); // To release the resource
    }

    /**
     * The references are kept after removal, so showSearchTooltip does not create a new search
     * tooltip once it has been removed.
     */
    private void dismissTooltips() {
        if (searchTooltip != null) {
            searchTooltip.remove();
        }
        if (secondTooltip != null) {
            secondTooltip.remove();
        }
    }

    /**
     * shake marks an empty add attempt and fade a successful one; both must be loaded before
     * addTypedProduct runs, which onActivityCreated ensures.
     */
    private void loadAnimations() {
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(),
                Animations.shake);
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(),
                Animations.fade);
    }

    /**
     * onActivityResult has no case for ADD_COMMENT_REQUEST, so the result of this activity is
     * ignored.
     */
    private void openComments() {
        Intent commentIntent = new Intent(getActivity(), CommentActivity.class);
        startActivityForResult(commentIntent, ADD_COMMENT_REQUEST);
    }

    /**
     * No "_id" extra is sent, which is what separates create from edit for the same activity; the
     * result reloads through the ACTION_EDIT_PRODUCT case.
     */
    private void openCreateProduct() {
        Intent createIntent = new Intent(getActivity(), EditCreateProductActivity.class);
        startActivityForResult(createIntent, ACTION_EDIT_PRODUCT);
    }

    private void openEditProduct(long product_id) {
        Intent edit = new Intent(getActivity(), EditCreateProductActivity.class);
        edit.putExtra("_id", product_id);
        startActivityForResult(edit, ACTION_EDIT_PRODUCT);
    }

    /**
     * The result is handled like a product edit: the list reloads whatever the activity returns.
     */
    private void openEditImage(long product_id) {
        Intent edit = new Intent(getActivity(), EditProductImageActivity.class);
        edit.putExtra("_id", product_id);
        startActivityForResult(edit, ACTION_EDIT_IMAGE);
    }

    private void openEditNote(long product_id) {
        Intent edit = new Intent(getActivity(), EditProductNoteActivity.class);
        edit.putExtra("_id", product_id);
        startActivityForResult(edit, ACTION_EDIT_NOTE);
    }

    /**
     * Started without a request code, so nothing comes back to onActivityResult.
     */
    private void openFeedback() {
        Intent intentFeedBack = new Intent(getActivity(), FeedBackActivity.class);
        startActivity(intentFeedBack);
    }


    private void restoreScrollPosition(ListView listView) {
        listView.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
    }

    /**
     * Needs activityContext, which onActivityCreated sets just before calling this. A null setting
     * counts as green, and any unlisted colour gives white.
     */
    private void updateThemeColor() {
        BackgroundImageUtils.ThemeColor bgColor = BackgroundImageUtils.getBackgroundColor(settings);
        if (bgColor == null || bgColor.equals(BackgroundImageUtils.ThemeColor.GREEN)) {
            themeColor = ContextCompat.getColor(activityContext, Colors.green);
        } else if (bgColor.equals(BackgroundImageUtils.ThemeColor.BLUE)) {
            themeColor = ContextCompat.getColor(activityContext, Colors.blue);
        } else if (bgColor.equals(BackgroundImageUtils.ThemeColor.PINK)) {
            themeColor = ContextCompat.getColor(activityContext, Colors.pink);
        } else if (bgColor.equals(BackgroundImageUtils.ThemeColor.TURQUIOSE)) {
            themeColor = ContextCompat.getColor(activityContext, Colors.turquoise);
        } else if (bgColor.equals(BackgroundImageUtils.ThemeColor.CARBON)) {
            themeColor = ContextCompat.getColor(activityContext, Colors.carbon);
        } else {
            themeColor = Color.WHITE;
        }
    }

    /**
     * The three sort methods persist the mode and dim the sort icon (255, 100, 50).
     * invalidateOptionsMenu rebuilds the menu, so onCreateOptionsMenu rechecks the item and sets
     * fast scroll, and the reload queries with the new sortMode. sortMenuItem comes from
     * onCreateOptionsMenu, and these methods are only reached from that menu.
     */
    private void sortAlphabetically() {
        sortMode = 0;
        settings.setHistoryOrder(0);
        sortMenuItem.getIcon().setAlpha(255);
        getActivity().invalidateOptionsMenu();
        reloadList(false);
    }

    private void sortByCategory() {
        sortMode = 1;
        settings.setHistoryOrder(1);
        sortMenuItem.getIcon().setAlpha(100);
        getActivity().invalidateOptionsMenu();
        reloadList(false);
    }

    private void sortByFavourite() {
        sortMode = 2;
        settings.setHistoryOrder(2);
        sortMenuItem.getIcon().setAlpha(50);
        getActivity().invalidateOptionsMenu();
        reloadList(false);
    }

    /**
     * The offset is the top of the first visible child, or 0 when the list has no children.
     */
    private void saveScrollPosition(ListView listView) {
        firstVisiblePosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        firstVisibleOffset = v != null ? v.getTop() : 0;
    }

    /**
     * Metodo para seleccionar un producto que funciona de forma inversa, si el producto no
     * esta seleccionado en lista lo pone a 1, pero si esta seleccionado suma 1.
     */
    private void selectProduct(ListView listView, long product_id) {

        // Primero guardamos la posicion del scroll
        saveScrollPosition(listView);

        //Actualizamos la BBDD
        Product product = productRepository.getProductById(product_id);
        // An unselected product is selected with toggleSelected(id, 1). A selected one gains a
        // unit, with 0 units counted as 1, so 0 becomes 2 and 3 becomes 4.
        if (!product.isSelected()) {
            productRepository.toggleSelected(product_id, 1);
        } else {
            product.setUnits(product.getUnits() == 0 ? 2 : product.getUnits() + 1);
            productRepository.updateProduct(product);
        }

        //Recargamos la lista
        reloadList(true);

        // Recuperamos la posicion de scroll
        restoreScrollPosition(listView);
    }

    /**
     * Lets other screens ask for a reload that happens on this fragment's next onResume.
     */
    public static void setNeedsRefresh(boolean value) {
        needsRefresh = value;
    }

    /**
     * The tag is the image name that the binder stored on the thumbnail.
     */
    private void showPreview(View v) {
        previewView.setVisibility(View.VISIBLE);
        ImageView imageView = previewView.findViewById(ResourceId.image_preview);
        imageView.setImageURI(ImageStorage.getUri((String) v.getTag()));
    }

    private void scheduleSearchTooltip() {
        // The preference is false until the tooltip has been scheduled and is set to true at once,
        // so the search tooltip is scheduled at most once across sessions, 700 ms after the page
        // becomes visible.
        if (!settings.isShowTooltipsHistory()) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showSearchTooltip();
                }
            }, 700);
            settings.setShowTooltipsHistory(true);
        }
    }

    /**
     * Anchored to the search box. The click listener is this fragment, whose onToolTipViewClicked
     * does nothing.
     */
    private void showSearchTooltip() {
        if (searchTooltip == null) {
            ToolTip toolTip = new ToolTip().withText(StringRes.tooltip_search)
                    .withColor(getResources().getColor(Colors.tooltip_background))
                    .withTextColor(Color.BLACK)
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);

            searchTooltip = tooltipLayout.showToolTipForView(toolTip, searchBox);
            searchTooltip.setOnToolTipViewClickedListener(this);
        }
    }

    /**
     * Fills the active list with default data on a background thread, showing the progress bar
     * from onPreExecute until onPostExecute reloads the list.
     */
    public void loadDefaultProducts(View view) {
        if (!isProcessing) {
            isProcessing = true;
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    DatabasePopulateHelper.populateDefaultData(getActivity(), (int) settings.getListActive());
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    progressBar.setVisibility(View.INVISIBLE);
                    reloadList(false);
                }

                @Override
                protected void onPreExecute() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }.execute();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityContext = getActivity();
        // settings was loaded in onCreateView, which runs before this callback.
        sortMode = settings.getHistoryOrder();
        listView = getListView();
        listView.setFastScrollEnabled(true);

        updateThemeColor();

        // Obtenemos el ID de la lista activa
        currentListId = settings.getListActive();

        // Obtenemos los accesos a la base de datos
        productRepository = ProductDbAdapter.getInstance(getActivity());
        // The repositories must exist before initLoader, because loadInBackground and the binder
        // use them.
        categoryRepository = new CategoriaDbAdapter(getActivity());
        unitRepository = new UnitDbAdapter(getActivity());

        // Seteamos el cursor para traer los datos de la lista
        adapter = createAdapter(null);
        // The adapter starts with no cursor; the first load fills it through onLoadFinished.
        setListAdapter(adapter);

        // Iniciamos el loader para cargar el cursor
        getLoaderManager().initLoader(0, null, this);

        // Registramos la lista para el menu contextual
        registerForContextMenu(listView);

        // Added only after the adapter and loader exist, since every text change restarts the
        // loader.
        addSearchTextWatcher();

        // Cargamos las animaciones
        loadAnimations();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlisted request codes, such as ADD_COMMENT_REQUEST, fall through with no action.
        switch (requestCode) {
            case ACTION_ADD_PRODUCT:
                if (resultCode == Activity.RESULT_OK) {
                    reloadList(false);
                }
                break;
            case ACTION_OPEN_PRICES_EDITOR:
                if (resultCode == Activity.RESULT_OK) {
                    applyPriceResult(data);
                }
                break;
            case ACTION_OPEN_QUANTITY_EDITOR:
                if (resultCode == Activity.RESULT_OK) {
                    applyUnitsResult(data);
                }
                break;
            case ACTION_EDIT_PRODUCT:
            case ACTION_EDIT_NOTE:
            case ACTION_EDIT_IMAGE:
                reloadList(true);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be both a Listener and a MainActivity; registering as back handler lets
        // MainActivity ask handlesBack before its own back handling. A failed cast is rethrown
        // with a message.
        try {
            historyListener = (Listener) activity;
            ((MainActivity) activity).registerBackHandler(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHistoricoFragmentChangeListener");
        }
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {

    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateListData(loader, (Cursor) data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment; a fragment the user cannot see
        // returns false so the visible one handles the item.
        if (!getUserVisibleHint()) {
            return false;
        }
        // Obtenemos la informacion del elemento pulsado
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        int option = item.getItemId();

        // Loaded before the dialog so that the title can show the name and the image can still be
        // deleted after the row is gone.
        final Product product = productRepository.getProductById(info.id);

        // Segun la opcion seleccionada hacemos una cosa u otra
        if (option == ResourceId.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle(getContext().getText(StringRes.delete) + ": "
                    + product.getName())
                    .setMessage(StringRes.delete_confirm)
                    .setPositiveButton(StringRes.accept,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The row is deleted first, then its stored image by name,
                                    // then the list reloads and the listener is notified.
                                    productRepository.deleteProduct(info.id);
                                    // 1.- Borramos la imagen
                                    ImageStorage.deleteImage(product.getImage());
                                    // 2.- Recargamos los datos
                                    reloadList(true);
                                }
                            })
                    .setNegativeButton(StringRes.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        } else if (option == ResourceId.action_edit) {
            openEditProduct(info.id);
            return true;
        } else if (option == ResourceId.action_edit_note) {
            // The note and image editors are opened, and the result of the superclass call is
            // returned.
            openEditNote(info.id);
        } else if (option == ResourceId.action_edit_image) {
            openEditImage(info.id);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Drops the adapter's cursor so it never uses one the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // Liberamos el cursor del adaptador
        adapter.swapCursor(null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and the sort menu would never be called.
        setHasOptionsMenu(true);
    }

    /**
     * Metodo para abrir la ventana del KeyPad de Precio, cuando el usuario pulsa sobre
     * el valor del precio
     */
    public void openPriceEditor(View v) {

        // The tag is the Long product id set by the binder. The current price goes to the keypad
        // as its starting value, and the result comes back to applyPriceResult.
        long id = (Long) v.getTag();
        Product product = productRepository.getProductById(id);

        // Abrimos el teclado para editar el precio
        Intent editPrice = new Intent(getActivity(),
                PriceKeyPadActivity.class);
        editPrice.putExtra("_id", id);
        editPrice.putExtra(PriceKeyPadActivity.EXTRA_PRICE,
                product.getPrice());
        startActivityForResult(editPrice, ACTION_OPEN_PRICES_EDITOR);

    }

    /**
     * Metodo para abrir la ventana del KeyPad de Unidades, cuando el usuario pulsa sobre
     * el valor del unidades
     */
    public void openQuantityEditor(View v) {

        // Uses the same keypad activity as the price editor; the request code decides whether
        // onActivityResult reads the price or the units extra.
        long id = (Long) v.getTag();
        Product product = productRepository.getProductById(id);

        // Abrimos el teclado para editar las unidades
        Intent editPrice = new Intent(getActivity(),
                PriceKeyPadActivity.class);
        editPrice.putExtra("_id", id);
        editPrice.putExtra(PriceKeyPadActivity.EXTRA_UNITS,
                product.getUnits());
        startActivityForResult(editPrice, ACTION_OPEN_QUANTITY_EDITOR);

    }

    /**
     * Reduce la cantidad del producto seleccionado
     */
    public void decrementQuantity(View v) {
        // 1 or fewer units deselects the product with toggleSelected(id, 0) and leaves units as
        // they are; otherwise one unit is removed, so 3 becomes 2 and 1 is deselected.
        long id = (Long) v.getTag();
        Product product = productRepository.getProductById(id);
        if (product.getUnits() <= 1) {
            productRepository.toggleSelected(id, 0);
        } else {
            product.setUnits(product.getUnits() - 1);
            productRepository.updateProduct(product);
        }
        reloadList(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceMenu.history_menu, menu);
        sortMenuItem = menu.findItem(ResourceId.action_sort);
        if (sortMenuItem != null && sortMenuItem.hasSubMenu()) {
            Menu dropMenu = sortMenuItem.getSubMenu();
            // Submenu items 0 to 2 match sortMode 0 to 2. Fast scroll stays on only for
            // alphabetical order, since HistoryAdapter indexes by letter.
            switch (sortMode) {
                case 0:
                    dropMenu.getItem(0).setChecked(true);
                    listView.setFastScrollEnabled(true);
                    break;
                case 1:
                    dropMenu.getItem(1).setChecked(true);
                    listView.setFastScrollEnabled(false);
                    break;
                case 2:
                    dropMenu.getItem(2).setChecked(true);
                    listView.setFastScrollEnabled(false);
                    break;
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings are loaded first because setupTip reads them before onActivityCreated runs.
        settings = AppPreferences.getInstance(getActivity());
        View root = inflater.inflate(Layouts.fragment_historico,
                container, false);

        searchBox = (EditText) root.findViewById(ResourceId.search_box);
        emptyState = root.findViewById(ResourceId.empty_state);
        progressBar = (ProgressBar) root.findViewById(ResourceId.progressBar2);
        root.findViewById(ResourceId.btn_add).setOnClickListener(this);
        root.findViewById(ResourceId.btd_backup).setOnClickListener(this);

        // Action for remove text
        root.findViewById(ResourceId.action_clear).setOnClickListener(this);

        ViewStub previewStub = (ViewStub) root.findViewById(ResourceId.stub_image_preview);
        previewStub.setOnClickListener(this);
        // The preview is inflated at once and hidden and shown later by visibility; taps on it
        // reach onClick, which hides it.
        previewView = previewStub.inflate();

        previewView.setOnClickListener(this);
        tooltipLayout = (ToolTipRelativeLayout) root.findViewById(ResourceId.tooltipRL);
        setupTip(root);

        return root;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                // The search text and sortMode are read when the load runs, so a restart always
                // uses their current values.
                String search = searchBox.getText().toString().trim();

                // Ejecutamos la consulta
                Cursor cursor = null;
                try {
                    cursor = productRepository.queryByName(currentListId, search, sortMode);
                    // search is already trimmed, so only searches of four or more characters that
                    // found nothing try similar names; "leche" qualifies, "pan" does not.
                    if (cursor.getCount() == 0 && search.trim().length() > 3) {
                        Log.d(TAG, "Using Levenshtein distance");
                        List matches = ProductDbAdapter.getInstance().findSimilarNames(currentListId, search, 2);
                        Log.d(TAG, "Words used to the search " + matches);
                        // When findSimilarNames gives a list, the empty cursor is closed before
                        // being replaced by a query over those names with the same sort; a null
                        // result keeps the empty cursor.
                        if (matches != null) {
                            cursor.close();
                            cursor = ProductDbAdapter.getInstance().queryFiltered(currentListId, matches, sortMode);
                        }
                    }
                } catch (Exception e) {
                    // Errors are only logged; the cursor returned is then whatever was assigned
                    // before the failure, possibly null.
                    Log.wtf(TAG, "Something happens while loading products", e);
                }
                return cursor;
            }
        };
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int option = item.getItemId();

        if (option == ResourceId.action_add_product) {
            openCreateProduct();
            return true;
        } else if (option == ResourceId.action_sort) {
            return true;
        } else if (option == ResourceId.sort_alphabetically) {
            Log.d(TAG, "Selected alphabetically");
            sortAlphabetically();
            item.setChecked(true);
            return true;
        } else if (option == ResourceId.sort_by_category) {
            Log.d(TAG, "Selected by category");
            sortByCategory();
            item.setChecked(true);
            return true;
        } else if (option == ResourceId.sort_by_favourite) {
            Log.d(TAG, "Selected by favourite");
            sortByFavourite();
            item.setChecked(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateListData(Loader loader, Cursor cursor) {
        // The empty state is shown only when there are no rows and no search text; an empty search
        // result leaves it as it was.
        if (cursor.getCount() > 0) {
            emptyState.setVisibility(View.GONE);

        } else {
            if (searchBox.getText().length() == 0) {
                emptyState.setVisibility(View.VISIBLE);
            }
        }

        // The previous cursor is returned by swapCursor, not closed here; the CursorLoader manages
        // the cursors it delivered.
        adapter.swapCursor(cursor);


    }

    @Override
    public void onPause() {
        dismissTooltips();
        super.onPause();
    }

    /**
     * Runs each time the menu is prepared, so the alpha still matches sortMode after the menu is
     * rebuilt.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The icon alpha marks the mode as in the sort methods: 255, 100 and 50.
        if (sortMode == 1) {
            sortMenuItem.getIcon().setAlpha(100);
        } else if (sortMode == 2) {
            sortMenuItem.getIcon().setAlpha(50);
        } else {
            sortMenuItem.getIcon().setAlpha(255);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pagers call this when the page becomes visible, possibly before onResume, so resumed
        // guards it. Each expansion of the rating tip raises the stored show counter by one, for
        // example from 1 to 2.
        if (isVisibleToUser && resumed) {
            if (tipView != null && !tipShown) {
                AnimationUtils2.expand(tipView, 500);
                tipShown = true;
                settings.setAskForVoteTimesShow(settings.getAskForVoteTimesShow() + 1);
            }
            scheduleSearchTooltip();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // Load prefs about font size
        nameTextSize = settings.getBodyTextSize();
        priceTextSize = settings.getSubtitleTextSize();
        threeDecimals = settings.getNumberOfDecimals() == 3;
        if (threeDecimals) {
            priceTextSize -= 1;
        }

        // Cleared before reloading, so one request produces exactly one reload.
        if (needsRefresh) {
            needsRefresh = false;
            reloadList(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Row taps are handled by the listeners set on each row's views in the binder, so this does
     * nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position,
                                long id) {

    }

    /**
     * Rereads the active list id, for example after switching lists, so the restarted loader
     * queries the new list.
     */
    public void refreshCurrentList() {
        currentListId = settings.getListActive();
        reloadList(false);
    }


    @Override
    public boolean handlesBack() {
        // Consumes back only while this page is visible and the search box holds text: it clears
        // the search and reloads. Returning false lets the activity handle back as usual.
        if (super.getUserVisibleHint()
                && !TextUtils.isEmpty(searchBox.getText())) {
            searchBox.setText("");
            reloadList(false);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Row views are told apart by id, and their product id comes from the tag the binder set;
        // header and tip buttons need no tag.
        final int id = view.getId();
        if (id == ResourceId.btn_add) {
            addTypedProduct();
        } else if (id == ResourceId.quitar) {
            decrementQuantity(view);
        } else if (id == ResourceId.precio) {
            openPriceEditor(view);
        } else if (id == ResourceId.btd_backup) {
            loadDefaultProducts(view);
        } else if (id == ResourceId.unidades) {
            openQuantityEditor(view);
        } else if (id == ResourceId.nombre) {
            Long tag = (Long) view.getTag();
            selectProduct(getListView(), tag);
        } else if (id == ResourceId.image_product) {
            showPreview(view);
        } else if (id == ResourceId.image_preview || id == ResourceId.stub_image_preview || id == ResourceId.toolTipContainer) {
            hidePreview(view);
        } else if (id == ResourceId.action_clear) {
            searchBox.setText("");
            reloadList(false);
        } else if (id == ResourceId.dismiss_tip_action) {
            AnimationUtils2.collapse(tipView, 500);
        } else if (id == ResourceId.comment_tip_action) {
            // The comment screen opens 500 ms later, after the 500 ms collapse animation has run.
            AnimationUtils2.collapse(tipView, 500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openComments();
                }
            }, 500);

        } else if (id == ResourceId.negative_tip_action) {
            AnimationUtils2.collapse(tipView, 500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A "no" answer is stored and the show counter is set to 3 before the feedback
                    // screen opens, also after the collapse.
                    settings.setAskForVoteResponsedWithNo(true);
                    settings.setAskForVoteTimesShow(3);
                    openFeedback();
                }
            }, 500);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Built from the activity's inflater with a fixed header title; items are handled in
        // onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Creamos el menu contextual
        menu.setHeaderTitle(StringRes.context_menu_title);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(ResourceMenu.history_context_menu, menu);
    }

    @Override
    public void onItemClick(AdapterView arg0, View v, int position,
                            long id) {
        // Forwards to onListItemClick, which does nothing, so row-level item clicks have no
        // effect.
        onListItemClick((ListView) arg0, v, position, id);
    }

    @Override
    public boolean onLongClick(View view) {
        // Only the name view opens the context menu. The request travels up to the ListView
        // registered in onActivityCreated, which supplies the AdapterContextMenuInfo used by
        // onContextItemSelected; returning true stops a click from also firing.
        if (view.getId() == ResourceId.nombre) {
            ((Activity) activityContext)
                    .openContextMenu(view);
            return true;
        }
        return false;
    }


    /**
     * Feeds fast scroll with 26 letter sections, using an AlphabetIndexer over cursor column 1
     * that follows every swapped cursor.
     */
    public class HistoryAdapter extends SimpleCursorAdapter implements SectionIndexer {
        private AlphabetIndexer indexer;

        public HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            indexer = new AlphabetIndexer(null, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        @Override
        public int getPositionForSection(int section) {
            // Before the first load the adapter has no cursor, so section queries return 0 or no
            // sections instead of reaching the indexer.
            if (getCursor() == null)
                return 0;
            return indexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            if (getCursor() == null)
                return 0;
            return indexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            if (getCursor() == null)
                return new Object[0];
            return indexer.getSections();
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // The indexer takes the new cursor before the swap, so sections match the new rows;
            // getPositionForSection(2) then gives the first row whose value starts with C or a
            // later letter.
            indexer.setCursor(c);
            return super.swapCursor(c);
        }
    }
}
