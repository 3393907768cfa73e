/*
 * Checks what one launch of the app does. The launcher intent must resolve to MainActivity.
 * MainActivity must then start Preferences and create the "NewMail" notification channel. Once the
 * main looper has run, a non-empty push_token must be in the default preferences.
 */
package air.kukulive.mailnon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as a launcher does; its test alone is the README's start command. */
    @Test
    public void launchOpensSettingsMakesChannelAndRegistersWithAdm() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry has to point at MainActivity, so building the activity
        // from this intent tests the same entry a home screen uses.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so all of onCreate has run before anything is
        // checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(Preferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("NewMail"));

        // The token check only passes when SampleADMMessageReceiver.admAvailable is true. The
        // registration broadcast is queued on the main looper, and idling delivers it before the
        // token is read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("push_token", "");
        assertFalse(token.isEmpty());
    }
}
