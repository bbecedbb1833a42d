/*
 * Single no-argument callback, invoked to signal that some work has finished.
 */
package app.shoppinglist;

public interface Listener
{
	public abstract void onFinished();
}
