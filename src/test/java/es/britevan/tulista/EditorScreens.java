package es.britevan.tulista;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import app.database.ProductDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** Opens the editor screens the way the main screen does and hands their results back. */
class EditorScreens {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    final ProductDbAdapter db = ProductDbAdapter.getInstance(main);
    IntentForResult started;

    EditorScreens() {
        ShadowLooper.idleMainLooper();
    }

    long id(String name) {
        return db.findIdByName(0, name);
    }

    <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getName());
    }

    /** Long-press on the main list's row of the product, then the context menu item. */
    <T extends Activity> T longPress(int menuId, final long rowId, Class<T> screen) {
        fragment(MainListFragment.class).onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        });
        return open(screen);
    }

    /** Starts the Intent the main screen sent last. */
    <T extends Activity> T open(Class<T> screen) {
        started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Hands the finished screen's result back to the main screen. */
    void finish(Activity screen) {
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The button showing this text (the screens wire most buttons through android:onClick). */
    static View button(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
        throw new AssertionError(text);
    }

    /** The view with this id in the main list's row of the product. */
    View rowView(long rowId, int viewId) {
        ListView list = fragment(MainListFragment.class).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View price = list.getChildAt(i).findViewById(R.id.product_price);
            if (price != null && Long.valueOf(rowId).equals(price.getTag()))
                return list.getChildAt(i).findViewById(viewId);
        }
        return null;
    }
}
