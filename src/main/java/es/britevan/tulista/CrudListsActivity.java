/*
 * Shows the shopping lists stored in the database in a drag-and-drop list, where the user can add,
 * rename, duplicate, delete, share, reorder or pick the active list. Rows are loaded off the main
 * thread: restartLoader leads to onCreateLoader running listDb.queryAll(true), and onLoadFinished
 * hands the cursor to setListsCursor, which swaps it into the adapter whose view binder builds
 * each row. editingListId and pendingDeleteId carry the target list from a button to the later
 * dialog callback and survive rotation through the saved instance state. needsRefresh decides
 * whether closing returns RESULT_OK, and orderChanged is set by drops and cleared by
 * saveListOrder. When started with PARAM_ONLY_SELECT_FLAG the editing controls are hidden and only
 * picking a row remains.
 */
package es.britevan.tulista;

import es.britevan.tulista.R;
import app.database.CategoriaDbAdapter;
import app.database.DatabaseHelper;
import app.database.ListDbAdapter;
import app.database.ProductDbAdapter;
import app.dialog.ProgressDialogHelper;
import app.prefs.AppPreferences;
import app.shoplist.text.ActivityUtils;
import app.shoppinglist.ShoppingListFormatter;
import storage.ImageStorage;
import util.FileUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.terlici.dragndroplist.DragNDropCursorAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, loader, dialog, drag-and-drop and tooltip listener, so the callbacks
 * below all share the fields declared here.
 */
