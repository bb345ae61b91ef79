/*
 * Checks Pref against the default SharedPreferences. Creating a Pref fills in every missing
 * setting with its default but keeps values that are already stored. The interval and timeout
 * getters parse the stored strings and clamp them to ranges that depend on the check method.
 */
package jp.solvinor.wifireconnect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Uses commit so the three strings are written before Pref.create reads them, then returns a
     * fresh Pref built over them.
     */
    private Pref with(String method, String interval, String timeout) {
        prefs.edit().putString("check_method", method).putString("interval", interval).putString("timeout", timeout).commit();
        return Pref.create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void defaultsAreWrittenAndKept() {
        // After the clear only notification=false is stored, so every other key asserted below
        // must come from the defaults, while this one must survive.
        prefs.edit().clear().putBoolean("notification", false).commit();
        Pref.create(RuntimeEnvironment.getApplication());
        assertEquals("900", prefs.getString("interval", null));
        assertEquals("5", prefs.getString("timeout", null));
        assertEquals("ping", prefs.getString("check_method", null));
        assertTrue(prefs.getBoolean("check_screen_on", false));
        assertFalse(prefs.getBoolean("check_analytics_opt_out", true));
        assertTrue(prefs.getBoolean("log_success", false) && prefs.getBoolean("log_failure", false) && prefs.getBoolean("log_others", false));
        assertFalse(prefs.getBoolean("notification", true));
    }

    @Test
    public void intervalAndTimeoutAreClamped() {
        // Interval with "http": 100 rises to 300. With "ping": 100 stays 100, 2 rises to 5, and
        // 100000 falls to 86400. With an unrecognised method, 2 stays 2. Timeout: 0 rises to 1 and
        // 90 falls to 60.
        assertEquals(300, with("http", "100", "5").getInterval());
        assertEquals(100, with("ping", "100", "5").getInterval());
        assertEquals(5, with("ping", "2", "5").getInterval());
        assertEquals(2, with("other", "2", "5").getInterval());
        assertEquals(86400, with("ping", "100000", "5").getInterval());
        assertEquals(1, with("ping", "900", "0").getTimeout());
        assertEquals(60, with("ping", "900", "90").getTimeout());

        // A value that is not a number reads as the default and stays stored as it is.
        assertEquals(900, with("http", "soon", "later").getInterval());
        // A new Pref over the same stored strings also reads the timeout "later" as the default 5.
        assertEquals(5, Pref.create(RuntimeEnvironment.getApplication()).getTimeout());
        assertEquals("soon", prefs.getString("interval", null));
    }
}
