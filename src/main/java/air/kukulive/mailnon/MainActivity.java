package air.kukulive.mailnon;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.amazon.device.messaging.ADM;

/**
 * The launcher: loads the shared preferences, makes the notification channel that the job handler
 * posts to, registers with ADM when ADM is there, and opens the settings screen.
 */
public class MainActivity extends Activity {

    /** Shared with the settings screen and the push handlers. */
    static SharedPreferences prefs;

    /** Preferences compares it with the literal "on" to pick its dark theme. */
    static String darkModeState = "off";

    /** The unread count that the push handlers set. */
    static int unreadCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reassigned on every launch, so this static holds a preferences instance only once this
        // activity has run in the process.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 新着メール通知のチャンネル
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from O on. The id "NewMail" must match the one the job handler
            // posts under, as PushHandlersTest checks with getChannelId.
            NotificationChannel channel = new NotificationChannel("NewMail",
                    getString(R.string.gcm_getmail), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // When the flag is false, no registration broadcast is sent and no new push token is
        // stored on this launch.
        if (SampleADMMessageReceiver.admAvailable) {
            new ADM(this).startRegister();
        }

        startActivity(new Intent(this, Preferences.class));
    }
}
