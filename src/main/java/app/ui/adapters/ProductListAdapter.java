/*
 * Binds Product objects to shopping-list rows with name, quantity, unit and total price, note
 * icon, photo and category colour stripe, plus, when totals and amounts are both on, a category
 * header with subtotal above the first pending product of each category run. updateProducts stores
 * the list, re-reads display preferences, reloads the list's categories and recomputes totals
 * before notifying the view. getView reuses a ProductViewHolder per row and calls bindCategory,
 * bindQuantity and bindPrice on that prepared state. One click listener serves the price area and
 * quantity box, tagged with the product id, and the photo, tagged with its image.
 */
package app.ui.adapters;

import app.database.Categoria;
import app.database.CategoriaDbAdapter;
import app.database.Product;
import app.database.Unit;
import app.database.UnitDbAdapter;
import app.prefs.AppPreferences;

import storage.ImageStorage;

import app.shoppinglist.Colors;
import app.shoppinglist.Drawables;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ProductCategoryMap;

public class ProductListAdapter extends BaseAdapter {
    private static boolean V_DEBUG = false;
    private float titleTextSize, priceTextSize, subTextSize;
    private CategoriaDbAdapter categoryRepo;
    /**
     * Maps a product id to its category only for products that start a run of pending items in one
     * category; it is null when totals or amounts are off, which makes bindCategory hide every
     * header.
     */
    private ProductCategoryMap categoryCache = null;
    private List products;
    private AppPreferences settings;
    private LayoutInflater inflater;
    private Map<Long, Categoria> categoriesById;
    private UnitDbAdapter unitRepo;
    private Context context;
    private boolean showTotals = false;
    /**
     * Pending subtotal per category id, computed as price times units; it also holds a key of -1
     * with 0, written before the first run starts.
     */
    private Map<Long, Double> totalsByCategory;
    private int rowColor, doneRowColor;
    private float rowHeight;
    private View.OnClickListener clickListener;
    private boolean showAmounts = true;
    private int highlightedId = -1;
    private long listId = -1;

    public ProductListAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;

        this.categoryRepo = new CategoriaDbAdapter(context);
        this.unitRepo = new UnitDbAdapter(context);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.settings = AppPreferences.getInstance(context);

        this.titleTextSize = this.settings.getBodyTextSize();
        this.priceTextSize = this.settings.getSubtitleTextSize();
        this.subTextSize = this.settings.getTitleTextSize();
        this.rowHeight = this.settings.getTextSizePixels();

        this.showAmounts = this.settings.isShowMainListHeads();

        // With three decimals configured, the price and secondary text sizes drop by one.
        if (this.settings.getNumberOfDecimals() == 3) {
            this.priceTextSize--;
            this.subTextSize--;
        }

        this.rowColor = ContextCompat.getColor(this.context, Colors.row_pending);
        this.doneRowColor = ContextCompat.getColor(this.context, Colors.row_bought);

