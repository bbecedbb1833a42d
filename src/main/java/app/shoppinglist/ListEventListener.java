/*
 * Callback contract with two no-argument methods, one called when an item is added and one when an
 * item is removed.
 */
package app.shoppinglist;

public interface ListEventListener
{
	void onItemAdded();
	void onItemRemoved();
}
