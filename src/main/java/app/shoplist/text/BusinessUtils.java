/*
 * Money helpers that sum price times units over a product list and format single prices, both
 * rounding half up to the number of decimals set in the app preferences.
 */
package app.shoplist.text;

import app.database.Product;

import android.util.Log;

import es.britevan.tulista.MainApplication;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

public abstract class BusinessUtils {

    private static final String TAG = "BusinessUtils";

    public static BigDecimal calculateTotal(List<Product> productList, boolean includeNotBought) {
        Log.d(TAG, "calculateTotal()...");
        BigDecimal total = new BigDecimal(0, MathContext.DECIMAL32);
        float units;
        if(productList != null) {
            for (Product p : productList) {
                // Products priced at 0 or less are skipped, and unless includeNotBought is set
                // only bought ones count; units of 0 or less are treated as 1.
                if((includeNotBought || p.isBought()) && p.getPrice() > 0) {
                    units = 1;
                    if (p.getUnits() > 0)
                        units = p.getUnits();
                    // Each line is rounded before it is added: with 2 decimals, a price of 0.333
                    // times 3 units adds 1.00 to the total.
                    total = total.add(new BigDecimal(p.getPrice()*units).setScale(MainApplication.getPreferences().getNumberOfDecimals(), BigDecimal.ROUND_HALF_UP));
                }
            }
        }
        final BigDecimal finalTotal = total.setScale(MainApplication.getPreferences().getNumberOfDecimals(), BigDecimal.ROUND_HALF_UP);
        Log.d(TAG, "calculateTotal() end. Total " + finalTotal.toPlainString());
        return finalTotal;
    }

    public static String formatPrice(float price) {
        return new BigDecimal(price).setScale(MainApplication.getPreferences().getNumberOfDecimals(), RoundingMode.HALF_UP).toPlainString();
    }
}
