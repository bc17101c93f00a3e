/*
 * Handles GCM callbacks through GCMBaseIntentService, registered with the sender id from GCMUtils.
 * Each callback broadcasts a short text inside the app through GCMUtils.displayMessage. A received
 * message and a deleted-messages notice also post a system notification whose tap opens
 * TabBarActivity. For a received message, the payload's ids and type are copied into a
 * Notification model that rides on that tap intent.
 */
package com.evtenor.telvetec;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvetec.model.Notification;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Date;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The base class uses this sender id to register the device.
		super(GCMUtils.SENDER_ID);
		Log.d(TAG, "GCMIntentService() -> SENDER_ID: " + GCMUtils.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		GCMUtils.displayMessage(context, "Your device registred with GCM");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		GCMUtils.displayMessage(context, getString(R.string.gcm_unregistered));
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Every payload field is read as a string from the intent extras.
		String message = intent.getExtras().getString("text");
		String type = intent.getExtras().getString("type");
		String userNick = intent.getExtras().getString("from_usr_nick");
		String userId = intent.getExtras().getString("from_usr_id");
		String postId = intent.getExtras().getString("post_id");
		String topicId = intent.getExtras().getString("telvetec_id");

		Notification notificationObject = new Notification();
		// The type must be a numeric string; parseInt throws NumberFormatException when it is
		// missing or not a number.
		notificationObject.type = Integer.parseInt(type);
		notificationObject.userNick = userNick;
		notificationObject.userId = userId;
		notificationObject.postId = postId;
		notificationObject.topicId = topicId;

		Log.i(TAG, "Received message: " + message);

		// The broadcast joins text and type with ";", so text "hi" with type "3" sends "hi;3".
		GCMUtils.displayMessage(context, message + ";" + type);
		generateNotification(context, message, notificationObject);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
		GCMUtils.displayMessage(context, message);
		// No model is attached here, so the tap intent carries only the fromPushNotification flag.
		generateNotification(context, message, null);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		GCMUtils.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		GCMUtils.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
		// The base class's answer is returned unchanged, so it alone decides whether registration
		// is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message, Notification notificationObject) {
		Log.i(TAG, "Message: " + message);
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, TabBarActivity.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("fromPushNotification", true);
		if (notificationObject != null)
			notificationIntent.putExtra("notification", notificationObject);

		// Each notification's own request code gives it its own PendingIntent, so a tap opens
		// that notification's extras and not those of a later one.
		PendingIntent intent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The launcher icon serves as both the small icon and, decoded to a bitmap, the large
		// icon.
		builder.setContentIntent(intent).setSmallIcon(icon).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
				.setTicker(message).setWhen(when).setAutoCancel(true).setContentTitle(title).setContentText(message);

		// The built notification gets auto-cancel plus the device's default sound and vibration.
		android.app.Notification notification = builder.getNotification();
		notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= android.app.Notification.DEFAULT_SOUND;
		notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;

		Date date = new Date();
		// The id is the current time cut to an int, so a notification posted at a different moment
		// gets a different id and is added alongside earlier ones rather than replacing them.
		notificationManager.notify((int) date.getTime(), notification);
	}
}
