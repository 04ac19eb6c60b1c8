/*
 * Handles incoming push messages. A notification payload becomes a local notification that opens
 * CanvasActivity. A data payload goes to the session either as commands under "da" or as a status
 * message under "me" and "el", with "ph" giving the phone. A new push token is forwarded to the
 * application.
 */
package com.tallero.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.session.ChatSession;
import app.track.StatusMessage;
import app.util.AppLog;
import app.util.QueryParser;

import java.util.Map;

public class TalleRoFirebaseMessagingService extends FirebaseMessagingService {
	private void showNotification(String title, String text) {
		Intent intent = new Intent(this, CanvasActivity.class);
		// CLEAR_TOP brings an existing CanvasActivity forward by removing the activities above it
		// in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this pending intent be used only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "UC_34984")
				.setSmallIcon(R.drawable.uc_icon).setContentTitle(title).setContentText(text).setAutoCancel(true)
				.setSound(defaultSoundUri).setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(0, notificationBuilder.build());
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		AppLog.info("TalleRoFirebaseMsgService", "From: " + message.getFrom());
		// Check if message contains a notification payload.
		if (message.getNotification() != null) {
			String title = message.getNotification().getTitle();
			String text = message.getNotification().getBody();

			AppLog.info("TalleRoFirebaseMsgService", "Message Notification Body: " + text);
			showNotification(title, text);
		}
		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			AppLog.info("TalleRoFirebaseMsgService", "Message data payload: " + message.getData());
			Map<String,String>map=message.getData();
			String phone=map.get("ph");
			String data = map.get("da");
			// When "da" is present, "me" and "el" are ignored, and phone is passed on without a
			// null check.
			if(data != null){

				TalleRoApplication.getSession().processCommands(phone, new QueryParser(data), ChatSession.defaultMode, true);

			}
			else{
				data = map.get("me");
				String elementId = map.get("el");
				// The status path needs both phone and "me"; the element id is passed on as is,
				// even if null.
				if(phone!=null && data != null)
					TalleRoApplication.handleStatus(StatusMessage.parseWithType(elementId, phone, data, 3));

			}

		}
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		TalleRoApplication.sendFacebookId(s);
	}
}
