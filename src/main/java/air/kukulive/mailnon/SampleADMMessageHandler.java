/*
 * Receives ADM push messages in a background handler and turns each one into either a new-mail
 * notification or an order to clear notifications. onMessage reads five string extras through a
 * helper that never returns null. It drops the message when both its UID and the locally stored
 * UID are non-empty and differ, then either calls showNotification or cancels notifications; both
 * paths may set MainActivity.unreadCount. Sound, vibration and light come from the default
 * SharedPreferences that the settings screen edits, and MainActivity.prefs is reassigned to that
 * instance before each use. onRegistered saves the registration ID under "push_token".
 */
package air.kukulive.mailnon;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/**
 * Handles ADM messages and registration events, and shows a notification for new mail.
 */
public class SampleADMMessageHandler extends ADMMessageHandlerBase {
    public SampleADMMessageHandler() {
        // The base class needs a name; the class name is passed.
        super(SampleADMMessageHandler.class.getName());
    }


    /**
     * Holds the latest registration ID seen by this instance; the persisted copy is the
     * "push_token" preference.
     */
    String pushToken = "";

    @SuppressLint("NewApi")
    private void showNotification(String message, String count, String mailId) {

        // 通知センターにプッシュ通知
        Log.d("MailNow", "ADM generateNotification()");
        
        Context context = getApplicationContext();
        String title = "" + context.getResources().getString(R.string.app_name);
        String summaryText = "" + getApplicationContext().getResources().getString(R.string.gcm_getmail);


        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is required because the intent is started from outside an activity. SINGLE_TOP
        // reuses MainActivity if it is already on top.
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Extra設定
        i.putExtra("Push",  "Push");
        i.putExtra("mailid",  mailId);

        // 通知タップ時にMainActivityを開く
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(summaryText);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentInfo("info");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(contentIntent);

        // version5以上向けの設定を追加
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_push);
            builder.setCategory("email");
            try {
                builder.setColor(0xFFFFD01F);
                Bitmap picture = BitmapFactory.decodeResource(getApplicationContext().getResources(),  R.drawable.ic_launcher);
                builder.setLargeIcon(picture);

            } catch (Exception e) {
                Log.d("MailNow", "ADM generateNotification():android5 Error!");
            }
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }


        // 未読数設定
        try {
            // Sets the unread count from the message. An empty count sets it to 1. "5" sets it to
            // 5. A non-numeric value such as "abc" leaves the previous count unchanged.
            if (!count.isEmpty()) {
                // 数値でない場合は未読数を変更しない
                try {
                    MainActivity.unreadCount = Integer.parseInt(count);
                } catch (Exception e) {
                }
            } else {
                MainActivity.unreadCount = 1;
            }
        } catch (Exception e){
            logDebug("ADM ShortcutBadger: Error: " + e);
        }

        builder.setAutoCancel(true);
        Notification notify = builder.build();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This replaces the flags produced by build() with FLAG_AUTO_CANCEL alone;
        // FLAG_SHOW_LIGHTS may be ORed in below.
        notify.flags = Notification.FLAG_AUTO_CANCEL;

        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All three switches default to true and the sound file defaults to "default" when the
        // user has never opened the settings.
        Boolean vibrate = MainActivity.prefs.getBoolean("pushconfig_vive", true);
        Boolean sound = MainActivity.prefs.getBoolean("pushconfig_sound", true);
        Boolean light = MainActivity.prefs.getBoolean("pushconfig_light", true);
        String pushsound = MainActivity.prefs.getString("pushconfig_sound_file", "default");

        logDebug("ADM Config: vive=" + vibrate + ", sound=" + sound + ", light=" + light);


        // 音と振動、LEDの設定があれば設定する

        if (vibrate) {
            notify.defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (sound) {

            if (pushsound.equals("kukusama1")) {
                notify.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName () + "/" + R.raw.kukusama1);
            } else if (pushsound.equals("cat1")) {
                notify.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName () + "/" + R.raw.cat1);
            } else if (pushsound.equals("cat2")) {
                notify.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName () + "/" + R.raw.cat2);
            } else if (pushsound.equals("cat3")) {
                notify.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName () + "/" + R.raw.cat3);
            } else if (pushsound.equals("se1")) {
                notify.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName () + "/" + R.raw.se1);
            } else {
                // default sound
                notify.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        if (light) {
            // Blinks the LED 200 ms on and 200 ms off.
            notify.ledARGB = Color.YELLOW;
            notify.ledOnMS = 200;
            notify.ledOffMS = 200;
            notify.flags |= Notification.FLAG_SHOW_LIGHTS;
            notify.defaults |= Notification.DEFAULT_LIGHTS;
        }

        // Id 1 is fixed, and the clear-all branch of onMessage cancels it.
        nm.notify(1, notify);

    }


    /**
     * Helper method for getting intent extras as a CharSequence.
     * @param intent The intent instance that was received with the message.
     * @param extra The name of the extra to get.
     * @return the value of the extra or an empty string if the extra does not exist.
     */
    private CharSequence getIntentCharSequence(Intent intent, String extra) {
        CharSequence value = null;
        try {
            // Returns "" rather than null when the extra is missing or the lookup throws, so
            // callers can call toString() and isEmpty() directly.
            value = intent.getCharSequenceExtra(extra);

            if (value != null) {
                logDebug("ADM getIntentChar(): " + extra + " = " + value);
                return value;
            }

        } catch (Exception e) {
            logDebug("ADM getIntentChar(): Error: " + e);
        }

        logDebug("ADM getIntentChar(): " + extra + " = null");
        return "";
    }

    /**
     * Helper method for writing debug log messages.
     */
    private void logDebug(String logMsg) {
           android.util.Log.d("MailNow", logMsg);
    }


    /**
     * Handles a message received from ADM.
     *
     * @param intent The intent from the ADM service carrying the message extras.
     */
    @Override
    protected void onMessage(Intent intent) {

            Log.d("MailNow", "ADM onMessage!");

            // Every value here is non-null and possibly empty, because each one comes from
            // getIntentCharSequence.
            CharSequence msg = getIntentCharSequence(intent, "msg");
            CharSequence tag = getIntentCharSequence(intent, "tag");
            CharSequence mailId = getIntentCharSequence(intent, "mailid");
            CharSequence unreadcount = getIntentCharSequence(intent, "count");
            CharSequence UID = getIntentCharSequence(intent, "UID");


        // UIDチェック
        try {

            MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String local_UID = MainActivity.prefs.getString("UID", "");

            // The check passes whenever either side is empty. For example, message UID "abc" with
            // stored "" is accepted. "abc" against stored "xyz" returns early, so no notification
            // is shown and nothing is cleared.
            if( (!UID.toString().isEmpty()) && (!local_UID.isEmpty())) {
                if (UID.toString().equals(local_UID)) {
                    logDebug("ADM onMessage(): checkUID: OK");
                } else {
                    logDebug("ADM onMessage(): checkUID: NG " + "(ADM: " + UID.toString() + ", UID: " + local_UID + ")");

                    // 異なる場合は処理しない
                    return;
                }
            }

        } catch (Exception e) {
            logDebug("ADM onMessage(): UID: Error: " + e);
        }

        try {
            // Any tag other than "mailnow_clearall", including an empty one, is treated as new
            // mail.
            if (!tag.equals("mailnow_clearall")) {
                // メール受信時の通知
                showNotification(msg.toString(), unreadcount.toString(), mailId.toString());

            } else {
                // 通知クリアの指示を受信した場合
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // An empty mailid clears every notification. Otherwise ids 0 and 1 are cancelled
                // and then the numeric mailid; for example, "42" cancels 0, 1 and 42. A
                // non-numeric mailid throws at parseInt after 0 and 1 are cancelled. The outer
                // catch then logs it, and the unread count is not updated.
                if ((mailId==null) || (mailId.toString().isEmpty()) ) {
                    // 全通知の削除
                    nm.cancelAll();
                } else {
                    // 指定メールの通知の削除
                    nm.cancel(0);
                    nm.cancel(1);
                    nm.cancel(Integer.parseInt(mailId.toString()));
                }


                // 未読数設定
                try {
                    int countNumebr = 0;

                    // A missing count resets the unread count to 0. A non-numeric one throws here
                    // and leaves the previous count unchanged.
                    if ((unreadcount != null) && (!unreadcount.toString().isEmpty())) {
                        countNumebr =  Integer.parseInt(unreadcount.toString()) ;
                    } else {
                        countNumebr = 0;
                    }
                    MainActivity.unreadCount = countNumebr;
                } catch (Exception e) {

                }
            }


        } catch (Exception e) {
            logDebug("ADM onMessage() Error: 2: " + e);
        }

    }

    /**
     * Stores a new or updated registration ID as the push token.
     *
     * @param newRegistrationId The new registration ID.
     */
    @Override
    protected void onRegistered(String newRegistrationId) {
            Log.d("MailNow", "ADMMessageHandler:onRegistered()");
            Log.d("MailNow", "lang: " + java.util.Locale.getDefault());


        // Keeps the new ID in memory as well as writing it to preferences.
        pushToken = newRegistrationId;

        // ACTIVITYと共通のSHARED PREFERENCEを開く
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putString("push_token", pushToken);
        editor.commit();

    }

    /**
     * Called when registration with ADM fails; only logs the reason.
     *
     * @param reason The reason the registration failed.
     */
    @Override
    protected void onRegistrationError(String reason) {
            // Only logs the reason; there is no retry and no stored state changes.
            Log.d("MailNow", "ADMMessageHandler:onRegistrationError " + reason);
    }

    /**
     * Called when the app is unregistered from ADM; only logs.
     *
     * @param oldRegistrationId The old registration ID.
     */
    @Override
    protected void onUnregistered(String oldRegistrationId) {
            // Only logs; pushToken and the stored "push_token" keep their old values.
            Log.d("MailNow", "ADMMessageHandler:onUnregistered()");


    }
}
