/*
 * Drives the Wifi monitor's state machine one Event at a time and reads the resulting state name
 * back from preferences. For each state it checks which events move the monitor, which alarms are
 * armed or cancelled, and which messages reach the log. wifiIn stores a state name through Pref
 * before Wifi.create, so the monitor starts in that state. Alarms are counted on Robolectric's
 * shadow AlarmManager and messages through RobolectricBase helpers.
 */
package jp.solvinor.wifireconnect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.os.PowerManager;

import java.util.Collections;
import java.util.List;

import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.RobolectricBase;

import org.junit.Test;

import rx.subjects.PublishSubject;

public class StateTest extends RobolectricBase {

    /** A monitor restored in the given state, as initState restores it from preferences. */
    private Wifi wifiIn(State state) {
        Pref pref = Pref.create(app);
        pref.setServiceState(state.name());
        return Wifi.create(app, pref, models.logModel, PublishSubject.create());
    }

    private String after(Wifi wifi, Event... events) {
        for (Event event : events) {
            wifi.handleEvent(event);
        }
        // Reads the state through a new Pref, so only what handleEvent wrote to preferences
        // counts.
        return Pref.create(app).getServiceState();
    }

    /**
     * Counts the logged messages that equal the resolved text of the resource, once for each time
     * it was logged.
     */
    private int count(int message) {
        return Collections.frequency(messages(), app.getString(message));
    }

    private int alarms() {
        return shadowOf(alarmManager()).getScheduledAlarms().size();
    }

    @Test
    public void stopStateStartsByWifiStatusAndIgnoresTheRest() throws Exception {
        wifiManager().setWifiEnabled(false);
        // With Wi-Fi off, an associating supplicant or an INACTIVE one, starting leads to
        // PendingState and arms no alarm. Only the DISCONNECTED case below reaches RunningState
        // and arms one alarm.
        assertEquals("PendingState", after(wifiIn(State.StopState), Event.START_BUTTON_CLICKED));
        wifiManager().setWifiEnabled(true);
        connection(SupplicantState.ASSOCIATING);
        assertEquals("PendingState", after(wifiIn(State.StopState), Event.START_BUTTON_CLICKED));
        connection(SupplicantState.INACTIVE);
        assertEquals("PendingState", after(wifiIn(State.StopState), Event.START_BUTTON_CLICKED));
        assertEquals(0, alarms());

        connection(SupplicantState.DISCONNECTED);
        assertEquals("RunningState", after(wifiIn(State.StopState), Event.START_BUTTON_CLICKED));
        assertEquals(1, alarms());

        // A stale alarm after stop is cancelled; other events change nothing.
        int logs = logs().size();
        // ALARM in StopState cancels the one alarm armed just above, taking the count from 1 to 0.
        assertEquals("StopState", after(wifiIn(State.StopState), Event.ALARM));
        assertEquals(0, alarms());
        assertEquals("StopState", after(wifiIn(State.StopState), Event.CHECK, Event.WIFI_CONNECTED,
                Event.WIFI_DISCONNECTED, Event.BOOT_COMPLETED, Event.SCREEN_ON, Event.RESTART));
        // Counting from before that ALARM, the stale alarm and the six later events together add
        // only one log row.
        assertEquals(logs + 1, logs().size());
    }

    @Test
    public void runningStateSkipsSleepingAlarmsAndScreenOnWhenNotWanted() throws Exception {
        connection(SupplicantState.COMPLETED);
        Wifi wifi = wifiIn(State.RunningState);
        // With the screen not interactive, ALARM keeps RunningState and never logs the on-schedule
        // message, so no check starts.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertEquals("RunningState", after(wifi, Event.ALARM));
        assertEquals(0, count(R.string.msg_on_schedule));

        // With check-screen-on turned off, SCREEN_ON, START_BUTTON_CLICKED and WIFI_CONNECTED arm
        // no alarm and write no log row.
        Pref.create(app).setCheckScreenOn(false);
        assertEquals("RunningState", after(wifi, Event.SCREEN_ON, Event.START_BUTTON_CLICKED, Event.WIFI_CONNECTED));
        assertEquals(0, alarms());
        assertEquals(0, logs().size());

        // A check that finds Wi-Fi off waits for a state change.
        wifiManager().setWifiEnabled(false);
        // A CHECK that finds Wi-Fi disabled stays in RunningState instead of moving on.
        assertEquals("RunningState", after(wifi, Event.CHECK));
    }

    @Test
    public void pendingStateCancelsAlarmsAndStopsWithoutCancellingTwice() throws Exception {
        Wifi wifi = wifiIn(State.PendingState);
        // Arms an alarm directly so the test can see ALARM in PendingState cancel it.
        wifi.startAlarm();
        assertEquals("PendingState", after(wifi, Event.ALARM));
        assertEquals(0, alarms());
        // BOOT_COMPLETED, RESTART and START_BUTTON_CLICKED keep PendingState and arm nothing, and
        // the boot message is logged exactly once.
        assertEquals("PendingState", after(wifi, Event.BOOT_COMPLETED, Event.RESTART, Event.START_BUTTON_CLICKED));
        assertEquals(0, alarms());
        assertEquals(1, count(R.string.msg_boot_completed));

        // Stopping from PendingState logs the schedule-cancelled message exactly once.
        assertEquals("StopState", after(wifi, Event.STOP_BUTTON_CLICKED));
        assertEquals(1, count(R.string.msg_wifi_check_schedule_cancelled));

        connection(SupplicantState.INACTIVE);
        // An INACTIVE supplicant makes CHECK in PendingState go to ReconnectState and log the
        // disable-Wi-Fi message once.
        assertEquals("ReconnectState", after(wifiIn(State.PendingState), Event.CHECK));
        assertEquals(1, count(R.string.msg_disable_wifi));
    }

    @Test
    public void reconnectStateReturnsToRunningAndRetriesFailedChecks() throws Exception {
        connection(SupplicantState.INACTIVE);
        Wifi wifi = wifiIn(State.ReconnectState);
        // In ReconnectState, ALARM, WIFI_DISCONNECTED and START_BUTTON_CLICKED change nothing and
        // write no log row.
        assertEquals("ReconnectState", after(wifi, Event.ALARM, Event.WIFI_DISCONNECTED, Event.START_BUTTON_CLICKED));
        assertEquals(0, logs().size());
        // CHECK retries from ReconnectState: the disable-Wi-Fi message appears once and the state
        // does not change.
        assertEquals("ReconnectState", after(wifi, Event.CHECK));
        assertEquals(1, count(R.string.msg_disable_wifi));

        // With the started flag set, the running alarm is left alone.
        Pref.create(app).setStarted(true);
        assertEquals("RunningState", after(wifi, Event.WIFI_CONNECTED));
        assertEquals(0, alarms());
        assertEquals(1, count(R.string.msg_wifi_connected));

        // A fresh monitor in ReconnectState arms exactly one alarm on BOOT_COMPLETED on its way to
        // RunningState.
        assertEquals("RunningState", after(wifiIn(State.ReconnectState), Event.BOOT_COMPLETED));
        assertEquals(1, alarms());

        // The snapshot taken before STOP proves the cancel message comes from this event and not
        // from an earlier one.
        List<String> before = messages();
        assertEquals("StopState", after(wifiIn(State.ReconnectState), Event.STOP_BUTTON_CLICKED));
        assertEquals(0, alarms());
        assertFalse(before.contains(app.getString(R.string.msg_wifi_check_schedule_cancelled)));
        assertTrue(messages().contains(app.getString(R.string.msg_wifi_check_schedule_cancelled)));
    }
}
