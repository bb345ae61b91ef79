/*
 * Checks the helpers in Utils and DateTimeUtils under Robolectric: null handling, parsing of enum
 * names, when Wi-Fi counts as asleep, and the numeric date and time patterns. The pattern tests
 * cover the US and Japanese locales and both the 12- and 24-hour settings. Every test uses the
 * shared Application context, and the pattern tests take their locale from their Config
 * qualifiers.
 */
package jp.solvinor.wifireconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.EnumSet;

import jp.solvinor.wifireconnect.model.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes only when the call throws IllegalArgumentException. Any other exception propagates
     * and fails the test, and a normal return ends in an AssertionError.
     */
    private static void throwsIllegalArgument(Runnable call) {
        try {
            call.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("no IllegalArgumentException");
    }

    @Test
    public void nullSafeHelpers() {
        assertTrue(Utils.equals(null, null));
        assertFalse(Utils.equals(null, "a"));
        assertFalse(Utils.equals("a", null));
        assertTrue(Utils.equals("a", "a"));
        assertNull(Utils.toStringOrNull((Object) null));
        // An empty set gives null, not an empty string.
        assertNull(Utils.toStringOrNull(EnumSet.noneOf(State.class)));
        // Names come out in the enum's declaration order, joined by commas with no spaces.
        // StopState is listed first although it was passed second.
        assertEquals("StopState,PendingState", Utils.toStringOrNull(EnumSet.of(State.PendingState, State.StopState)));
        try {
            Utils.notNull(null);
            // The AssertionError is not a NullPointerException, so it escapes the catch and fails
            // the test if notNull returns.
            throw new AssertionError();
        } catch (NullPointerException expected) {
            // notNull rejects null
        }
        try {
            // A null anywhere in the arguments, not only the first, throws.
            Utils.toStringArray("a", null);
            throw new AssertionError();
        } catch (NullPointerException expected) {
            // every argument must be non-null
        }
    }

    @Test
    public void enumParsing() {
        // null gives an empty set, but an empty string throws, as checked two lines below.
        assertTrue(Utils.parseEnumSet(null, State.class).isEmpty());
        // The order of the names does not matter, since the result is a set.
        assertEquals(EnumSet.of(State.StopState, State.RunningState), Utils.parseEnumSet("RunningState,StopState", State.class));
        throwsIllegalArgument(() -> Utils.parseEnumSet("", State.class));
        // Names are not trimmed: the space before RunningState makes it an unknown name.
        throwsIllegalArgument(() -> Utils.parseEnumSet("StopState, RunningState", State.class));
        assertNull(Utils.parseEnum(null, State.class));
        assertEquals(State.ReconnectState, Utils.parseEnum("ReconnectState", State.class));
        // Matching is case-sensitive, so a lower-case first letter is rejected.
        throwsIllegalArgument(() -> Utils.parseEnum("reconnectState", State.class));
    }

    @Test
    public void wifiSleepsOnlyWithTheScreenOffUnderItsPolicy() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(true);
        // With the screen on, Wi-Fi never counts as sleeping, whatever the policy.
        assertFalse(Utils.isWifiSleeping(context));

        shadowOf(pm).setIsInteractive(false);
        // With the screen off and no policy set, it counts as sleeping; the NEVER policy turns
        // that off.
        assertTrue(Utils.isWifiSleeping(context));
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
        assertFalse(Utils.isWifiSleeping(context));

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
        // NEVER_WHILE_PLUGGED with no battery broadcast yet reads as unplugged, so Wi-Fi sleeps.
        assertTrue(Utils.isWifiSleeping(context));
        // The plugged state comes from the sticky ACTION_BATTERY_CHANGED broadcast, and a wireless
        // charger counts as plugged.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        assertFalse(Utils.isWifiSleeping(context));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void usDatePatterns() {
        StringBuilder sb = new StringBuilder();
        // false gives the zero-padded MM/dd. true gives the unpadded M/d and appends it to what
        // the builder already holds, here "x".
        DateTimeUtils.getMonthDateNumericPattern(context, false, sb);
        assertEquals("MM/dd", sb.toString());
        sb = new StringBuilder("x");
        DateTimeUtils.getMonthDateNumericPattern(context, true, sb);
        assertEquals("x/M/d", sb.toString());

        // "12" gives zero-padded 12-hour hours with an AM/PM marker; "24" with true below gives
        // unpadded 24-hour hours.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        sb = new StringBuilder();
        DateTimeUtils.getHourMinuteSecondPattern(context, false, sb);
        assertEquals("hh:mm:ss a", sb.toString());
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        sb = new StringBuilder();
        DateTimeUtils.getHourMinuteSecondPattern(context, true, sb);
        assertEquals("H:mm:ss", sb.toString());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseDatePatterns() {
        StringBuilder sb = new StringBuilder();
        DateTimeUtils.getMonthDateNumericPattern(context, true, sb);
        assertEquals("M/d", sb.toString());
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        sb = new StringBuilder();
        DateTimeUtils.getHourMinuteSecondPattern(context, false, sb);
        // The Japanese 12-hour pattern puts the marker first and uses KK, the zero-padded hour
        // from 0 to 11.
        assertEquals("aKK:mm:ss", sb.toString());
    }
}
