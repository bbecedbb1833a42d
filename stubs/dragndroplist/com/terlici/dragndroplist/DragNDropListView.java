// Stand-in for DragNDropList's DragNDropListView (com.terlici.dragndroplist, terlici/DragNDropList, not
// served): a ListView whose rows are reordered by dragging their handle view. A touch that goes down
// on a visible handle picks the row; lifting the finger drops it at the row under the finger (no
// floating image while dragging).
package com.terlici.dragndroplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropAdapter adapter;
    private OnItemDragNDropListener listener;
    private boolean dragging;
    private int startPosition;
    private View dragView;
    private long dragId;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) event.getX(), (int) event.getY()))
            return true;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging)
            return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                drop((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    /** Starts a drag when (x, y) falls on the shown handle of a row. */
    private boolean startDrag(int x, int y) {
        dragging = false;
        if (adapter == null)
            return false;
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
            return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(adapter.getDragHandler());
        if (handle == null || !handle.isShown())
            return false;
        // Handle bounds in this list's coordinates
        int left = handle.getLeft();
        int top = handle.getTop();
        for (View v = handle; v.getParent() != this && v.getParent() instanceof View; ) {
            v = (View) v.getParent();
            left += v.getLeft();
            top += v.getTop();
        }
        if (x < left || x >= left + handle.getWidth() || y < top || y >= top + handle.getHeight())
            return false;

        dragging = true;
        startPosition = position;
        dragView = row;
        dragId = adapter.getItemId(position);
        if (listener != null)
            listener.onItemDrag(this, row, position, dragId);
        return true;
    }

    private void drop(int x, int y) {
        dragging = false;
        int end = pointToPosition(x, y);
        if (end == INVALID_POSITION)    // above the first row or below the last one
            end = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        adapter.move(startPosition, end);
        if (listener != null)
            listener.onItemDrop(this, dragView, startPosition, end, dragId);
    }
}
