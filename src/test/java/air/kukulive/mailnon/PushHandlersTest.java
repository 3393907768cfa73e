/*
 * Exercises both push paths with intents shaped like ADM pushes. broadcast() goes through the
 * app's receiver, which on this SDK calls the job handler in place. startLegacy() runs the legacy
 * IntentService and drains its worker looper. Results are read from the shadow
 * NotificationManager, the static MainActivity.unreadCount and the stored push_token. Preferences
 * and notifications are app-wide, so each test seeds the keys it depends on.
 */
package air.kukulive.mailnon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushHandlersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    /** An ADM push: "msg", "tag", "mailid", "count", "UID" extras, in pairs of name and value. */
    private static Intent push(String... extras) {
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage("air.kukulive.mailnon");
        // Extras come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException when
        // reading extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Sends the intent to the app as ADM does; on this SDK the job handler takes it. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling runs the handler before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intent to the legacy handler service and waits for its worker. */
    private void startLegacy(Intent intent) {
        SampleADMMessageHandler service = Robolectric.buildService(SampleADMMessageHandler.class, intent)
                .create().startCommand(0, 1).get();
        // IntentService hands its intent to a worker thread whose looper is the private
        // mServiceLooper. Idling that looper runs onHandleIntent before returning.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    @Test
    public void jobHandlerPostsNewMailUnderItsIdAndTapOpensMainActivity() {
        // The stored UID matches the push's UID, so the push is accepted. The cat1 sound file
        // becomes the notification's sound.
        prefs.edit().putString("UID", "u1").putString("pushconfig_sound_file", "cat1").commit();
        // The mailid, 42, becomes the notification id. With an empty count, the test expects
        // unreadCount to end up at 1.
        broadcast(push("msg", "Hello", "mailid", "42", "count", "", "UID", "u1"));

        Notification n = notifications.getNotification(42);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("NewMail", n.getChannelId());
        assertEquals(Uri.parse("android.resource://air.kukulive.mailnon/" + R.raw.cat1), n.sound);
        assertEquals(1, MainActivity.unreadCount);

        // A second push under id 43 must leave the first notification's tap intent still carrying
        // mailid 42.
        broadcast(push("msg", "Next", "mailid", "43"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Push", tap.getStringExtra("Push"));
        assertEquals("42", tap.getStringExtra("mailid"));
    }

    @Test
    public void legacyHandlerPostsOneNotificationWithDefaultAlertsAndCount() {
        // Cleared, so that every alert setting takes its default.
        prefs.edit().clear().commit();
        startLegacy(push("msg", "Hi", "mailid", "7", "count", "5"));

        // The legacy path posts under the fixed id 1, not under mailid 7. With nothing stored,
        // sound, vibration and lights all use the defaults, the LED is yellow, and the flags are
        // auto-cancel plus show-lights.
        Notification n = notifications.getNotification(1);
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
                n.defaults);
        assertEquals(Color.YELLOW, n.ledARGB);
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS, n.flags);
        assertEquals(5, MainActivity.unreadCount);

        // This push replaces id 1, so there is still one notification. The non-numeric count
        // "many" leaves unreadCount at 5.
        startLegacy(push("msg", "Again", "mailid", "8", "count", "many"));
        assertEquals(1, notifications.size());
        assertEquals(5, MainActivity.unreadCount);
    }

    @Test
    public void alertSettingsOffGiveNoSoundVibrationOrLight() {
        // With all three switches off, the test expects no default alerts, a null sound even
        // though se1 is chosen, and auto-cancel as the only flag.
        prefs.edit().putBoolean("pushconfig_vive", false).putBoolean("pushconfig_sound", false)
                .putBoolean("pushconfig_light", false).putString("pushconfig_sound_file", "se1").commit();
        broadcast(push("msg", "Quiet", "mailid", "3"));

        Notification n = notifications.getNotification(3);
        assertEquals(0, n.defaults);
        assertNull(n.sound);
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
    }

    @Test
    public void pushForAnotherUidIsDropped() {
        prefs.edit().putString("UID", "u1").commit();
        // The UID differs from the stored "u1", so both paths must drop the push.
        broadcast(push("msg", "Not mine", "mailid", "5", "UID", "u2"));
        startLegacy(push("msg", "Not mine", "mailid", "5", "UID", "u2"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void clearAllPushCancelsOneMailOrAllAndSetsCount() {
        broadcast(push("msg", "a", "mailid", "10"));
        broadcast(push("msg", "b", "mailid", "11"));
        // A clear-all tag with a mailid cancels only that notification, 10, and leaves 11. With no
        // count, unreadCount becomes 0.
        broadcast(push("tag", "mailnow_clearall", "mailid", "10"));
        assertNull(notifications.getNotification(10));
        assertNotNull(notifications.getNotification(11));
        assertEquals(0, MainActivity.unreadCount);

        // Without a mailid, every notification is cancelled and count 3 sets unreadCount.
        broadcast(push("tag", "mailnow_clearall", "count", "3"));
        assertEquals(0, notifications.size());
        assertEquals(3, MainActivity.unreadCount);

        startLegacy(push("msg", "c"));
        // mailid 1 cancels the legacy push because the legacy path always posts under id 1.
        startLegacy(push("tag", "mailnow_clearall", "mailid", "1"));
        assertEquals(0, notifications.size());
        assertEquals(0, MainActivity.unreadCount);
    }

    @Test
    public void legacyRegistrationStoresPushToken() {
        // An intent with only registration_id is routed to onRegistered, and the id is expected
        // back as push_token.
        startLegacy(new Intent().putExtra("registration_id", "reg-1"));
        assertEquals("reg-1", prefs.getString("push_token", ""));
    }
}
