/*
 * Runs the service's scheduled check end to end. Monitoring is started, the repeating alarm's
 * saved intent is handled as the service would receive it, and then drain runs before the checks.
 * The test then inspects state, logged messages, the notification with id 1 and log lines tagged
 * GAv4. Cases cover a healthy gateway, a failed check that switches to the strongest saved access
 * point, one that reboots Wi-Fi, and command extras of an unknown name or the wrong type.
 */
package jp.solvinor.wifireconnect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;

import java.util.Arrays;
import java.util.List;

import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.RobolectricBase;
import jp.solvinor.wifireconnect.activity.WiFiReconnectActivity;
import jp.solvinor.wifireconnect.model.Event;
import jp.solvinor.wifireconnect.model.Pref;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class BackgroundServiceTest extends RobolectricBase {

    /** Starts monitoring with Wi-Fi connected, then fires the repeating alarm once. */
    private void startThenFireAlarm() throws Exception {
        connection(SupplicantState.COMPLETED);
        handle(Event.START_BUTTON_CLICKED);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        // The saved intent is the one the alarm would deliver when it fires, so handling it
        // directly runs the scheduled check.
        handle(shadowOf(alarm.operation).getSavedIntent());
        drain();
    }

    private Notification notification() {
        // Looks up the notification posted with id 1, or null when none was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void healthyCheckKeepsRunning() throws Exception {
        gateway(0x0100007F);
        startThenFireAlarm();

        assertEquals("RunningState", Pref.create(app).getServiceState());
        List<String> messages = messages();
        assertTrue(messages.contains(app.getString(R.string.msg_on_schedule)));
        // A healthy check ends with the gateway-reachable message and posts no notification.
        assertEquals(app.getString(R.string.msg_gateway_is_reachable), messages.get(messages.size() - 1));
        assertEquals(null, notification());
    }

    @Test
    public void failedCheckEnablesTheStrongestSavedAccessPoint() throws Exception {
        savedNetwork("home");
        int work = savedNetwork("work");
        savedNetwork("elsewhere");
        // "cafe" is the strongest at -30 but not saved, and "elsewhere" is saved but not in range.
        // That leaves home at -80 and work at -50, and the stronger work is the one expected to be
        // enabled.
        shadowOf(wifiManager()).setScanResults(Arrays.asList(inRange("home", -80), inRange("work", -50), inRange("cafe", -30)));
        connection(SupplicantState.COMPLETED);
        handle(Event.START_BUTTON_CLICKED);
        connection(SupplicantState.DISCONNECTED);
        // The connection comes back while the reconnect polls for it.
        new Thread(() -> {
            try {
                Thread.sleep(300);
                connection(SupplicantState.COMPLETED);
            } catch (Exception ignore) {
            }
        }).start();
        handle(shadowOf(shadowOf(alarmManager()).getNextScheduledAlarm().operation).getSavedIntent());
        drain();

        // The first element of the last-enabled pair is the network id that savedNetwork returned
        // for "work".
        assertEquals(work, (int) shadowOf(wifiManager()).getLastEnabledNetwork().first);
        assertEquals("ReconnectState", Pref.create(app).getServiceState());
        assertTrue(messages().contains(app.getString(R.string.msg_conn, "\"work\"")));
        Notification notification = notification();
        assertEquals(app.getString(R.string.notify_reconnected), shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WiFiReconnectActivity.class.getName(), open.getComponent().getClassName());
        // The notification opens the thread that the alarm's check began.
        long check = logs().stream().filter(log -> log.getMessage().equals(app.getString(R.string.msg_on_schedule)))
                .findFirst().get().getId();
        assertEquals(check, open.getLongExtra("logId", -1));
        // A GAv4 log line containing ea=notify shows an analytics hit was recorded for the
        // notification.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(hit -> hit.msg.contains("ea=notify")));
    }

    @Test
    public void failedCheckWithoutAnAccessPointRebootsWifi() throws Exception {
        // A zero gateway fails the check, and with no saved network in range Wi-Fi is disabled,
        // then enabled, and the rebooted notification is posted.
        gateway(0);
        startThenFireAlarm();

        assertTrue(wifiManager().isWifiEnabled());
        List<String> messages = messages();
        assertTrue(messages.indexOf(app.getString(R.string.msg_disable_wifi)) < messages.indexOf(app.getString(R.string.msg_enable_wifi)));
        assertEquals(app.getString(R.string.notify_wifi_rebooted), shadowOf(notification()).getContentTitle());
    }

    @Test
    public void intCommandCancelsTheAlarmAndUnknownNameIsOnlyLogged() throws Exception {
        connection(SupplicantState.COMPLETED);
        handle(Event.START_BUTTON_CLICKED);
        int logCount = logs().size();

        // An unknown command name only appears in the Android log under the service's tag; the
        // alarm and the log rows stay as they were.
        handle(new Intent(app, BackgroundService.class).putExtra("command", "NO_SUCH_EVENT"));
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
        assertEquals(logCount, logs().size());
        assertTrue(ShadowLog.getLogsForTag("WifiReconnect:BackgroundService").stream()
                .anyMatch(item -> item.msg.contains("NO_SUCH_EVENT")));

        // An int extra instead of a string cancels the alarm, yet the state stays RunningState and
        // no log row is added.
        handle(new Intent(app, BackgroundService.class).putExtra("command", 1));
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        assertEquals("RunningState", Pref.create(app).getServiceState());
        assertEquals(logCount, logs().size());
    }
}
