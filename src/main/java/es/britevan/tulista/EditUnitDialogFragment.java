package es.britevan.tulista;

import app.database.UnitDbAdapter;
import app.database.Unit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import app.shoppinglist.Animations;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;
import app.shoplist.text.ActivityUtils;

/**
 * The Class EditUnitDialogFragment. Used for edit name and abbreviation of units.
 */
public class EditUnitDialogFragment extends DialogFragment implements
		View.OnClickListener {
	
	/** The name edit text. */
	private EditText nameEditText;
	
	/** The abbreviation edit text. */
	private EditText abbreviationEditText;
	
	/** The activity callback listener. */
	private EditUnitListener listener;
	
	/** The database helper. */
	private UnitDbAdapter dbHelper = null;
	
	/** The shake animation. */
	private Animation shakeAnimation = null;
	
	/** The entity id. */
	private long entityId = -1;

	/**
	 * Hides the keyboard.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
	}
	
	/**
	 * Load a unit into EditTextFields.
	 *
	 * @param id the id of unit
	 * @return true, if successful
	 */
	private boolean loadUnit(long id) {
		// When no unit has this id, the method returns false and both fields keep their layout
		// contents.
		Unit unit = dbHelper.getUnitById(id);
		if (unit != null) {
			nameEditText.setText(unit.getName());
			abbreviationEditText.setText(unit.getAcronym());
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Interface of callback to activity for this fragment.
	 */
	public interface EditUnitListener {
		
		/**
		 * Called when a user cancels the dialog.
		 */
		public void onEditUnitCancel();

		/**
		 * Called when a user clicks the Save button.
		 *
		 * @param id the id
		 * @param name the name
		 * @param acronym the acronym
		 */
		public void onSave(long id, String name, String acronym);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.DialogFragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// A host that does not implement EditUnitListener fails here at attach time instead of at
		// the first click.
		super.onAttach(activity);
		Log.d("EditUnitFragment", "onAttach()...");

		// Verify that the host activity implements the callback interface
		try {
			// Keep the host as listener so we can send events to it
			listener = (EditUnitListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement " + EditUnitListener.class.getName());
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

		// The id is read first because loadUnit and the duplicate checks in onClick both compare
		// against it.
		this.entityId = getArguments().getLong("ARG_ENTITY_ID");

		View view = inflater.inflate(Layouts.editUnitDialog, container, false);
		Dialog dialog = getDialog();

		// requestFeature is accepted only before the dialog's content is set.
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
		// For example, an anchor at y 300 with a 75 px status bar gives 225, and params.y becomes
		// 223.
		int yPosition = location[1] - statusBarHeight;
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.TOP | Gravity.CENTER;
		params.y = yPosition - 2;// Margin correction

		nameEditText = (EditText) view.findViewById(ResourceId.unitNameEdit);
		abbreviationEditText = (EditText) view
				.findViewById(ResourceId.unitAcronymEdit);

		// Configure listeners for the 2 buttons
		view.findViewById(ResourceId.unitSaveButton).setOnClickListener(
				this);// Button Save
		view.findViewById(ResourceId.unitCancelButton).setOnClickListener(
				this);// Button Cancel

		// Prepare animation for invalid content on save button
		shakeAnimation = AnimationUtils.loadAnimation(getActivity(),
				Animations.shake);

		// This must exist before loadUnit runs below, and the edit texts must already be found.
		dbHelper = new UnitDbAdapter(getActivity());

		loadUnit(this.entityId);

		return view;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		Log.d("EditUnitFragment", "OnClick pressed " + v.getId());
		if (v.getId() == ResourceId.unitCancelButton) {// Button CANCEL
			Log.i("EditUnitFragment", "Cancel pressed... ");
			hideKeyboard();
			listener.onEditUnitCancel();// No value returned
			super.dismiss();
		} else if (v.getId() == ResourceId.unitSaveButton) {// Button SAVE
			Log.i("EditUnitFragment", "Accept pressed... ");
			// Both values are trimmed, so whitespace-only input counts as empty and " kg " is
			// saved as "kg".
			String name = nameEditText.getText().toString().trim();
			String acronym = abbreviationEditText.getText().toString().trim();
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(acronym)) {

				// Comprobamos si encuentra el mismo nombre para otra unidad
				Unit tempUnit = dbHelper.getUnitByName(name);
				// A match with this unit's own id is allowed, so saving an unchanged name works.
				// The name is checked before the acronym, so only the first conflict is reported.
				if ((tempUnit != null) && (tempUnit.getId() != this.entityId)) {// Another unit already uses this name

					nameEditText.startAnimation(shakeAnimation);
					ActivityUtils.showLongToast(
							StringRes.unitNameDuplicated,
							getContext());

				} else {
					// Comprobamos si el mismo acrónimo
					tempUnit = dbHelper.getUnitByAcronym(acronym);
					// As with the name, a unit may keep its own acronym.
					if ((tempUnit != null)
							&& (tempUnit.getId() != this.entityId)) {

						abbreviationEditText.startAnimation(shakeAnimation);
						ActivityUtils
								.showLongToast(
										StringRes.unitAcronymDuplicated,
										getContext());

					} else {
						// Return value to calling activity
						hideKeyboard();
						// The id is passed back so the host knows which unit to update.
						listener.onSave(this.entityId, name, acronym);
						super.dismiss();
					}
				}

			} else {// Invalid content of unit fields
				// Each empty field shakes on its own, so both shake when both are empty.
				if (TextUtils.isEmpty(name))
					nameEditText.startAnimation(shakeAnimation);
				if (TextUtils.isEmpty(acronym))
					abbreviationEditText.startAnimation(shakeAnimation);
			}

		}
	}
}
