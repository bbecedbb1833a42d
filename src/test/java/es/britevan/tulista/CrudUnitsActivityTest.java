/*
 * Drives the units screen through its add row, its edit dialog and its delete with confirmation,
 * over the default data, and checks the toast each refused input raises and the rows the list
 * shows afterwards. Every test opens a fresh screen through openUnits, so row positions refer to
 * the seeded units in the list's order. After each tap that writes to the database the tests call
 * settle, so the reloaded list is in place before any row is read.
 */
package es.britevan.tulista;

import static es.britevan.tulista.CrudScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import app.database.UnitDbAdapter;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CrudUnitsActivityTest extends AppTest {
    /**
     * The Robolectric application, used as the Context for the screen's Intent and for the direct
     * UnitDbAdapter checks.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The Intent MainActivity.startUnitsCrud sends, over the default data. */
    private CrudUnitsActivity openUnits() {
        // Seeding has to come before start, because start waits for the first load; rows written
        // after it would not appear until the list reloads.
        seed();
        Intent intent = new Intent(app, CrudUnitsActivity.class).putExtra("INTENT_MODE", 1);
        return start(CrudUnitsActivity.class, intent);
    }

    /**
     * Reads the unit_name text of row i, which the assertions expect in the form "Name (acronym)".
     */
    private static String rowText(Activity a, int i) {
        return text(a, i, R.id.unit_name);
    }

    /**
     * Fills both inputs and presses the add button, found by its label; settle lets the insert and
     * the reload finish before the caller reads toasts or rows.
     */
    private static void add(Activity a, String name, String acronym) {
        ((TextView) a.findViewById(R.id.unit_name_input)).setText(name);
        ((TextView) a.findViewById(R.id.unit_acronym_input)).setText(acronym);
        button(a, R.string.lbl2_add).performClick();
        settle();
    }

    @Test
    public void addsAUnitAndRefusesEmptyDuplicateAndLongInput() {
        CrudUnitsActivity a = openUnits();
        // Four refused inputs: a blank acronym, a name that differs from the seeded "Kilograms"
        // only in case, the existing acronym kg, and the four-character acronym "ounc", one over
        // the limit of three.
        add(a, "Ounces", " ");
        assertEquals("Name and acronym are required", ShadowToast.getTextOfLatestToast());
        add(a, "kilograms", "x");
        assertEquals("A unit with this name already exists", ShadowToast.getTextOfLatestToast());
        add(a, "Ounces", "kg");
        assertEquals("A unit with this acronym already exists", ShadowToast.getTextOfLatestToast());
        add(a, "Ounces", "ounc");
        assertEquals("The acronym can have at most 3 characters", ShadowToast.getTextOfLatestToast());
        // Still five rows, so none of the four refused adds was inserted.
        assertEquals(5, count(a));
        // The padded name is stored trimmed as "Ounces", the row lands at position 3, and the name
        // input is emptied after a successful add.
        add(a, " Ounces ", "oz");
        assertEquals("Ounces (oz)", rowText(a, 3));
        assertEquals("", ((TextView) a.findViewById(R.id.unit_name_input)).getText().toString());
    }

    @Test
    public void editsInTheDialogWithTheDuplicateChecks() {
        CrudUnitsActivity a = openUnits();
        // Row 1 holds Kilograms (kg); its edit button opens a dialog prefilled with those values.
        row(a, 1).findViewById(R.id.unit_edit).performClick();
        settle();
        Dialog d = latestDialog();
        TextView name = d.findViewById(R.id.unitNameEdit);
        TextView acronym = d.findViewById(R.id.unitAcronymEdit);
        assertEquals("Kilograms", name.getText().toString());
        assertEquals("kg", acronym.getText().toString());
        // An empty name gives no toast: the save only starts an animation on the name field and
        // the dialog stays open.
        name.setText("");
        d.findViewById(R.id.unitSaveButton).performClick();
        assertNotNull(name.getAnimation());
        name.setText("Grams");
        d.findViewById(R.id.unitSaveButton).performClick();
        assertEquals("A unit with this name already exists", ShadowToast.getTextOfLatestToast());
        // "Kilos" clashes with no seeded name, so this save reaches the acronym check alone and is
        // refused for g.
        name.setText("Kilos");
        acronym.setText("g");
        d.findViewById(R.id.unitSaveButton).performClick();
        assertEquals("A unit with this acronym already exists", ShadowToast.getTextOfLatestToast());
        // Putting back the unit's own acronym kg passes, so a unit's current values do not count
        // as duplicates of itself; the dialog closes and row 1 shows the new name.
        acronym.setText("kg");
        d.findViewById(R.id.unitSaveButton).performClick();
        settle();
        assertFalse(d.isShowing());
        assertEquals("Kilos (kg)", rowText(a, 1));
    }

    @Test
    public void refusesTheDefaultUnitAndDeletesUnitOneAfterConfirming() {
        CrudUnitsActivity a = openUnits();
        // Row 4 holds the default unit, whose delete button only raises the refusal toast.
        row(a, 4).findViewById(R.id.unit_delete).performClick();
        settle();
        assertEquals("The default unit can not be deleted", ShadowToast.getTextOfLatestToast());
        // Deleting the unit in row 1 needs the confirm dialog's positive button; afterwards id 1
        // is gone from the table, Grams and Liters move up to rows 0 and 1, and unit 0 is still
        // there.
        row(a, 1).findViewById(R.id.unit_delete).performClick();
        settle();
        confirm();
        assertNull(new UnitDbAdapter(app).getUnitById(1));
        assertEquals("Grams (g)", rowText(a, 0));
        assertEquals("Liters (l)", rowText(a, 1));
        assertNotNull(new UnitDbAdapter(app).getUnitById(0));
    }

    @Test
    public void cancelClosesTheScreen() {
        CrudUnitsActivity a = openUnits();
        // Cancel finishes the screen with RESULT_CANCELED as its result code.
        button(a, R.string.cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
