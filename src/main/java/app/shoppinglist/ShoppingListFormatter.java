/*
 * Converts between stored shopping lists and a plain-text share format. shareList reads a list's
 * pending products and writes a header, a separator, one "| quantity [unit] ; name [; price]" row
 * per product, a separator, an optional total and a signature, then hands the text to a send
 * intent. parseList splits such text on separator lines, reads the rows between the first two
 * separators, and builds Product objects, matching unit acronyms against stored units and
 * inserting unknown ones. Shared prices are line totals, and parsing divides them back to per-unit
 * prices.
 */
package app.shoppinglist;

import app.database.ListDbAdapter;
import app.database.Product;
import app.database.ProductDbAdapter;
import app.database.Unit;
import app.database.UnitDbAdapter;

import app.shoppinglist.StringRes;

import app.shoplist.text.ActivityUtils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import es.britevan.tulista.MainApplication;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ShoppingListFormatter {
    private static final String TAG = "ShoppingListFormatter";
    private static String SEPARATOR_LINE = "|-----------------------";
    /**
     * Regex form of SEPARATOR_LINE that also absorbs whitespace before it, so the text splits into
     * header, item block and trailer.
     */
    private static String LINE_SPLIT = "\\s*\\|-----------------------";
    private static String ITEM_PREFIX = "| ";
    /**
     * Matches each row's ITEM_PREFIX together with the newline before it, so splitting the item
     * block yields one string per row.
     */
    private static String ITEM_DELIM = "\\s*\\| ";
    private static String FIELD_SEPARATOR = " ; ";
    private static String FIELD_DELIM = " ; ";

    /**
     * Text without any newline gets one inserted before every '|'. For example, "a|--- |b" becomes
     * "a\n |--- \n |b". Text that already has a newline is returned unchanged.
     */
    private String wrapLines(String list) {

        return list.contains("\n") ? list : list.replaceAll("\\|", "\n |");
    }

    private static ShoppingListFormatter instance;

    /**
     * Creates the shared instance on the first call; the class keeps no per-instance state.
     */
    public static ShoppingListFormatter getInstance() {
        if (instance == null)
            instance = new ShoppingListFormatter();
        return instance;
    }

    /**
     * Returns null for null or empty text, for fewer than three sections, or when an exception
     * escapes. Otherwise it returns the products that parsed, and rows that fail are logged and
     * skipped.
     */
    public List parseList(String list) {
        List<Unit> units;
        UnitDbAdapter udb = new UnitDbAdapter(MainApplication.getAppContext());
        units = udb.listUnits();
        NumberFormat currencyFormat = null;
        try {
            currencyFormat = NumberFormat.getCurrencyInstance();
            if (list == null)
                return null;
            if (list.isEmpty())
                return null;
            String[] shoplines = wrapLines(list).split(LINE_SPLIT);
            // shoplines[0] is the header, [1] the item rows, and later entries hold the total and
            // signature.
            if (shoplines.length < 3)
                return null;
            List<Product> products = new ArrayList<>();
            // The block begins with "\n| ", so the first split element is empty and is skipped
            // below.
            String[] productsFields = shoplines[1].split(ITEM_DELIM);
            for (String field : productsFields) {
                try {
                    if (field.trim().isEmpty())
                        continue;
                    Product p = new Product();
                    // Number (unit)
                    String[] unitFields = field.split(FIELD_DELIM);
                    // The quantity part is either "2.0" or "2.0 kg"; any other token count leaves
                    // the unit unset.
                    String[] nameFields = unitFields[0].split(" ");
                    p.setUnits(Float.parseFloat(nameFields[0]));
                    if (nameFields.length == 2) {
                        // The last unit with a matching acronym wins
                        for (Unit unit : units)
                            if (unit.getAcronym().equals(nameFields[1])) {
                                p.setUnitSymbol((int) unit.getId());
                            }
                        // A symbol of 0 means no stored acronym matched. The token is then passed
                        // as both arguments to insertUnit, and the returned id is cast to int.
                        if (p.getUnitSymbol() == 0) {
                            // Add new unit to database
                            p.setUnitSymbol((int) udb.insertUnit(nameFields[1], nameFields[1]));
                        }
                    }
                    // A row without " ; " throws here and is skipped by the per-row catch.
                    p.setName(unitFields[1]);
                    // Only rows with exactly three fields get a price; rows with more fields keep
                    // no price.
                    if (unitFields.length == 3) {
                        String price = unitFields[2];
                        try {
                            // Parses with the same default-locale currency format that shareList
                            // uses to write prices.
                            p.setPrice(currencyFormat.parse(price).floatValue());
                        } catch (ParseException ex) {
                            // Falls back to the first whitespace-separated token that parses as a
                            // float after commas become dots, so "3,50 EUR" gives 3.5. If no token
                            // parses, the price stays unset.
                            for (String possiblePrice : price.split("\\s+")) {
                                try {
                                    float thisPrice = Float.parseFloat(possiblePrice.replace(',', '.'));
                                    p.setPrice(thisPrice);
                                    break;
                                } catch (NumberFormatException ex2) {
                                }
                            }
                        }
                        // Turns a line total into a per-unit price, rounded half up to two
                        // decimals. For example, a total of 7.00 over 2.0 units gives 3.50. Zero
                        // units skip the division.
                        if (p.getUnits() != 0)
                            p.setPrice(new BigDecimal(p.getPrice())
                                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                                    .divide(new BigDecimal(p.getUnits()), 2, BigDecimal.ROUND_HALF_UP).floatValue());
                    }
                    products.add(p);
                } catch (Exception ex) {
                    Log.e(TAG, "Error processing line " + field, ex);
                }
            }
            return products;
        } catch (Exception e) {
            Log.e(TAG, "Invalid list or unexpected error parsing ", e);
        }
        return null;
    }

    /**
     * Builds the share text for listId and starts an ACTION_SEND activity directly, without a
     * chooser. An unknown list or no pending products only shows a toast.
     */
    public void shareList(long listId, Context context) {
        ListDbAdapter listDbAdapter = new ListDbAdapter(context);
        UnitDbAdapter udb = new UnitDbAdapter(context);
        String listName = listDbAdapter.getNameById(listId);
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

        if (listName == null) {
            ActivityUtils.showLongToast("Unexpected error. Reset app and try again.", context);
        } else {
            Cursor products = ProductDbAdapter.getInstance(context).queryPendingInList(listId);
            // moveToFirst also positions the cursor on the first row for the do-while below.
            if (products == null || !products.moveToFirst()) {
                ActivityUtils.showLongToast(StringRes.noPendingProducts, context);
            } else if (products.getCount() == 0) {
                ActivityUtils.showShortToast(StringRes.noPendingProducts, context);
            } else {
                StringBuilder body = new StringBuilder();

                float totalPrice = 0;

                String signature = context.getString(StringRes.shareSignature);

                body.append(context.getString(StringRes.shareHeader)).append(" ").append(listName).append("\n");
                body.append(SEPARATOR_LINE).append("\n");

                do {

                    body.append(ITEM_PREFIX);

                    // Columns are looked up by name, and getColumnIndexOrThrow throws if one is
                    // missing.
                    float units = products.getFloat(products.getColumnIndexOrThrow("unidades"));
                    // A quantity of 0 is written as 1 and also used as the price multiplier.
                    if (units == 0)
                        units = 1;

                    // Appended as a float, so 2 becomes "2.0", which parseList reads back with
                    // parseFloat.
                    body.append(units);

                    long unitSymbolId = products.getLong(products.getColumnIndexOrThrow("usymbol"));

                    // A unit id of 0 means no unit; an id with no stored unit also leaves the
                    // acronym out.
                    if (unitSymbolId != 0) {
                        Unit unit = udb.getUnitById(unitSymbolId);
                        if (unit != null) {
                            body.append(" ").append(unit.getAcronym());
                        }
                    }

                    body.append(FIELD_SEPARATOR).append(products.getString(products.getColumnIndexOrThrow("nombre")));

                    float price = products.getFloat(products.getColumnIndexOrThrow("precio"));
                    // Only positive prices become line totals. For example, 1.75 each over 2.0
                    // units writes the formatted 3.50, which parseList divides back.
                    if (price > 0) {
                        price *= units;
                        body.append(FIELD_SEPARATOR).append(currencyFormat.format(price));

                    }

                    // Zero or negative prices are added to the total without scaling.
                    totalPrice += price;

                    body.append("\n");
                } while (products.moveToNext());
                body.append(SEPARATOR_LINE).append("\n");
                // The total block and its closing separator appear only when the sum is positive.
                if (totalPrice > 0) {
                    body.append(ITEM_PREFIX).append("Total: ").append(currencyFormat.format(totalPrice)).append("\n");
                    body.append(SEPARATOR_LINE).append("\n");
                }
                // The signature lands after the last separator, in a section that parseList
                // ignores.
                body.append(ITEM_PREFIX).append(signature);

                Log.d(ShoppingListFormatter.TAG, "Sharing list Id: " + listId);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                Log.d(ShoppingListFormatter.TAG, "Text sended:\n " + body.toString());

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getText(StringRes.shareSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
                sendIntent.setType("text/plain");

                Log.d(TAG, "SDK Version " + Build.VERSION.SDK_INT);
                Log.d(TAG, "Start activity without chooser");
                context.startActivity(sendIntent);
            }

            // Closes the cursor on every path where one was returned, including the no-products
            // toast.
            if (products != null)
                products.close();
        }
    }


}