public class CrudListsActivity extends AppCompatActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		ConfirmDialogFragment.ConfirmationListener, EditListDialogFragment.EditListListener,
		DragNDropListView.OnItemDragNDropListener, ToolTipView.OnToolTipViewClickedListener {
	private final String TAG = "CrudListsActivity";

	private ListDbAdapter listDb = null;
	private ProductDbAdapter productDb = null;
	private CategoriaDbAdapter categoriaDb = null;
	private AppPreferences appPrefs = null;
	/**
	 * Filled by initHighlightColor before any row is bound, and used only to color the name of the
	 * active list.
	 */
	private int highlightColor = 0;
	/**
	 * Id of the active list read from preferences; the binder compares each row's _id against it,
	 * and it becomes 0 when the active list is deleted.
	 */
	private long currentListId = 0;
	private EditText newListField = null;
	private DragNDropCursorAdapter listAdapter;
	/**
	 * -1 means no rename is pending; onAccept ignores names while it is negative.
	 */
	private long editingListId = -1;
	private String pendingName = null;
	/**
	 * When true, closeScreen finishes with RESULT_OK instead of the default back handling, so the
	 * caller knows lists changed.
	 */
	private boolean needsRefresh = false;
	private Animation shakeAnimation = null;
	private boolean onlySelect = false;
	/**
	 * Starts at 0, is set by confirmDelete and goes back to -1 after the dialog is confirmed or
	 * cancelled; onConfirm deletes only when it is not -1.
	 */
	private long pendingDeleteId = 0;
	private ToolTipRelativeLayout tooltipLayout = null;
	private ToolTipView toolTip = null;
	private DragNDropListView listView = null;
	/**
	 * Set by a drop and cleared only by saveListOrder; while true, back asks whether to save the
	 * order.
	 */
	private boolean orderChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		// A rename or delete dialog reopened after a rotation still acts on the list it was opened
		// for.
		if(savedInstanceState != null)
		{
			editingListId = savedInstanceState.getLong("editingListId");
			pendingDeleteId = savedInstanceState.getLong("pendingDeleteId");
		}

		this.appPrefs = AppPreferences.getInstance(this);
		initHighlightColor();
		setContentView(R.layout.activity);

		currentListId = this.appPrefs.getListActive();
		DragNDropListView lv = (DragNDropListView) findViewById(android.R.id.list);
		this.listView = lv;

		// Every later step calls methods on listView, so a layout without a list under
		// android.R.id.list is rejected at once.
		if(lv==null) throw new RuntimeException(
				"Your content must have a ListView whose id attribute is " +
						"'R.id.list'");

		registerForContextMenu(lv);
		listDb = new ListDbAdapter(CrudListsActivity.this);
		productDb = ProductDbAdapter.getInstance(CrudListsActivity.this);
		categoriaDb = new CategoriaDbAdapter(CrudListsActivity.this);

		newListField = (EditText) findViewById(R.id.newListField);
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		Intent intent = getIntent();
		if(intent != null)
		{
			// In select-only mode the add bar and bottom bar are hidden here, and the row buttons
			// and drag handle are hidden by the view binder.
			this.onlySelect = intent.getBooleanExtra("PARAM_ONLY_SELECT_FLAG", false);

			if(this.onlySelect)
			{
				View addListBar = this.findViewById(R.id.addBar);
				addListBar.setVisibility(View.GONE);
				View bottomBar = this.findViewById(R.id.bottomBar);
				bottomBar.setVisibility(View.GONE);
				TextView tv = (TextView)this.findViewById(R.id.titleView);
				tv.setText("Select list where import");
			}
		}
		// The adapter starts without a cursor; rows appear once onResume restarts the loader and
		// onLoadFinished delivers one.
		listAdapter = createAdapter(null);
		listView.setDragNDropAdapter(listAdapter);
		listView.setOnItemDragNDropListener(this);
		listView.setOnItemClickListener(this);

		this.tooltipLayout = (ToolTipRelativeLayout) this.findViewById(R.id.tooltipLayout);
		showTooltipOnce();
	}

	/**
	 * Maps the "nombre" column onto listName and uses dnd_handle as the drag handle; the binder
	 * takes over the listName view and leaves every other view to the default binding.
	 */
	private DragNDropCursorAdapter createAdapter(Cursor cursor)
	{
		String[] fromColumns = {"nombre"};
		int[] toViews = {R.id.listName};

		DragNDropCursorAdapter listAdapter = new DragNDropCursorAdapter(CrudListsActivity.this, R.layout.list_item, cursor, fromColumns,
				toViews, R.id.dnd_handle);

		SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder()
		{

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{

				if(view.getId() == R.id.listName)
				{
					// The loaded cursor must expose both "nombre" and "_id", or
					// getColumnIndexOrThrow throws while binding.
					String nombreLista = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
					int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

					TextView cv = (TextView) view;

					if(id == currentListId)
					{
						cv.setTextColor(highlightColor);
					}
					else
					{
						cv.setTextColor(Color.LTGRAY);
					}
					Log.i(TAG, "Id lista " + id);
					int productTotal = productDb.countSelectedInList(id);
					// The first figure comes from countSelectedByBought(id, true) and the second
					// from countSelectedInList, so a list "Casa" with 2 and 5 shows "Casa -
					// (2/5)".
					cv.setText(nombreLista + " - (" + productDb.countSelectedByBought(id, true) + "/" + productTotal + ")");

					// Getting the sibling elements from the row container
					ViewGroup vg = (ViewGroup) view.getParent();

					View editButton = vg.findViewById(R.id.editButton);
					View duplicateButton = vg.findViewById(R.id.duplicateButton);
					View moreButton = vg.findViewById(R.id.moreButton);
					View dndHandle = vg.findViewById(R.id.dnd_handle);

					if(!onlySelect)
					{
						// The tags hold the list id as an Integer because onClick casts getTag()
						// back to Integer.
						editButton.setTag(id);
						duplicateButton.setTag(id);
						moreButton.setTag(id);
						editButton.setOnClickListener(CrudListsActivity.this);
						duplicateButton.setOnClickListener(CrudListsActivity.this);
						moreButton.setOnClickListener(CrudListsActivity.this);
					}
					else
					{
						dndHandle.setVisibility(View.GONE);
						editButton.setVisibility(View.GONE);
						duplicateButton.setVisibility(View.GONE);
						moreButton.setVisibility(View.GONE);
					}
					// Returning true tells SimpleCursorAdapter this view is fully bound; false at
					// the end lets it bind other views itself.
					return true;
				}

				return false;
			}
		};
		listAdapter.setViewBinder(viewBinder);

		return listAdapter;
	}

	/**
	 * An empty name only shakes the field, a name already in use shows a toast, and otherwise the
	 * list is inserted, made active and the rows reloaded.
	 */
	public void addListClick(View v)
	{
		String newListName = newListField.getText().toString();
		if(!"".equals(newListName))
		{
			// The cursor from the name lookup is closed after both branches.
			Cursor itemCursor = listDb.queryByName(newListName);
			if(itemCursor.moveToFirst())
			{
				Log.d(TAG, "Exist a previous list whith the same name " + newListName);
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.listExists), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else
			{
				long id = listDb.insertList(newListName);
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(newListField.getWindowToken(), 0);
				this.newListField.setText("");
				// Making the new list active before the reload lets the binder highlight it
				// straight away.
				this.appPrefs.setListActive(id);
				this.currentListId = id;
				restartLoader();
				needsRefresh = true;
			}

			itemCursor.close();
		}
		else
		{
			newListField.startAnimation(shakeAnimation);
		}
	}

	public void cancelClick(View v)
	{
		super.onBackPressed();
	}

	/**
	 * swapCursor, unlike changeCursor, leaves the previous cursor open; the CursorLoader owns and
	 * closes the cursors it delivers.
	 */
	public void setListsCursor(Loader<Cursor> loader, Cursor cursor)
	{
		if(cursor != null && !cursor.isClosed())
		{

			listAdapter.swapCursor(cursor);

		}
		else
		{
			Log.w(TAG, "Cursor invalid after finish ShoppingList load.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "requestCode " + requestCode + " resultCode " + resultCode);

		// Any OK result from a screen started here means data may have changed, so this screen
		// will report a refresh when it closes.
		if(resultCode == RESULT_OK)
		{
			needsRefresh = true;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Without a drag since the last save, back closes at once; otherwise a dialog offers to
		// discard or save the new order first.
		if(!this.orderChanged)
		{
			closeScreen();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.unsavedChangesTitle);
			builder.setNegativeButton(R.string.discardLabel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					closeScreen();
				}
			});
			builder.setPositiveButton(R.string.saveLabel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The order is written before closing so the result the caller sees already
					// reflects it.
					saveListOrder();
					closeScreen();
				}
			});
			builder.show();
		}
	}

	public void closeScreen()
	{
		// Without changes, default back handling runs; with changes, RESULT_OK is set before
		// finishing.
		if(!needsRefresh)
		{
			super.onBackPressed();
		}
		else
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.d("activity", "Context Item selected" );
		// info.id is the row id the adapter reports, which is the list's _id column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch(item.getItemId())
		{
			case R.id.deleteItem:
				confirmDelete(info.id);
				return true;
			case R.id.shareItem:
				shareList(info.id);
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.contextMenuTitle);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
	}

	private void shareList(long id)
	{
		ActivityUtils.logEvent(this, ActivityUtils.AnalyticsEvent.LIST_SHARED);
		ShoppingListFormatter shpFormatter = ShoppingListFormatter.getInstance();
		shpFormatter.shareList(id, this);
	}

	private void confirmDelete(long id)
	{
		// A list id of 0 is refused with a toast instead of opening the confirmation.
		if(id != 0)
		{
			// Remember the list and ask for confirmation before deleting it
			pendingDeleteId = id;
			ConfirmDialogFragment cdf = new ConfirmDialogFragment();
			FragmentManager fm = this.getSupportFragmentManager();
			// The answer arrives later through onConfirm or onConfirmCancelled, which both read
			// and reset pendingDeleteId.
			cdf.show(fm, "confirmation-dialog");
		}
		else
		{
			ActivityUtils.showShortToast(R.string.cannotDelete, this);
		}
	}

	@Override
	public void onConfirm()
	{
		Log.d(TAG, "Borrando... "+this.pendingDeleteId);
		if(this.pendingDeleteId != -1)
		{
			// Images go first because deleteProductImages reads the image names from the products
			// that deleteByList removes next.
			deleteProductImages(this.pendingDeleteId);
			productDb.deleteByList(this.pendingDeleteId);
			listDb.deleteList(this.pendingDeleteId);
			categoriaDb.deleteCategoriasOfLista(this.pendingDeleteId);

			// Deleting the active list leaves no active list, stored as 0 in both preferences and
			// the field.
			if(this.pendingDeleteId==this.currentListId)
			{
				appPrefs.setListActive(0);
				currentListId = 0;
			}
			needsRefresh = true;
			restartLoader();
		}
		// Resetting to -1 makes a repeated confirmation do nothing.
		this.pendingDeleteId = -1;
	}

	/**
	 * Any exception while removing files is logged and swallowed so the database deletes in
	 * onConfirm still run; the cursor is closed in finally.
	 */
	private void deleteProductImages(long listId)
	{
		Cursor pc = null;

		try
		{
			pc = this.productDb.queryAllInList(listId);

			if(pc != null && pc.moveToFirst())
			{
				do
				{
					String imageName = pc.getString(pc.getColumnIndexOrThrow("image"));
					ImageStorage.deleteImage(imageName);
				} while(pc.moveToNext());
			}
		}
		catch(Exception ex)
		{
			Log.w(TAG, "Unexpected error removing images of products.");
		}
		finally
		{
			if(pc != null)
				pc.close();
		}
	}

	@Override
	public void onEditListCancel()
	{
		this.editingListId = -1;
	}

	@Override
	public void onAccept(String newName)
	{
		// A rename that arrives without a target set by openEditDialog is ignored.
		if(editingListId >= 0)
		{
			listDb.updateName(editingListId, newName);
			restartLoader();
			// The main screen is asked to reload its content and drawer so the new name appears
			// there too.
			MainActivity.requestContentRefresh();
			MainActivity.requestDrawerRefresh();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("editingListId", editingListId);
		outState.putLong("pendingDeleteId", pendingDeleteId);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume picks up changes made by other screens while this one was
		// hidden.
		restartLoader();
	}

	@Override
	public void onPause()
	{
		// The tooltip is removed before pausing so it is not left attached when the screen comes
		// back.
		hideToolTip();
		super.onPause();
	}

	/**
	 * Works in both modes: the tapped list becomes active and its id is returned under
	 * LIST_SELECTED.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.i(TAG, "Lista elegida " + id);
		this.appPrefs.setListActive(id);
		Intent result = new Intent();
		result.putExtra("LIST_SELECTED", id);
		setResult(RESULT_OK, result);
		finish();
	}

	private void openEditDialog(Integer id)
	{
		// Stored before the dialog opens so onAccept knows which list to rename; the dialog also
		// gets the id through ARG_ID.
		this.editingListId = id;
		EditListDialogFragment dialog = new EditListDialogFragment();
		Bundle args = new Bundle();
		args.putLong("ARG_ID", id);
		dialog.setArguments(args);
		FragmentManager fm = this.getSupportFragmentManager();
		dialog.show(fm, "Edit-List");
	}

	@Override
	public void onClick(View v)
	{
		// The tag read in each branch is the list id set by the view binder.
		if(v.getId() == R.id.editButton)
		{
			openEditDialog((Integer) v.getTag());
		}
		else if(v.getId() == R.id.duplicateButton)
		{
			duplicateListWithProgress((Integer) v.getTag());
			// The flag is raised immediately, although the copy itself only starts after the delay
			// in duplicateListWithProgress.
			needsRefresh=true;
		}
		else if(v.getId() == R.id.moreButton)
		{
			openContextMenu(v);
		}
	}

	/**
	 * Runs on the background thread of duplicateListWithProgress and copies the list's row,
	 * products, product images and categories into a new list.
	 */
	private void duplicateList(long listId)
	{
		Cursor listCursor = listDb.queryById(listId);
		if(listCursor != null)
		{
			if(listCursor.moveToFirst())
			{
				String name = listCursor.getString(listCursor.getColumnIndexOrThrow("nombre"));
				Log.d(TAG, "Duplicating list " + listId + " " + name);
				//find a new name not existing for the list
				int cont = 1;
				// Tries suffixes from 1 up, so duplicating "Casa" while "Casa1" exists creates
				// "Casa2"; the copy never reuses the original name.
				while(listDb.existsByName(name + cont) == true)
					cont++;
				long newListId = listDb.insertList(name + cont);

				Cursor productCursor = productDb.queryAllInList(listId);
				if(productCursor != null)
				{
					if(productCursor.moveToFirst())
					{
						do
						{
							String productName = productCursor.getString(productCursor.getColumnIndexOrThrow("nombre"));
							float precio = productCursor.getFloat(productCursor.getColumnIndexOrThrow("precio"));
							// Flags are stored as integers, so each is true only when it equals
							// DatabaseHelper.trueValue.
							boolean selected = DatabaseHelper.trueValue == productCursor.getInt(productCursor.getColumnIndexOrThrow("selected"));
							boolean comprado = DatabaseHelper.trueValue == productCursor.getInt(productCursor.getColumnIndexOrThrow("comprado"));
							int categoria = productCursor.getInt(productCursor.getColumnIndexOrThrow("categoria"));
							int usymbol = productCursor.getInt(productCursor.getColumnIndexOrThrow("usymbol"));
							boolean isFavorite = DatabaseHelper.trueValue == productCursor.getInt(productCursor.getColumnIndexOrThrow("favorite"));
							float unidades = productCursor.getFloat(productCursor.getColumnIndexOrThrow("unidades"));
							// Each product is copied into newListId with its name, price,
							// category, unit, state and favorite flag; the image is handled
							// separately by attachImage.
							long id = productDb.insertProduct(productName, selected, comprado, unidades, precio, categoria, newListId, usymbol, isFavorite);

							String imageName = productCursor.getString(productCursor.getColumnIndexOrThrow("image"));
							// The copy gets its own copy of the image file, so deleting either list
							// leaves the other one's picture.
							attachImage(imageName, id);
						} while(productCursor.moveToNext());
					}
				}
				if(productCursor != null)
					productCursor.close();

				//Copy Categories
				categoriaDb.copyCategorias(listId, newListId);
			}
		}

		if(listCursor != null) listCursor.close();
	}

	/**
	 * Copies an existing image file to a new name in the images directory and points the product
	 * at the copy; on an IOException only a warning is logged and updateImage is skipped.
	 */
	private void attachImage(String imageName, long id)
	{
		if(ImageStorage.findImage(imageName) != null)
		{
			File oldFile = ImageStorage.getImageFile(imageName);
			if(oldFile != null)
			{
				try
				{
					// createTempFile adds a unique part between the timestamp prefix and ".jpg",
					// so two copies made in the same millisecond still get distinct names.
					File newFile = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", ImageStorage.getImagesDir());
					FileUtils.copy(oldFile, newFile);
					productDb.updateImage(id, newFile.getName());
				}
				catch(IOException e)
				{
					Log.w(TAG, "The image of product " + id + " was not copied.", e);
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		setListsCursor(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		listAdapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The id and args are ignored; this screen uses only loader 0, whose background load is
		// listDb.queryAll(true).
		return new CursorLoader(CrudListsActivity.this)
		{
			@Override
			public Cursor loadInBackground()
			{
				return listDb.queryAll(true);
			}
		};
	}

	private void restartLoader()
	{
		// Restarting drops the current query and runs a new one, whose cursor reaches
		// onLoadFinished.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	private ListView getListView()
	{
		return listView;
	}

	@Override
	public void onItemDrag(DragNDropListView parent, View view, int position, long id)
	{
	}

	/**
	 * A drop only raises orderChanged; nothing is written until saveListOrder reads the adapter's
	 * order.
	 */
	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id)
	{
		Log.d(TAG, "Item Droped " + id + " from " + startPosition + " to " + endPosition);
		orderChanged = true;
	}

	private void hideToolTip()
	{
		if(this.toolTip != null)
			this.toolTip.remove();
	}

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView)
	{
		hideToolTip();
	}

	@Override
	public void onSupportContentChanged() {
		super.onSupportContentChanged();
		Log.d(TAG,"onSupportContentChanged ...");
	}

	private void initHighlightColor()
	{
		this.highlightColor = getResources().getColor(R.color.colorHighlight);
	}

	@Override
	public void onConfirmCancelled() {
		this.pendingDeleteId = -1;
	}

	private void showToolTip()
	{
		if(toolTip == null)
		{
			// The tooltip anchors on the duplicate button of the first row on screen; with no row
			// laid out yet, nothing is shown.
			View rowLayout = getListView().getChildAt(0);
			if(rowLayout != null)
			{
			View duplicateButton = rowLayout.findViewById(R.id.duplicateButton);
			if(duplicateButton != null)
			{
				ToolTip toolTipBuilder = new ToolTip()
						.withText(R.string.toolTipText)
						.withColor(getResources().getColor(R.color.colorToolTip))
						.withTextColor(Color.BLACK)
						.withAnimationType(ToolTip.AnimationType.FROM_TOP);

				toolTip = tooltipLayout.showToolTipForView(toolTipBuilder, duplicateButton);
				toolTip.setOnToolTipViewClickedListener(this);
			}
			}
		}
	}

	private void showTooltipOnce()
	{
		// When the preference is still false, the tooltip is scheduled 700 ms later so the rows
		// have time to load, and the preference is set at once so it is scheduled only this time.
		if(!this.appPrefs.isShowTooltipsList())
		{
			Handler h = new Handler();
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showToolTip();
				}
			}, 700);

			this.appPrefs.setShowTooltipsList(true);
		}
	}

	/**
	 * Shows a progress dialog, waits 500 ms, then runs duplicateList in an AsyncTask;
	 * onPostExecute runs on the main thread, where it dismisses the dialog and reloads the rows.
	 */
	private void duplicateListWithProgress(final long listId)
	{
		String title = null;
		String message = null;
		final ProgressDialogHelper progressDialog = ProgressDialogHelper.show(CrudListsActivity.this, title, message);

		final AsyncTask task = new AsyncTask()
		{
			@Override
			protected Object doInBackground(Object[] objects)
			{
				duplicateList(listId);
				return null;
			}
			@Override
			protected void onPostExecute(Object o) {
				super.onPostExecute(o);
				progressDialog.dismiss();
				restartLoader();
			}
		};

		final Handler h = new Handler();
		h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The Handler was created on the main thread, so the task is started from there as
				// AsyncTask requires.
				task.execute();
			}
		}, 500);

	}

	private void saveListOrder()
	{
		ActivityUtils.showShortToast(R.string.orderSaved, this);
		// Stores each adapter position as that list's order, so three rows shown as B, A, C get
		// orders 0, 1 and 2 in that sequence.
		for(int i=0;i< this.listAdapter.getCount(); i++)
		{
			long listId = this.listAdapter.getItemId(i);
			listDb.updateOrder(listId, i);
		}
		this.orderChanged = false;
	}
}