        loadCategories();
        computeTotals();
    }

    /**
     * Walks the products in list order and groups consecutive pending products with the same
     * category id; bought products are skipped and do not break a run. When the category changes,
     * the finished run's total is stored, and the new run's first product becomes the header
     * holder in categoryCache. Example: pending A (cat 5, 2×3), B (cat 5, 1.5×2), C (cat 7, 4×1)
     * gives totals {-1:0, 5:9, 7:4} and headers on A and C. A category that reappears in a later
     * run has its total overwritten by that run.
     */
    private void computeTotals() {
        // Cargamos categorías y totales por categoría
        if (showTotals && showAmounts && products != null) {
            categoryCache = new ProductCategoryMap();
            totalsByCategory = new HashMap<>();
            highlightedId = -1;
            double categoryTotal = 0;
            long categoryId = -1;
            for (Product p : (List<Product>) products) {

                if (!p.isBought()) {
                    if (categoryId != p.getCategoryId()) {
                        totalsByCategory.put(categoryId, categoryTotal);
                        categoryTotal = p.getPrice() * p.getUnits();
                        categoryId = p.getCategoryId();

                        // Category ids of 0 or less get no cached header, so those products show
                        // none.
                        if (p.getCategoryId() > 0) {
                            Categoria cat = categoryRepo.getCategoria(p.getCategoryId());
                            categoryCache.put(p.getId(), cat);
                        }
                    } else {
                        categoryTotal += p.getPrice() * p.getUnits();
                    }
                }
            }

            // The loop stores a run only when the next run starts, so the last run is stored here.
            if (categoryId != -1) {
                totalsByCategory.put(categoryId, categoryTotal);
            }
        } else {
            categoryCache = null;
        }
    }

    /**
     * Looks up the unit by the product's unit symbol and returns its acronym, or an empty string
     * when no unit matches.
     */
    private String unitName(Product prod) {
        Unit unit = this.unitRepo.getUnitById(prod.getUnitSymbol());
        if (unit != null) {
            return unit.getAcronym();
        }
        return "";
    }

    /**
     * Uses the current listId, which is -1 when called from the constructor.
     */
    private void loadCategories() {
        // Cargamos categorías
        List cats = this.categoryRepo.getCategoriasForLista(this.listId);
        this.categoriesById = new HashMap<>();

        for (Categoria c : (List<Categoria>) cats) {
            this.categoriesById.put(c.getId(), c);
        }
    }

    /**
     * Shows the category header above a product that heads a pending run, or the highlight box for
     * the highlighted product, and returns true when either is shown. Both category views are
     * hidden first, so a recycled row never keeps another product's header.
     */
    private boolean bindCategory(ProductViewHolder vHolder, Product obj) {
        vHolder.categoryBox.setVisibility(View.GONE);
        vHolder.categoryTotal.setVisibility(View.GONE);

        if (categoryCache != null) {
            Categoria category = categoryCache.get(obj.getId());

            if (category != null) {
                // Si el artículo asociado a la categoría no está comprado
                if (!obj.isBought()) {
                    vHolder.categoryBox.setVisibility(View.VISIBLE);
                    vHolder.categoryName.setText(category.getNombre());

                    if (settings.isShowSubtotalMain()) {
                        vHolder.categoryTotal.setVisibility(View.VISIBLE);

                        // Cargamos el total de la categoría
                        Double total = totalsByCategory.get(category.getId());
                        if (total != null) {
                            // new BigDecimal(double) takes the exact binary value, and HALF_UP
                            // then rounds it to the configured decimals; a total of 9 with two
                            // decimals shows 9.00.
                            BigDecimal bTotal = new BigDecimal(total.doubleValue()).setScale(settings.getNumberOfDecimals(), RoundingMode.HALF_UP);

                            vHolder.categoryTotal.setText(bTotal.toPlainString());
                        } else {
                            vHolder.categoryTotal.setText("-");
                        }
                    }

                    GradientDrawable shape = (GradientDrawable) ContextCompat.getDrawable(context, Drawables.category_box_shape);
                    // Si existe color en la categoría la establecemos como fondo
                    if (category.getColor() != 0) {
                        // mutate gives this drawable its own state; drawables loaded from the same
                        // resource otherwise share it, and setColor would recolour every other
                        // header.
                        shape.mutate();
                        shape.setColor(category.getColor());

                        // Si el color es claro cambiamos al foreground a negro
                        if (ColorUtils.calculateLuminance(category.getColor()) > 0.18) {
                            vHolder.categoryName.setTextColor(android.graphics.Color.BLACK);
                            vHolder.categoryTotal.setTextColor(android.graphics.Color.BLACK);
                        } else {
                            vHolder.categoryName.setTextColor(android.graphics.Color.WHITE);
                            vHolder.categoryTotal.setTextColor(android.graphics.Color.WHITE);
                        }
                    } else {
                        // A category colour of 0 means none, which gives a white box with black
                        // text.
                        shape.mutate();
                        shape.setColor(android.graphics.Color.WHITE);
                        vHolder.categoryName.setTextColor(android.graphics.Color.BLACK);
                        vHolder.categoryTotal.setTextColor(android.graphics.Color.BLACK);
                    }

                    vHolder.categoryName.setGravity(Gravity.START);
                    vHolder.categoryBox.setBackground(shape);

                    return true;
                }
            } else {
                if (highlightedId == obj.getId()) {
                    vHolder.categoryBox.setVisibility(View.VISIBLE);

                    vHolder.categoryName.setTextColor(android.graphics.Color.WHITE);
                    vHolder.categoryName.setText(StringRes.highlighted_product);
                    vHolder.categoryName.setGravity(Gravity.CENTER_HORIZONTAL);

                    GradientDrawable shape = (GradientDrawable) ContextCompat.getDrawable(context, Drawables.category_box_shape);

                    if (shape != null) {
                        shape.mutate();
                        shape.setColor(ContextCompat.getColor(context, Colors.highlight_box));
                        vHolder.categoryBox.setBackground(shape);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fills the unit price and the total. The unit price is shown only when units is positive and
     * not 1. The total is price × units, with units of 0 counted as 1. Example: price 2, units 3,
     * unit acronym kg and two decimals give 2.00/kg and 6.00. A price of 0 leaves the unit price
     * empty and sets the total to two spaces. The method also tags the price area with the product
     * id for the shared click listener and sizes it from rowHeight.
     */
    private void bindPrice(ProductViewHolder vHolder, Product obj) {
        // Calcular precio unitario
        StringBuilder sb = new StringBuilder();

        if (obj.getUnits() > 0 && obj.getUnits() != 1) {
            sb.append("/").append(unitName(obj));

            vHolder.unitPriceText.setVisibility(View.VISIBLE);

            if (obj.getPrice() == 0) {
                vHolder.unitPriceText.setText("");
            } else {
                BigDecimal bPrice = new BigDecimal(obj.getPrice()).setScale(settings.getNumberOfDecimals(), RoundingMode.HALF_UP);

                vHolder.unitPriceText.setText(bPrice.toPlainString() + sb.toString());
            }
            vHolder.unitPriceText.setTextSize(this.subTextSize);

            // The buffer is cleared here, so the total below is shown without the unit suffix.
            sb.setLength(0);
        } else {
            vHolder.unitPriceText.setText("");
            vHolder.unitPriceText.setVisibility(View.GONE);
        }

        // Calcular precio total
        float price = obj.getPrice() * (obj.getUnits() != 0 ? obj.getUnits() : 1);

        if (price == 0) {
            vHolder.totalText.setText("  ");
        } else {
            BigDecimal bPrice = new BigDecimal(price).setScale(settings.getNumberOfDecimals(), RoundingMode.HALF_UP);

            vHolder.totalText.setText(bPrice.toPlainString() + sb.toString());
        }

        vHolder.totalText.setTextSize(this.priceTextSize);

        vHolder.clickRow.setTag(obj.getId());
        vHolder.clickRow.setOnClickListener(clickListener);

        vHolder.clickRow.setMinimumHeight((int) rowHeight);
        vHolder.clickRow.setMinimumWidth((int) (rowHeight * 1.25));
    }

    /**
     * Shows the quantity followed by the unit acronym, or by x when the unit symbol is 0.
     * Quantities of 0 and 1 both show as 1. Other quantities are formatted with three decimals in
     * the default locale, then trailing zeros are stripped, and the separator too when nothing is
     * left after it: 2.5 becomes 2.500 and then 2.5x, and 3 becomes 3.000 and then 3x.
     */
    private void bindQuantity(ProductViewHolder vHolder, Product obj) {
        float quantity = obj.getUnits();

        LinearLayout quantBoxLay = vHolder.multiplierBox;
        TextView quantBoxText = vHolder.multiplierText;

        // Quantity multiplier
        if (quantity == 1 || quantity == 0) {
            if (obj.getUnitSymbol() == 0) {
                quantBoxText.setText("1x");
            } else {
                quantBoxText.setText("1" + unitName(obj));
            }
        } else {
            // Quitar ceros decimales tras formatear
            String quantString = String.format("%.3f", quantity);
            String subQuant;

            // The decimal separator depends on the locale, so both the dot form and the comma form
            // are handled.
            if (quantString.contains(".")) {
                subQuant = quantString.replaceFirst("([\\.]*[0]+)$", "");
            } else {
                subQuant = quantString.replaceFirst("([,]*[0]+)$", "");
            }

            if (obj.getUnitSymbol() == 0) {
                subQuant += "x";
            } else {
                subQuant += unitName(obj);
            }

            quantBoxText.setText(subQuant);
        }
        quantBoxText.setTextSize(this.priceTextSize);

        quantBoxLay.setMinimumHeight((int) rowHeight);
        quantBoxLay.setMinimumWidth((int) (rowHeight * 1.10));
        quantBoxLay.setOnClickListener(this.clickListener);
        quantBoxLay.setTag(obj.getId());
    }

    /**
     * Adds or removes the strike-through paint flag and leaves the other flags alone; the XOR runs
     * only when the flag is set, so it can only clear it.
     */
    private void setStrikeThrough(TextView view, boolean strike) {
        if (strike) {
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            if ((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
                view.setPaintFlags(view.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Entry point for new data. A null list reports the data as invalidated rather than changed,
     * and getCount then returns 0.
     */
    public void updateProducts(List objs, long listId, boolean showTotals) {
        this.products = objs;
        this.listId = listId;
        this.showTotals = showTotals;

        // Re-read on each update, so preference changes made since construction apply from the
        // next refresh.
        this.titleTextSize = this.settings.getBodyTextSize();
        this.priceTextSize = this.settings.getSubtitleTextSize();
        this.subTextSize = this.settings.getTitleTextSize();
        this.rowHeight = this.settings.getTextSizePixels();

        this.showAmounts = this.settings.isShowMainListHeads();

        if (this.settings.getNumberOfDecimals() == 3) {
            this.priceTextSize--;
            this.subTextSize--;
        }

        // Order matters: categories are reloaded for the new listId and totals are recomputed for
        // the new products before the view is notified and getView runs.
        loadCategories();
        computeTotals();

        if (objs != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        if (products != null) {
            return products.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((Product) products.get(position)).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (V_DEBUG) Log.d("MainListAdapter", "getView() pos: " + position);
        // Recuperar del holder las referencias a los objetos gráficos.
        ProductViewHolder vHolder;

        if (view == null) {
            view = inflater.inflate(Layouts.product_row, parent, false);
            vHolder = new ProductViewHolder();

            // Get reference to views
            vHolder.root = (LinearLayout) view;
            vHolder.categoryBox = view.findViewById(ResourceId.category_box);
            vHolder.categoryName = (TextView) view.findViewById(ResourceId.category_header_name);
            // The category text sizes are set only when a row is inflated; recycled rows keep the
            // size they were created with, even after updateProducts changes subTextSize.
            vHolder.categoryName.setTextSize(subTextSize);
            vHolder.categoryTotal = (TextView) view.findViewById(ResourceId.category_total);
            vHolder.categoryTotal.setTextSize(subTextSize);

            vHolder.colorStripe = view.findViewById(ResourceId.color_stripe);

            vHolder.nameText = (TextView) view.findViewById(ResourceId.product_name_text);
            vHolder.multiplierText = (TextView) view.findViewById(ResourceId.product_multiplier);
            vHolder.unitPriceText = (TextView) view.findViewById(ResourceId.product_unit_price);
            vHolder.totalText = (TextView) view.findViewById(ResourceId.product_total);

            vHolder.stripeContainer = view.findViewById(ResourceId.stripe_container);
            vHolder.multiplierBox = (LinearLayout) view.findViewById(ResourceId.product_units);
            vHolder.clickRow = (LinearLayout) view.findViewById(ResourceId.product_price);

            vHolder.noteIcon = (ImageView) view.findViewById(ResourceId.product_note_icon);
            vHolder.photo = (ImageView) view.findViewById(ResourceId.product_image);

            // Store on tag
            view.setTag(vHolder);
        } else {
            vHolder = (ProductViewHolder) view.getTag();
        }

        Product obj = (Product) products.get(position);

        if (V_DEBUG) Log.d("MainListAdapter", "Procesing product " + obj.getName());

        // Clean background
        vHolder.stripeContainer.setBackground(null);

        // Establecemos color de fondo
        if (obj.getCategoryId() > 0) {
            Categoria category = categoriesById.get(obj.getCategoryId());
            if (category != null && category.getColor() != 0) {
                // Each holder gets one ColorDrawable, created the first time it is needed and
                // recoloured on later binds.
                if (vHolder.colorDrawable == null) {
                    vHolder.colorDrawable = new ColorDrawable();
                }

                vHolder.colorDrawable.setColor(category.getColor());

                vHolder.stripeContainer.setBackground(vHolder.colorDrawable);
                vHolder.stripeContainer.setMinimumHeight((int) (rowHeight * 1.10));
            }
        }

        // Processing category
        this.bindCategory(vHolder, obj);

        vHolder.nameText.setText(obj.getName());
        vHolder.nameText.setTextSize(this.titleTextSize);
        // Bought products are struck through; the flag is cleared for pending products because the
        // view may be recycled.
        setStrikeThrough(vHolder.nameText, obj.isBought());

        if (obj.getNotes() != null && !obj.getNotes().isEmpty()) {
            vHolder.noteIcon.setVisibility(View.VISIBLE);
        } else {
            vHolder.noteIcon.setVisibility(View.GONE);
        }

        this.bindQuantity(vHolder, obj);
        this.bindPrice(vHolder, obj);

        if (!obj.isBought()) {
            vHolder.colorStripe.setBackgroundColor(this.rowColor);
        } else {
            vHolder.colorStripe.setBackgroundColor(this.doneRowColor);
        }

        // Cleared before loading, so a recycled row never shows the previous product's photo; the
        // photo's tag carries the image value for the shared click listener.
        vHolder.photo.setImageURI(null);
        if (obj.getImage() != null) {
            vHolder.photo.setVisibility(View.VISIBLE);
            vHolder.photo.setImageURI(ImageStorage.getUri(obj.getImage()));

            vHolder.photo.setOnClickListener(this.clickListener);

            vHolder.photo.setTag(obj.getImage());

            // Set fixed size
            vHolder.photo.getLayoutParams().height = (int) rowHeight;
            vHolder.photo.getLayoutParams().width = (int) rowHeight;
        } else {
            vHolder.photo.setVisibility(View.GONE);
        }

        if (V_DEBUG) Log.d("MainListAdapter", "getView() Returning view at pos: " + position);

        return view;
    }

    /**
     * Caches a row's views on its tag; colorDrawable is the only member that getView creates
     * lazily.
     */
    private class ProductViewHolder {
        LinearLayout root;
        View stripeContainer;
        TextView categoryName;
        TextView categoryTotal;
        View categoryBox;
        View colorStripe;
        TextView nameText;
        TextView multiplierText;
        TextView unitPriceText;
        TextView totalText;
        LinearLayout clickRow;
        LinearLayout multiplierBox;
        ColorDrawable colorDrawable;
        ImageView noteIcon;
        ImageView photo;
    }
}
