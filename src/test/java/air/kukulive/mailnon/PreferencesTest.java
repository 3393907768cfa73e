/*
 * Drives the Preferences screen under Robolectric. Each test seeds the app-wide default
 * preferences and opens the activity. It then finds entries in the PreferenceFragment that sits in
 * android.R.id.content, and checks their summaries, enabled state, the theme, and the intents that
 * clicks start. Behaviour on older Android is reached by lowering Build.VERSION.SDK_INT only while
 * the activity is being built. The tests share these preferences and the statics Preferences.menu
 * and MainActivity.darkModeState, so each test sets the values it later reads.
 */
package air.kukulive.mailnon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * This is the same default store the activity reads. Writes use commit(), which is
     * synchronous, so the values are in place before open().
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private Preferences open() {
        // setup() runs the lifecycle up to resume, so the fragment is attached and its listeners
        // are set before any lookup.
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    /** Opens the screen as Android below SDK 19 would, where the in-app alert settings stay. */
    private Preferences openOnOldSdk() {
        int sdk = Build.VERSION.SDK_INT;
        // 18 is below KITKAT (19). It is the level at which the test expects the in-app alert
        // entries to stay on the screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            return open();
        } finally {
            // Restored in finally so that later tests see the real level, even when building the
            // activity throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static PreferenceFragment fragment(Preferences activity) {
        // Preferences are reached through the fragment manager because the activity holds no
        // preference hierarchy itself.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference find(Preferences activity, String key) {
        return fragment(activity).findPreference(key);
    }

    private static void click(Preferences activity, String key) {
        Preference pref = find(activity, key);
        // Calls the click listener directly rather than simulating a tap. If the entry has no
        // listener, this throws NullPointerException.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    @Test
    public void screenShowsPasscodeVersionBarColourAlertCategoryAndMenu() {
        // A non-empty passcode should give the summary "ON". The bar colour is stored as six hex
        // digits with no alpha; the check below expects it opaque, 0xFF3366CC.
        prefs.edit().putString("passcode", "1234").putString("config_bgcolor", "3366CC").commit();
        // Cleared first, so that the non-null check further down shows that this open set it.
        Preferences.menu = null;
        Preferences activity = open();

        assertEquals("ON", find(activity, "pref_configpasscodelock").getSummary());
        assertEquals("Version: 1.0 (1)", find(activity, "pref_versioninfo").getSummary());
        // The action bar container is found by the platform's internal id, and its private
        // mBackground is read by reflection to get the colour.
        View bar = activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        assertEquals(0xFF3366CC, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
        // At the test's default SDK level, the Android O entry replaces the in-app alert entry.
        assertNull(find(activity, "popupmenu_configpushalert"));
        assertNotNull(find(activity, "popupmenu_configpushalert_androido"));
        assertTrue(find(activity, "config_securitymethod2").isEnabled());
        // Preferences.menu is only expected after the work queued on the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Preferences.menu);

        prefs.edit().putString("passcode", "").commit();
        // A fresh open reads the emptied passcode, and the summary turns to "OFF".
        assertEquals("OFF", find(open(), "pref_configpasscodelock").getSummary());
    }

    @Test
    public void oldSdkKeepsInAppAlertsDisablesSecurityAndTakesDarkTheme() {
        // The literal "on" selects the dark theme. It is reset in finally so that later tests
        // don't inherit it.
        MainActivity.darkModeState = "on";
        try {
            Preferences activity = openOnOldSdk();
            assertNotNull(find(activity, "popupmenu_configpushalert"));
            assertNull(find(activity, "popupmenu_configpushalert_androido"));
            assertFalse(find(activity, "config_securitymethod2").isEnabled());
            assertEquals(R.style.PreferenceTheme_Dark, activity.getThemeResId());
        } finally {
            MainActivity.darkModeState = "off";
        }
    }

    @Test
    public void listSummariesShowValueAndFollowChanges() {
        prefs.edit().putString("config_firstopentab", "Inbox").putString("config_browser", "BrowserApp")
                .putString("config_securitymethod2", "Only passcode").putString("pushconfig_sound_file", "cat2")
                .putString("pushconfig_vive_pattern", "Long").commit();
        Preferences activity = openOnOldSdk();
        String[] keys = {"config_firstopentab", "config_browser", "config_securitymethod2",
                "pushconfig_sound_file", "pushconfig_vive_pattern"};
        String[] atOpen = {"Inbox", "Open in the browser app", "Passcode only", "cat2", "Long"};
        Object[] changes = {"Unknown", "InApp", "All", "se1", "Double"};
        String[] afterChange = {"Default tab", "Open in the app", "Passcode and fingerprint", "se1", "Double"};
        for (int i = 0; i < keys.length; i++) {
            ListPreference pref = (ListPreference) find(activity, keys[i]);
            assertEquals(atOpen[i], pref.getSummary());
            // The listener must return true, so the change is accepted. Calling it directly saves
            // nothing, so the new summary comes from the listener alone.
            assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, changes[i]));
            assertEquals(afterChange[i], pref.getSummary());
        }
    }

    @Test
    public void subScreenEntryAndCancelSavePrefNextAndClose() {
        // Each pass opens a new activity because the click finishes the previous one. Both entries
        // store their own key under pref_next.
        for (String key : new String[] {"pref_transaddr", "pref_cancel"}) {
            Preferences activity = open();
            click(activity, key);
            assertEquals(key, prefs.getString("pref_next", ""));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void notificationSettingsEntryOpensSystemSettingsForThisApp() {
        Preferences activity = open();
        click(activity, "pref_configpushalert_androido");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The package extra must be this app's own package, so the system opens this app's
        // notification page.
        assertEquals("air.kukulive.mailnon", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void linkEntryOpensItsAddressInCustomTab() {
        Preferences activity = open();
        click(activity, "pref_rule");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://appvendor.example/rule.php", started.getDataString());
        // The session extra and the title visibility show the link opens as a Custom Tab, not as a
        // plain VIEW in a browser.
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE,
                started.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
    }
}
