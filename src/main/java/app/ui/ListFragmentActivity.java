package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

/**
 * A FragmentActivity that works like ListActivity: its layout holds a ListView with the id
 * android:id/list, and a click on a row calls onListItemClick.
 */
public class ListFragmentActivity extends FragmentActivity {

    private ListView listView;

    public ListView getListView() {
        if (listView == null) {
            listView = findViewById(android.R.id.list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
