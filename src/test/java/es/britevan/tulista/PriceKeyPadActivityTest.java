/*
 * Tests PriceKeyPadActivity in its two modes: price, opened by tapping a row's price, and
 * quantity, opened by tapping its units. EditorScreens supplies the main screen, the product ids
 * by name, the row views and the database. Keys are pressed by their labels, digits appear up to
 * the decimals each mode allows, and accepting returns the product id. Each test calls
 * s.finish(pad) before reading the database, so the stored value reflects the keypad's result.
 */
package es.britevan.tulista;

import static es.britevan.tulista.EditorScreens.button;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import app.prefs.AppPreferences;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class PriceKeyPadActivityTest extends AppTest {

    private static String display(Activity pad) {
        return ((TextView) pad.findViewById(R.id.txtPriceKeyPadDisplay)).getText().toString();
    }

    /**
     * "sep" stands for the decimal separator key, which is found by id because its label follows
     * the locale; every other key is found by its label.
     */
    private static void keys(Activity pad, String... keys) {
        for (String k : keys)
            (k.equals("sep") ? pad.findViewById(R.id.btnComa) : button(pad, k)).performClick();
    }

    private static Activity tapPrice(EditorScreens s, long id) {
        s.rowView(id, R.id.product_price).performClick();
        return s.open(PriceKeyPadActivity.class);
    }

    private static Activity tapQuantity(EditorScreens s, long id) {
        s.rowView(id, R.id.product_units).performClick();
        return s.open(PriceKeyPadActivity.class);
    }

    @Test
    public void priceModeClearTypeAndAccept() {
        EditorScreens s = new EditorScreens();
        long apples = s.id("Apples");
        Activity pad = tapPrice(s, apples);
        // The price keypad opens on the stored price of 1; Clear resets it to zero shown with the
        // two configured decimals.
        assertEquals("1", display(pad));
        keys(pad, "Clear");
        assertEquals("0.00", display(pad));
        // the third decimal is beyond the configured 2 and ignored
        keys(pad, "1", "sep", "2", "5", "9");
        assertEquals("1.25", display(pad));
        keys(pad, "Accept");

        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The result intent carries the product id under "_id", so the screen that receives it
        // knows which product to update.
        assertEquals(apples, shadowOf(pad).getResultIntent().getLongExtra("_id", -1));
        s.finish(pad);
        assertEquals(1.25f, s.db.getProductById(apples).getPrice(), 0);
    }

    @Test
    public void unitsModeThreeDecimalsAndEraseLast() {
        EditorScreens s = new EditorScreens();
        long apples = s.id("Apples");
        Activity pad = tapQuantity(s, apples);
        // The quantity keypad shows three decimals, so it opens with 1.5 kg as "1.500".
        assertEquals("1.500", display(pad));
        // the first key replaces the preloaded quantity
        keys(pad, "2", "sep", "1", "2", "3", "4");
        // Typing 2.1234 keeps three decimals, giving 2.123. Erase then drops the last digit,
        // giving 2.12, and the row shows it with its unit as "2.12kg".
        assertEquals("2.123", display(pad));
        keys(pad, "Erase");
        assertEquals("2.12", display(pad));
        keys(pad, "Accept");
        s.finish(pad);

        assertEquals(2.12f, s.db.getProductById(apples).getUnits(), 0);
        assertEquals("2.12kg", ((TextView) s.rowView(apples, R.id.product_multiplier)).getText().toString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void separatorFollowsLocale() {
        EditorScreens s = new EditorScreens();
        long milk = s.id("Milk");
        Activity pad = tapQuantity(s, milk);
        // Under the German locale the separator key reads ",", and starting with it gives "0,5",
        // which is stored as 0.5.
        assertEquals(",", ((TextView) pad.findViewById(R.id.btnComa)).getText().toString());
        keys(pad, "sep", "5");
        assertEquals("0,5", display(pad));
        keys(pad, "Accept");
        s.finish(pad);

        assertEquals(0.5f, s.db.getProductById(milk).getUnits(), 0);
    }

    @Test
    public void priceWithNoDecimalsIgnoresSeparator() {
        EditorScreens s = new EditorScreens();
        AppPreferences.getInstance(s.main).setNumberOfDecimals(0);
        Activity pad = tapPrice(s, s.id("Milk"));
        keys(pad, "Clear");
        // With zero decimals, Clear shows "0", the separator press does nothing and "7" replaces
        // the zero.
        assertEquals("0", display(pad));
        keys(pad, "sep", "7");
        assertEquals("7", display(pad));
    }

    @Test
    public void cancelKeepsPrice() {
        EditorScreens s = new EditorScreens();
        long bread = s.id("Bread");
        Activity pad = tapPrice(s, bread);
        // Cancel finishes the keypad with RESULT_CANCELED, so the 9 typed before it is discarded
        // and Bread keeps its price of 1.2.
        keys(pad, "9", "Cancel");

        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        s.finish(pad);
        assertEquals(1.2f, s.db.getProductById(bread).getPrice(), 0);
    }
}
