package es.britevan.tulista;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * This is a delete confirmation. The host activity must implement ConfirmationListener and gets
 * one callback per button press. Back or outside dismissal calls neither method.
 */
public class ConfirmDialogFragment extends DialogFragment {
	public interface ConfirmationListener {
		public void onConfirm();
		public void onConfirmCancelled();
	}

	private ConfirmationListener listener;
	
	  @Override
	  public void onAttach(Activity activity) {
		  super.onAttach(activity);
		    // Check that the container activity implements the callback interface
		    try {
		    	// A host that fails the cast throws at attach time, rather than later when a
		    	// button is pressed.
		    	listener = (ConfirmationListener) activity;
		    } catch (ClassCastException e) {
		      // The hosting activity does not implement the listener interface
		      throw new ClassCastException(activity.toString()
		          + " must implement OnConfirmationListener");
		    }
	  }
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.confirmDelete)
	           .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   listener.onConfirm();
	               }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // User cancelled the dialog
	            	   listener.onConfirmCancelled();
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
}
