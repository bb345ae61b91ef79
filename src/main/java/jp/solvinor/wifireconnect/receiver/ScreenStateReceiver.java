/*
 * Forwards every broadcast it receives to BackgroundService as a SCREEN_ON command without
 * checking the action; ScreenStateService registers it at runtime with a filter for
 * ACTION_SCREEN_ON only.
 */
package jp.solvinor.wifireconnect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.model.Event;
import jp.solvinor.wifireconnect.service.BackgroundService;

public class ScreenStateReceiver extends BroadcastReceiver {
    private final Logger log = new Logger(ScreenStateReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {

        log.v();

        Intent serviceIntent = new Intent(context, BackgroundService.class);
        serviceIntent.putExtra("command", Event.SCREEN_ON.name());
        context.startService(serviceIntent);
    }
}
