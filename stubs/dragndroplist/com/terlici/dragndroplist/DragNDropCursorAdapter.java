// Stand-in for DragNDropList's DragNDropCursorAdapter (com.terlici.dragndroplist, terlici/DragNDropList,
// not served), on androidx's SimpleCursorAdapter: keeps the rows in the dragged order, so getItemId,
// getItem and getView follow it; a new cursor restores the cursor's order.
package com.terlici.dragndroplist;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

public class DragNDropCursorAdapter extends SimpleCursorAdapter implements DragNDropAdapter {
    private final int handler;
    /** Cursor position shown at each list position. */
    private final List<Integer> order = new ArrayList<>();

    public DragNDropCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int handler) {
        super(context, layout, cursor, from, to, 0);
        this.handler = handler;
        resetOrder(cursor);
    }

    private void resetOrder(Cursor cursor) {
        order.clear();
        int count = cursor == null ? 0 : cursor.getCount();
        for (int i = 0; i < count; i++)
            order.add(i);
    }

    private int cursorPosition(int position) {
        return position < order.size() ? order.get(position) : position;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        resetOrder(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(cursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(cursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(cursorPosition(position), convertView, parent);
    }

    @Override
    public int getDragHandler() {
        return handler;
    }

    @Override
    public void move(int from, int to) {
        order.add(to, order.remove(from));
        notifyDataSetChanged();
    }
}
