/*
 * Holds the animation resource ids as static int fields, copied from R when the class is
 * initialized.
 */
package app.shoppinglist;

import es.britevan.tulista.R;

/**
 * Animation resource ids.
 */
public abstract class Animations {

	public static int fade = R.anim.fade;
	public static int shake = R.anim.shake;
	public static int validation_error = R.anim.validation_error;
	public static int validation_success = R.anim.validation_success;
}
