package es.britevan.tulista;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.database.ListDbAdapter;
import app.shoppinglist.Animations;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;
import app.shoplist.text.ActivityUtils;

/**
 * The Class EditListDialogFragment. Used for edit name of list.
 */
public class EditListDialogFragment extends DialogFragment implements
		View.OnClickListener {
	
	/** The name edit text. */
	private EditText nameEditText;
	
	/** The activity callback listener. */
	private EditListListener listener;
	
	/** The database helper. */
	private ListDbAdapter dbHelper = null;
	
	/** The shake animation. */
	private Animation shakeAnimation = null;
	
	/** The original name of list. */
	private String originalName = null;
	
	/** The current edited list id. */
	private long itemId = -1;
	
	/**
	 * Hides the keyboard.
	 */
	private void hideKeyboard() {
		// The keyboard is closed through the name field's window token, so nameEditText must
		// already be set from the inflated view.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
	}
	
	/**
	 * Restore this fragment state.
	 *
	 * @param savedInstanceState the saved instance state
	 */
	private void restoreState(Bundle savedInstanceState) {
		// The saved name takes priority, so a recreated dialog keeps the text being typed instead
		// of reloading it from the database.
		String typedName = (savedInstanceState == null) ? null
				: (String) savedInstanceState.getSerializable("nombre");
		if (typedName != null)
			Log.d("EditListDialogFragment", "Name serialized: " + typedName);

		// Recover from parent origin
		long listID = getArguments().getLong("ARG_ID");
		itemId = listID;

		// The original name is read from the database also after a restore, so onClick skips the
		// duplicate check only for the list's own name, not for the text saved at that moment.
		if (originalName == null) {
			Cursor dbCursor = dbHelper.queryById(listID);
			if (dbCursor != null) {
				// An empty cursor leaves originalName null, and setText(null) then shows an empty
				// field.
				if (dbCursor.moveToFirst())
					originalName = dbCursor.getString(dbCursor
							.getColumnIndexOrThrow("nombre"));
				// The cursor is closed whether or not a row was found.
				dbCursor.close();
			}
		}

		nameEditText.setText(typedName != null ? typedName : originalName);
	}
	
	/**
	 * Interface of callback to activity for this fragment.
	 */
	public interface EditListListener {
		
		/**
		 * Called when a user cancels the dialog.
		 */
		public void onEditListCancel();

		/**
		 * Called when a user clicks the Save button.
		 *
		 * @param name the edited name of the list
		 */
		public void onAccept(String name);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.DialogFragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// A host that does not implement EditListListener fails here at attach time instead of at
		// the first button click.
		super.onAttach(activity);
		Log.d("EditListDialogFragment", "onAttach()...");

		// Verify that the host activity implements the callback interface
		try {
			// Keep the host as listener so we can send events to it
			listener = (EditListListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement " + EditListListener.class.getName());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.DialogFragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.editListDialog, container, false);
		Dialog dialog = getDialog();

		// requestFeature is accepted only before the dialog's content is set, which is why it runs
		// here during view creation.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// Transparent background
		dialog.setCanceledOnTouchOutside(false);// Don't close when touching outside dialog
		// Getting anchor location
		View anchor = getActivity().findViewById(
				ResourceId.dialogAnchor);
		int[] location = { 0, 0 };
		anchor.getLocationInWindow(location);
		// Align the dialog with the anchor, excluding the status bar
		int statusBarHeight = ActivityUtils.getStatusBarHeight(getActivity());
		// Window coordinates include the status bar. For example, an anchor at y 300 with a 75 px
		// status bar gives 225, and params.y becomes 223.
		int yPosition = location[1] - statusBarHeight;
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.TOP | Gravity.CENTER;
		params.y = yPosition - 2;// Margin correction

		nameEditText = (EditText) view.findViewById(ResourceId.listNameEdit);

		// Configure listeners for the 2 buttons
		view.findViewById(ResourceId.listSaveButton).setOnClickListener(
				this);// Button Save
		view.findViewById(ResourceId.listCancelButton)
				.setOnClickListener(this);// Button Cancel

		// Prepare animation for invalid content on save button
		shakeAnimation = AnimationUtils.loadAnimation(getActivity(),
				Animations.shake);

		// This must be created before restoreState, which queries it when no saved name exists.
		dbHelper = new ListDbAdapter(getActivity());

		// Restore state by bundle or database
		restoreState(savedInstanceState);

		return view;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key "nombre" must match the key read in restoreState.
		super.onSaveInstanceState(outState);

		// Actualizo e introduzco en el outstate
		outState.putString("nombre", nameEditText.getText().toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceId.listSaveButton) {// Button SAVE
			String name = nameEditText.getText().toString();
			// The name is checked exactly as typed, so any non-empty text passes. Empty text
			// shakes the field and the dialog stays open.
			if (!TextUtils.isEmpty(name)) {
				hideKeyboard();

				boolean duplicated = false;
				// An unchanged name is not looked up, so a list is never reported as a duplicate
				// of itself.
				if (!name.equals(originalName)) {
					Cursor dbCursor = dbHelper.queryByName(name);// Name of list shouldn't be duplicated
					// A null cursor counts as no duplicate.
					duplicated = (dbCursor != null && dbCursor.getCount() > 0);
					if (dbCursor != null)
						dbCursor.close();
				}
				// On a duplicate the dialog stays open so the name can be corrected.
				if (!duplicated) {
					listener.onAccept(name);// Return new name to calling activity
					super.dismiss();
				} else
					ActivityUtils
							.showShortToast(
									StringRes.listNameDuplicated,
									getActivity());
			} else
				nameEditText.startAnimation(shakeAnimation);// Invalid content of list name
		} else if (v.getId() == ResourceId.listCancelButton) {// Button CANCEL
			hideKeyboard();
			listener.onEditListCancel();// No value returned
			super.dismiss();
		}
	}
}
