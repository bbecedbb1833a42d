/*
 * Feeds a navigation drawer from a list of DrawerItem objects, drawing LIST entries as rows with a
 * title, an active or inactive icon and a bought/total count, and every other type as a section
 * header. getView inflates each row once and keeps its views in a DrawerViewHolder on the view's
 * tag, so every visible property is reset on each bind for recycled rows. Counts come from
 * ProductDbAdapter queries made on every bind. The active list id is read from AppPreferences when
 * row 0 is bound.
 */
package app.ui.adapters;

import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;

import app.shoppinglist.Drawables;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DrawerListAdapter extends BaseAdapter {
    private static boolean DEBUG = false;
    private ProductDbAdapter productRepo;
    private LayoutInflater inflater;
    /**
     * Every element is cast to DrawerItem in getItemId and getView, so any other element type
     * fails when that row is bound.
     */
    private List items;
    private long selectedId;
    private Context context;

    public DrawerListAdapter(Context context, List items) {
        this.productRepo = ProductDbAdapter.getInstance(context);
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return DrawerItem.idOf((DrawerItem) items.get(position));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (DEBUG) Log.d("MainDrawerListAdapter", "getView pos: " + position);
        DrawerViewHolder vHolder;

        // The active list is read only when row 0 is bound, not once per row; rows bound in a pass
        // without row 0 compare against the value stored the last time row 0 was drawn.
        if (position == 0) {
            this.selectedId = AppPreferences.getInstance(context).getListActive();
        }

        if (view == null) {
            view = inflater.inflate(Layouts.drawer_list_item, parent, false);
            vHolder = new DrawerViewHolder();

            // Get reference to views
            vHolder.headerText = (TextView) view.findViewById(ResourceId.drawer_header);
            vHolder.titleText = (TextView) view.findViewById(ResourceId.drawer_title);
            vHolder.countText = (TextView) view.findViewById(ResourceId.drawer_count);
            // Saved at inflate time because fully bought lists lose the count background, and a
            // recycled view needs the original drawable to put it back.
            vHolder.countBackground = vHolder.countText.getBackground();

            // Store on tag
            view.setTag(vHolder);
        } else {
            vHolder = (DrawerViewHolder) view.getTag();
        }

        DrawerItem curObj = (DrawerItem) items.get(position);

        if (DrawerItemType.LIST.equals(curObj.getType())) {
            String title = DrawerItem.titleOf(curObj);

            // Two database queries per bind: the selected products in the list, and how many of
            // those are bought; 3 bought out of 5 shows "3/5".
            int total = productRepo.countSelectedInList(DrawerItem.idOf(curObj));
            int bought = productRepo.countSelectedByBought(DrawerItem.idOf(curObj), true);

            holder_LIST:
            {
                // Populate data
                vHolder.titleText.setText(title);
                vHolder.titleText.setVisibility(View.VISIBLE);

                String counting = bought + "/" + total;

                // Marcamos la lista activa
                if (selectedId == DrawerItem.idOf(curObj)) {
                    vHolder.titleText.setCompoundDrawablesWithIntrinsicBounds(Drawables.ic_list_active, 0,0,0);
                } else {
                    vHolder.titleText.setCompoundDrawablesWithIntrinsicBounds(Drawables.ic_list_inactive, 0,0,0);
                }

                vHolder.countText.setText(counting);
                vHolder.countText.setVisibility(View.VISIBLE);

                // When every product is bought, including an empty list where both counts are 0,
                // the count badge loses its background.
                if (bought == total) {
                    vHolder.countText.setBackground(null);
                } else {
                    vHolder.countText.setBackground(vHolder.countBackground);
                }

                vHolder.headerText.setVisibility(View.GONE);
            }
        } else {
            // Every non-LIST type, such as TITLE or PREFERENCES, renders as a header: only
            // headerText is shown, and the title and count views are hidden so a recycled list row
            // leaves nothing behind.
            vHolder.headerText.setText(DrawerItem.titleOf(curObj));

            vHolder.headerText.setVisibility(View.VISIBLE);
            vHolder.countText.setVisibility(View.GONE);
            vHolder.titleText.setVisibility(View.GONE);

            // An icon id of 0 or less means no icon; clearing it explicitly stops a recycled
            // header from keeping another row's drawable.
            if (curObj.getIcon() > 0) {
                vHolder.headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, curObj.getIcon(), 0);
            } else {
                vHolder.headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        return view;
    }

    private class DrawerViewHolder {
        TextView headerText;
        TextView titleText;
        TextView countText;
        Drawable countBackground;
    }

    public enum DrawerItemType {
        TITLE, LIST, PREFERENCES, CRUD_LISTS, CRUD_CATEGORIES, CRUD_UNITS, FEEDBACK, ABOUT, GUIDE;
    }

    /**
     * Data holder for one drawer row; idOf and titleOf give package access to id and title, and
     * title has no public getter.
     */
    public static class DrawerItem {
        private long id;
        private String title;
        private DrawerItemType type;
        private int icon;

        static long idOf(DrawerItem obj) {
            return obj.id;
        }

        static String titleOf(DrawerItem obj) {
            return obj.title;
        }

        public int getIcon() {
            return icon;
        }

        public long getId() {
            return id;
        }

        public DrawerItemType getType() {
            return type;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(DrawerItemType type) {
            this.type = type;
        }
    }
}
