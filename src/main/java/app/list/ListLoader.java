package app.list;

import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads the active list's products off the main thread and keeps the last result, so a restart can
 * show it at once while a fresh load runs.
 */
public class ListLoader extends AsyncTaskLoader {

    private List data;

    private ProductDbAdapter repository;
    private AppPreferences settings;

    public ListLoader(Context context) {
        super(context);
        this.repository = ProductDbAdapter.getInstance(context);
        this.settings = AppPreferences.getInstance(context);
    }

    /**
     * Routes a cancelled result through cancelDelivery so its list is released.
     */
    @Override public void onCanceled(Object data) {
        cancelDelivery((List) data);
    }

    /**
     * A result that arrives after reset is released and never stored. Otherwise it replaces the
     * cached list, goes to the client only while started, and the replaced list is released
     * afterwards.
     */
    public void deliverList(List data) {
        if(isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            releaseList(data);
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        List oldData = this.data;
        this.data = data;

        if(isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if(oldData != null && oldData != data)
            releaseList(oldData);
    }


    @Override
    public List loadInBackground() {

        // The active list id and main-list order are read again on every load, so a preference
        // change takes effect on the next load.
        long listId = settings.getListActive();

        int orderType = settings.getMainListOrder();

        return repository.getProducts(listId, orderType);
    }
    /**
     * Called for a cancelled load's result; the base class handles it first, then the list is
     * released.
     */
    public void cancelDelivery(List data) {
        super.onCanceled(data);

        // Since the load has been cancelled, release its data.
        releaseList(data);
    }

    protected void releaseList(List data) {
        // For a simple List, there is nothing to do. For something like a
        // Cursor, we would close it here.
    }

    @Override
    public void deliverResult(Object data) {
        deliverList((List) data);
    }

    @Override protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // Clearing the cache makes the next start deliver nothing until a new load finishes.
        data = null;
    }

     @Override protected void onStartLoading() {
        if (data != null) {
            // Deliver any previously loaded data immediately.
            deliverList(data);
        }

        // Always start a fresh load.
        forceLoad();
     }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
