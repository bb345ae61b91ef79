/*
 * Turns three system broadcasts into string commands for BackgroundService: boot completed becomes
 * BOOT_COMPLETED, a Wi-Fi network state change becomes WIFI_CONNECTED or WIFI_DISCONNECTED, and
 * unlocking the screen becomes SCREEN_ON. Each command is the Event constant's name, put in the
 * "command" extra and delivered through startService, where BackgroundService parses it back with
 * Event.valueOf.
 */
package jp.solvinor.wifireconnect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.model.Event;
import jp.solvinor.wifireconnect.service.BackgroundService;

public class Receiver extends BroadcastReceiver {

    private final Logger log = new Logger(Receiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "jp.solvinor.wifireconnect:Receiver");
        // A timed partial wake lock keeps the CPU awake for 200 ms while the service is being
        // started; it expires by itself, so no release call follows.
        lock.acquire(200);

        String action = intent.getAction();
        log.v("action=%s", action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent serviceIntent = new Intent(context, BackgroundService.class);
            serviceIntent.putExtra("command", Event.BOOT_COMPLETED.name());
            context.startService(serviceIntent);
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getExtras().getParcelable(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State state = info.getState();
            log.v("state=%s", state);

            // Only CONNECTED and DISCONNECTED map to an event; other states such as CONNECTING
            // leave command null, and then no service is started.
            Event command = null;
            if (state == NetworkInfo.State.CONNECTED) {
                command = Event.WIFI_CONNECTED;
            } else if (state == NetworkInfo.State.DISCONNECTED) {
                command = Event.WIFI_DISCONNECTED;
            }
            if (command != null) {
                Intent serviceIntent = new Intent(context, BackgroundService.class);
                serviceIntent.putExtra("command", command.name());
                context.startService(serviceIntent);
            }
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // 画面のロック解除は画面オンとして扱う.
            Intent serviceIntent = new Intent(context, BackgroundService.class);
            serviceIntent.putExtra("command", Event.SCREEN_ON.name());
            context.startService(serviceIntent);
        }
    }
}
