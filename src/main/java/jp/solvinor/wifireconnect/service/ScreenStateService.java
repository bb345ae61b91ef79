/*
 * Keeps a ScreenStateReceiver registered on the application context while the service runs, driven
 * by an int "command" extra: COMMAND_REGISTER adds it, and COMMAND_UNREGISTER removes it and stops
 * the service. register and unregister each check the receiver field, so repeated commands neither
 * register twice nor unregister an absent receiver, and each change is written to the log model.
 * onDestroy unregisters too, so destroying the service also removes the receiver.
 */
package jp.solvinor.wifireconnect.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.model.Models;
import jp.solvinor.wifireconnect.model.v1.Log;
import jp.solvinor.wifireconnect.receiver.ScreenStateReceiver;

/**
 * Screen state （画面が On になった）を処理する.
 * */
public final class ScreenStateService extends Service {

    public final static int COMMAND_UNREGISTER = 100;
    public final static int COMMAND_REGISTER = 200;

    private final Logger log = new Logger(ScreenStateService.class);

    private ScreenStateReceiver screenOnReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is what a sticky restart by the system delivers; the service then
        // registers nothing and returns START_NOT_STICKY.
        if (intent == null) {
            log.d("return: intent == null");
            return START_NOT_STICKY;
        }

        int command = intent.getIntExtra("command", -1);
        log.v("command=%d", command);

        if (command == COMMAND_UNREGISTER) {
            unregister();
            stopSelf();
        } else if (command == COMMAND_REGISTER) {
            register();
        }

        // Any other value, including the -1 default for a missing extra, changes nothing but still
        // returns START_STICKY.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        log.v();
        unregister();

    }

    @Override
    public IBinder onBind(Intent intent) {return null;}

    private void register() {

        log.v();
        if (screenOnReceiver == null) {

            Models.actionModel(models -> models.logModel.writeLog(Log.LogType.OTHER, getString(R.string.msg_register_screen_on_receiver)));

            screenOnReceiver = new ScreenStateReceiver();

            // 画面オンのイベントは動的に登録したレシーバーで受信する.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            // Registering and unregistering both go through the application context, which must
            // match for unregisterReceiver to find this receiver.
            getApplicationContext().registerReceiver(screenOnReceiver, filter);
        }
    }

    private void unregister() {

        log.v();
        if (screenOnReceiver != null) {
            Models.actionModel(models -> models.logModel.writeLog(Log.LogType.OTHER, getString(R.string.msg_unregister_screen_on_receiver)));

            getApplicationContext().unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
    }
}
