package air.kukulive.mailnon;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;

/**
 * Handles Amazon Device Messaging pushes through the job-based handler: shows a mail notification,
 * or clears notifications when the tag asks for it.
 */
public class SampleADMMessageHandlerJobBase extends ADMMessageHandlerJobBase {

	String registrationId = "";

	@SuppressLint("NewApi")
	private void generateNotification(Context context, String message, String unreadCount, String mailId) {

		logDebug("ADM generateNotification()");

		// Notification処理
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		notificationIntent.putExtra("Push", "Push");
		notificationIntent.putExtra("mailid", mailId);

		// The mail id is the request code, so each mail's notification keeps its own PendingIntent
		// and a tap opens that mail.
		PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(mailId), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 通知の作成
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NewMail");

		String ticker = context.getResources().getString(R.string.gcm_getmail);
		String title = context.getResources().getString(R.string.app_name);

		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setContentInfo("info");
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.ic_push);
			builder.setCategory("email");
			try {
				builder.setColor(0xFFFFD01F);
				builder.setLargeIcon( BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher));
			} catch (Exception e) {
				logDebug("ADM generateNotification():android5 Error!");
			}
		} else {
			builder.setSmallIcon(R.drawable.ic_launcher);
		}
		builder.setAutoCancel(true);

		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

		// This assignment replaces every flag the builder set, so FLAG_SHOW_LIGHTS must be OR-ed
		// in afterwards.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean bVibrate = MainActivity.prefs.getBoolean("pushconfig_vive", true);
		Boolean bSound = MainActivity.prefs.getBoolean("pushconfig_sound", true);
		Boolean bLight = MainActivity.prefs.getBoolean("pushconfig_light", true);
		String sRing = MainActivity.prefs.getString("pushconfig_sound_file", "default");

		logDebug("ADM Config: vive=" + bVibrate + ", sound=" + bSound + ", light=" + bLight);

		try {
			// An empty count means one unread mail; a non-numeric count keeps the previous
			// MainActivity.unreadCount.
			boolean empty = unreadCount.isEmpty();
			try {
				MainActivity.unreadCount = !empty ? Integer.parseInt(unreadCount) : 1;
			} catch (Exception e) {
				// an unparsable count leaves the previous value
			}
		} catch (Exception e) {
			logDebug("ADM ShortcutBadger: Error: " + e);
		}

		if (bVibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (bSound) {
			// Only these five names map to bundled sounds; any other stored value, including
			// "default", uses the system sound.
			if (sRing.equals("kukusama1")) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.kukusama1);
			} else if (sRing.equals("cat1")) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cat1);
			} else if (sRing.equals("cat2")) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cat2);
			} else if (sRing.equals("cat3")) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cat3);
			} else if (sRing.equals("se1")) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.se1);
			} else {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}
		if (bLight) {
			notification.ledARGB = Color.YELLOW;
			notification.ledOnMS = 200;
			notification.ledOffMS = 200;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		}

		// Notification表示
		notificationManager.notify(Integer.parseInt(mailId), notification);

	}

	/**
	 * Returns the named extra, or an empty string when it is missing or reading it throws, so
	 * callers can call toString() without a null check.
	 */
	private CharSequence getIntentChar(Intent intent, String name) {
		try {
			CharSequence value = intent.getCharSequenceExtra(name);
			if (null != value) {
				logDebug("ADM getIntentChar(): " + name + " = " + value);
				return value;
			}
		} catch (Exception e) {
			logDebug("ADM getIntentChar(): Error: " + e);
		}
		logDebug("ADM getIntentChar(): " + name + " = null");
		return "";
	}

	private void logDebug(String message) {
		Log.d("MailNow", message);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		logDebug("SampleADMMessageHandlerJobBase:onMessage");
		try {
			logDebug("ADM onMessage(): getData(): " + intent.getData());
		} catch (Exception e) {
			logDebug("ADM onMessage(): getData(): Error: " + e);
		}

		CharSequence msg = getIntentChar(intent, "msg");
		CharSequence tag = getIntentChar(intent, "tag");
		CharSequence mailid = getIntentChar(intent, "mailid");
		CharSequence unreadcount = getIntentChar(intent, "count");
		CharSequence uid = getIntentChar(intent, "UID");

		try {
			MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String deviceUID = MainActivity.prefs.getString("UID", "");
			// The UID check runs only when both the pushed UID and the stored UID are non-empty;
			// if either is blank the message is shown anyway.
			if (!uid.toString().isEmpty() && !deviceUID.isEmpty()) {
				if (!uid.toString().equals(deviceUID)) {
					logDebug("ADM onMessage(): checkUID: NG (ADM: " + uid.toString() + ", UID: " + deviceUID + ")");
					return;
				}
				logDebug("ADM onMessage(): checkUID: OK");
			}
		} catch (Exception e) {
			logDebug("ADM onMessage(): UID: Error: " + e);
		}

		try {
			// Any tag other than "mailnow_clearall", including an empty one, produces a
			// notification.
			if (!tag.equals("mailnow_clearall")) {
				generateNotification(context, msg.toString(), unreadcount.toString(), mailid.toString());
			} else {

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// With a mail id, only ids 0, 1 and that mail's id are cancelled; a non-numeric id
				// throws after 0 and 1 are already cancelled.
				if (mailid != null && !mailid.toString().isEmpty()) {
					notificationManager.cancel(0);
					notificationManager.cancel(1);
					int nID = Integer.parseInt(mailid.toString());
					notificationManager.cancel(nID);
				} else {
					// AllCancel
					notificationManager.cancelAll();
				}

				try {
					// An empty count sets the unread count to 0 here, while the notification path
					// uses 1 for an empty count.
					if (unreadcount != null && !unreadcount.toString().isEmpty()) {
						MainActivity.unreadCount = Integer.parseInt(unreadcount.toString());
					} else {
						MainActivity.unreadCount = 0;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			logDebug("ADM onMessage() Error: 2: " + e);
		}

	}

	@Override
	protected void onRegistered(Context context, String newRegistrationId) {
		logDebug("SampleADMMessageHandlerJobBase:onRegistered: " + newRegistrationId);
		// The token is written with commit(), which saves synchronously, so it is stored before
		// this callback returns.
		registrationId = newRegistrationId;

		MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = MainActivity.prefs.edit();
		editor.putString("push_token", registrationId);
		editor.commit();

	}

	@Override
	protected void onRegistrationError(Context context, String error) {
		logDebug("SampleADMMessageHandlerJobBase:onRegistrationError " + error);
	}

	@Override
	protected void onUnregistered(Context context, String oldRegistrationId) {
		logDebug("SampleADMMessageHandlerJobBase:onUnregistered");
	}
}
