/*
 * Checks how broadcasts turn into commands for the background service. A broadcast is delivered to
 * Receiver once the intent is confirmed to resolve there. The "command" extra of the service
 * intent it starts names the Event, and handle runs that intent so the test can check state,
 * alarms and messages. Screen-on broadcasts go through ScreenStateReceiver, which
 * ScreenStateService registers and unregisters while running.
 */
package jp.solvinor.wifireconnect.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.RobolectricBase;
import jp.solvinor.wifireconnect.model.Event;
import jp.solvinor.wifireconnect.model.Pref;
import jp.solvinor.wifireconnect.service.ScreenStateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ReceiverTest extends RobolectricBase {

    /** Delivers a broadcast to the receiver that the manifest names for it, then runs its command. */
    private String broadcast(Intent intent) {
        // Clearing started services first means getNextStartedService returns only what this
        // onReceive started, or null when the broadcast was ignored.
        shadowOf(app).clearStartedServices();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Only the first resolved receiver is compared, so the intent must resolve to Receiver
        // before it is delivered by hand.
        assertEquals(Receiver.class.getName(), receivers.get(0).activityInfo.name);
        new Receiver().onReceive(app, intent);
        Intent command = shadowOf(app).getNextStartedService();
        // Returning null tells the caller that the broadcast produced no command.
        if (command == null) {
            return null;
        }
        handle(command);
        return command.getStringExtra("command");
    }

    private Intent networkState(NetworkInfo.State state, NetworkInfo.DetailedState detailed) {
        // Builds a Wi-Fi NetworkInfo with the given coarse and detailed states and attaches it as
        // the extra a network-state broadcast carries.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    private void running() throws Exception {
        // Leaves the monitor in RunningState with its repeating alarm armed, the starting point
        // for the transitions checked below.
        connection(SupplicantState.COMPLETED);
        handle(Event.START_BUTTON_CLICKED);
    }

    @Test
    public void wifiLostThenConnectedMovesBetweenRunningAndPending() throws Exception {
        running();
        // Losing the connection yields WIFI_DISCONNECTED, moves to PendingState and cancels the
        // alarm.
        assertEquals("WIFI_DISCONNECTED", broadcast(networkState(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED)));
        assertEquals("PendingState", Pref.create(app).getServiceState());
        assertTrue(messages().contains(app.getString(R.string.msg_wifi_connection_lost)));
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());

        // A CONNECTING broadcast starts no command at all.
        assertEquals(null, broadcast(networkState(NetworkInfo.State.CONNECTING, NetworkInfo.DetailedState.CONNECTING)));

        // Reconnecting returns to RunningState and arms exactly one alarm again.
        assertEquals("WIFI_CONNECTED", broadcast(networkState(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED)));
        assertEquals("RunningState", Pref.create(app).getServiceState());
        assertTrue(messages().contains(app.getString(R.string.msg_wifi_connected)));
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void bootArmsTheAlarmAgain() throws Exception {
        // The state is stored before buildModels, so the rebuilt models start from RunningState as
        // they would after a reboot.
        Pref.create(app).setServiceState("RunningState");
        buildModels();
        assertEquals("BOOT_COMPLETED", broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        // 900 * 1000 ms is the default interval of "900" that Pref stores, expressed in
        // milliseconds.
        assertEquals(900 * 1000, shadowOf(alarmManager()).getNextScheduledAlarm().interval);
        assertTrue(messages().contains(app.getString(R.string.msg_boot_completed)));
    }

    @Test
    public void unlockAndScreenOnQueueOneCheck() throws Exception {
        running();
        // Cancelling the repeating alarm ensures the next scheduled alarm found below is the
        // one-off check.
        alarmManager().cancel(shadowOf(alarmManager()).getNextScheduledAlarm().operation);

        long before = System.currentTimeMillis();
        assertEquals("SCREEN_ON", broadcast(new Intent(Intent.ACTION_USER_PRESENT)));
        ShadowAlarmManager.ScheduledAlarm check = shadowOf(alarmManager()).getNextScheduledAlarm();
        // The check is expected 5000 ms after the unlock, bounded by the clock readings taken
        // before and after the broadcast.
        assertTrue(check.triggerAtTime >= before + 5000 && check.triggerAtTime <= System.currentTimeMillis() + 5000);
        assertEquals("CHECK", shadowOf(check.operation).getSavedIntent().getStringExtra("command"));

        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
        // Called directly rather than through broadcast(), because that helper requires the intent
        // to resolve to Receiver.
        new ScreenStateReceiver().onReceive(app, screenOn);
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals("SCREEN_ON", command.getStringExtra("command"));
        handle(command);
        // SCREEN_ON after the unlock still leaves one alarm, so the two wake events together queue
        // a single check.
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void screenStateServiceRegistersAndUnregistersTheReceiver() throws Exception {
        ServiceController<ScreenStateService> controller = Robolectric.buildService(ScreenStateService.class,
                new Intent(app, ScreenStateService.class).putExtra("command", ScreenStateService.COMMAND_REGISTER));
        Service service = controller.create().startCommand(0, 1).get();
        drain();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).get(0) instanceof ScreenStateReceiver);
        assertTrue(messages().contains(app.getString(R.string.msg_register_screen_on_receiver)));

        // The same controller sends the unregister command with start id 2, after which the
        // service is expected to have stopped itself.
        controller.withIntent(new Intent(app, ScreenStateService.class).putExtra("command", ScreenStateService.COMMAND_UNREGISTER))
                .startCommand(0, 2);
        drain();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
        assertTrue(messages().contains(app.getString(R.string.msg_unregister_screen_on_receiver)));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
