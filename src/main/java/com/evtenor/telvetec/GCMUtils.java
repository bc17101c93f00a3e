package com.evtenor.telvetec;

import android.content.Context;
import android.content.Intent;

/**
 * Holds the GCM constants and the helper that relays messages inside the app.
 */
public final class GCMUtils {
	/**
	 * Tag for field uses in log messages.
	 */
	public static final String TAG = "TELVETEC";

	/**
	 * The SENDER ID, Google API project number.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // Google API Project Number

	/**
	 * Intent used to display a message in the screen.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.evtenor.telvetec.DISPLAY_MESSAGE";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */

	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		// Limiting the broadcast to this package keeps other apps from receiving it.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
