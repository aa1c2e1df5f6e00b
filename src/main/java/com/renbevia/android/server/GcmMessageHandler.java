/*
 * Handles each incoming push-message intent on the IntentService worker thread. It reads the
 * sender's ids, name and message from the extras, then refreshes that sender's entry in the
 * pending-users JSON kept in AppPreferences. It then posts a system notification, or sends the
 * text by local broadcast when the app's activity is visible. Notifications open MainActivity and
 * reuse an id taken from the contact id's hash, so a newer message replaces the older one. The
 * intent is passed to GcmBroadcastReceiver.completeWakefulIntent at the end of handling.
 */
package com.renbevia.android.server;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.utils.RenbeViaVisibilityHelper;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageHandler extends IntentService {

	/**
	 * Passed to setVibrate: wait 0 ms, vibrate 500 ms, then stay still 1000 ms; with no repeat
	 * this gives a single 500 ms pulse.
	 */
	long[] vibrationPattern = {0, 500, 1000};

	public GcmMessageHandler() {
		super("GcmMessageHandler");
	}

	public GcmMessageHandler(String name) {
		super(name);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		// Empty strings stand for absent extras, so the checks below test isEmpty() rather than
		// null.
		String contactId = "";
		String contactName = "";
		String contactMessage = "";
		String tempContactId = "";

		if (extras.getString("temp_id") != null)
			tempContactId = extras.getString("temp_id");

		if (extras.getString("friend_id") != null)
			contactId = extras.getString("friend_id");

		if (extras.getString("friend_name") != null) {
			contactName = extras.getString("friend_name");
			// The message starts as the name so the text taken from "message" is appended to it.
			contactMessage = contactName;
		}

		if (extras.getString("message") != null
				&& (!"".equalsIgnoreCase(extras.getString("message")))) {
			// Only the text after the first colon is kept. Example: friend_name "Ann" and message
			// "Bob: hi" give indexOf 3 and substring(4) = " hi", so contactMessage becomes "Ann
			// hi". A message with no colon is appended whole, and an empty one adds nothing.
			if (extras.getString("message").contains(":"))
				contactMessage += extras.getString("message").substring(extras.getString("message").indexOf(":") + 1);
			else 
				contactMessage += extras.getString("message");
		}

		// The pending list changes only when some id is present and a name was sent; with neither
		// id the stored list is left as it is.
		if (contactId.isEmpty() == false || tempContactId.isEmpty() == false) {
			if (contactName.isEmpty() == false) {

				try {

					AppPreferences appPrefs = new AppPreferences(getApplicationContext());
					JSONArray pendingUsers = new JSONArray(appPrefs.GetPendingUsers());
					JSONArray newPendingUsers = new JSONArray();

					for (int cnt = 0; cnt < pendingUsers.length(); cnt++) {

						JSONObject obj = pendingUsers.getJSONObject(cnt);

						// Rebuilds the list without entries whose id matches, ignoring case.
						// friend_id is used when present, and temp_id only otherwise. A JSON error
						// here skips the rewrite but not the add below.
						if (contactId.isEmpty() == false) {
							if (obj.getString("id").equalsIgnoreCase(
									contactId) == false)
								newPendingUsers.put(obj);

						} else if (tempContactId.isEmpty() == false) {
							if (obj.getString("id").equalsIgnoreCase(
									tempContactId) == false)
								newPendingUsers.put(obj);
						}
					}

					// The filtered list is written before the second block appends the new entry.
					appPrefs.SetPendingUsers(newPendingUsers.toString());
					appPrefs.SaveSettings();

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Save user to pending list
				try {

					AppPreferences appPrefs = new AppPreferences(getApplicationContext());
					JSONArray pendingUsers = new JSONArray(appPrefs.GetPendingUsers());
					JSONObject obj = new JSONObject();

					// Unlike the removal above, the new entry's id prefers temp_id and falls back
					// to friend_id; "appeared" records the current time in milliseconds.
					if (tempContactId.isEmpty() == false)
						obj.put("id", tempContactId);
					else
						obj.put("id", contactId);

					obj.put("name", contactName);
					obj.put("appeared", System.currentTimeMillis());
					pendingUsers.put(obj);

					appPrefs.SetPendingUsers(pendingUsers.toString());
					appPrefs.SaveSettings();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// A notification or broadcast needs friend_id and a name; a temp_id alone updates the
		// pending list but shows nothing.
		if (contactId.isEmpty() == false && contactName.isEmpty() == false
				&& contactMessage.isEmpty() == false) {
			if (RenbeViaVisibilityHelper.isActivityVisible() == false) {

				// The contact id's hash is the notification id, so a newer message from the same
				// contact replaces the older one. A hash of 0 goes instead through the overload
				// that picks a time-based id.
				int messId = contactId.hashCode();

				if (messId == 0)
					displayNotification(createBasicNotification(getResources().getString(
							R.string.app_name), contactMessage));
				else
					displayNotification(messId, createBasicNotification(getResources().getString(
							R.string.app_name), contactMessage));

				// The Flurry event is logged only for notified messages whose raw text contains
				// the friend-accepted-invitation string resource.
				if(extras.getString("message") != null
						&& extras.getString("message").contains(getResources().getString(R.string.notification_message_friend_accepted_invitation)))
					FlurryAgent.onEvent(getResources().getString(R.string.flurry_notification_by_accepted_sms_invitation));
			} else {
				// With the activity on screen no notification is posted, and the combined text
				// reaches the activity by broadcast instead.
				SendMessageToActivity(contactMessage);
			}
		}

		// Runs after the preference writes and the notification, so completion is signalled once
		// that work is done.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private Notification createBasicNotification(String notificationTitle, String notificationMessage) {

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Auto-cancel dismisses the notification when it is tapped. The displayed time is one
		// minute (60000 ms) after now. setOnlyAlertOnce limits sound and vibration to the first
		// post of an id, which is why the id-based overload cancels first.
		return notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(notificationTitle).setContentText(notificationMessage)
				.setAutoCancel(true).setContentIntent(preparePendingIntent())
				.setWhen(Calendar.getInstance().getTimeInMillis() + 60000)
				.setVibrate(vibrationPattern)
				.setOnlyAlertOnce(true)
				.setSound(alarmSound)
				.build();
	}

	private void displayNotification(Notification newMessNotification) {
		NotificationManager notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Casting the millisecond clock to int keeps its low 32 bits, so calls in different
		// milliseconds get different ids and these notifications stack rather than replace each
		// other.
		int notificationId = (int) System.currentTimeMillis();
		notificationService.notify(notificationId, newMessNotification);
	}

	private void displayNotification(int notificationId, Notification newMessNotification) {
		NotificationManager notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Cancelling before notify makes the repost count as new, so setOnlyAlertOnce does not
		// silence a contact's later messages.
		notificationService.cancel(notificationId);
		notificationService.notify(notificationId, newMessNotification);
	}

	private PendingIntent preparePendingIntent() {

		Intent mainActIntent = new Intent(getApplicationContext(), MainActivity.class);
		mainActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent. FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and
		// clears the activities above it.
		return PendingIntent.getActivity(getApplicationContext(), 0,
				mainActIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	}

	// Send a local broadcast with the action "renbevia_new_notification".
	public void SendMessageToActivity(String message) 
	{
		// The text travels in the "notification_name" extra and reaches only receivers registered
		// with this app's LocalBroadcastManager.
		Intent intent = new Intent("renbevia_new_notification");
		// add data
		intent.putExtra("notification_name", message);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
