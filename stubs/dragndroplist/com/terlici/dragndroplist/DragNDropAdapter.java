// Stand-in for DragNDropList's DragNDropAdapter (com.terlici.dragndroplist, terlici/DragNDropList, not
// served): a list adapter whose rows can be moved, with the id of the rows' drag handle view.
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter {
    /** Id of the view inside a row that starts a drag. */
    int getDragHandler();

    /** Moves the row at position from to position to. */
    void move(int from, int to);
}
