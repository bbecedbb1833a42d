/*
 * Holds mutable static defaults for two reminder intervals in days and the name of a pictures
 * folder.
 */
package app.shoppinglist;

import java.io.Serializable;

public abstract class SharedDefaults implements Serializable {

	public static int daysToSecondReminder = 3 ;
	public static int firstReminderDays = 7 ;
	public static String picturesFolder = "Pictures";


}
