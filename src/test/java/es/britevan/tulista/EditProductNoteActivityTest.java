/*
 * Robolectric tests of the product note screen, driven through EditorScreens. A context-menu
 * choice on the main list makes the main screen send an Intent, and the note screen is built from
 * it. A button click sets the screen's result, and EditorScreens.finish hands that result back so
 * the database and the row's note icon can be checked. The last test builds the screen directly
 * for an id that no product has.
 */
package es.britevan.tulista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EditProductNoteActivityTest extends AppTest {

    @Test
    public void savesNoteAndRowShowsNoteIcon() {
        EditorScreens s = new EditorScreens();
        long bread = s.id("Bread");
        // Bread starts without a note, so its icon is hidden; the VISIBLE check at the end then
        // shows a real change.
        assertEquals(View.GONE, s.rowView(bread, R.id.product_note_icon).getVisibility());
        Activity note = s.longPress(R.id.NOTE, bread, EditProductNoteActivity.class);
        // Only the end of the title is compared, because the text before the product name comes
        // from a resource.
        assertTrue(((TextView) note.findViewById(R.id.note_title)).getText().toString().endsWith(" Bread"));
        assertEquals("", ((EditText) note.findViewById(R.id.note_text)).getText().toString());

        ((EditText) note.findViewById(R.id.note_text)).setText("Whole grain");
        note.findViewById(R.id.note_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        // Without handing the result back, the main screen would not rebind the row and the icon
        // would stay hidden.
        s.finish(note);

        assertEquals("Whole grain", s.db.getProductById(bread).getNotes());
        // Saving a note also leaves the product selected.
        assertTrue(s.db.getProductById(bread).isSelected());
        assertEquals(View.VISIBLE, s.rowView(bread, R.id.product_note_icon).getVisibility());
    }

    @Test
    public void cancelKeepsOldNote() {
        EditorScreens s = new EditorScreens();
        long milk = s.id("Milk");
        Activity note = s.longPress(R.id.NOTE, milk, EditProductNoteActivity.class);
        ((EditText) note.findViewById(R.id.note_text)).setText("Skimmed");
        note.findViewById(R.id.note_cancel).performClick();

        assertTrue(note.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());
        // Milk starts with a null note, so a null here shows that cancel wrote nothing.
        assertNull(s.db.getProductById(milk).getNotes());
    }

    @Test
    public void saveForAMissingProductClosesWithoutSaving() {
        // 999 serves as an id that no seeded product has, so save finishes the screen with
        // RESULT_CANCELED.
        Intent i = new Intent(new EditorScreens().main, EditProductNoteActivity.class).putExtra("_id", 999L);
        Activity note = Robolectric.buildActivity(EditProductNoteActivity.class, i).setup().get();
        note.findViewById(R.id.note_save).performClick();
        assertTrue(note.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());
    }
}
