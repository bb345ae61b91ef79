/*
 * Runs each command on the IntentService worker thread, one intent at a time. A String "command"
 * extra is parsed as an Event and handed to the wifi model while a partial wake lock is held, and
 * an intent without one is taken as a request to cancel the alarm tied to Wifi.REQUEST_CODE. The
 * wake lock sits in a field guarded by lock, is created lazily, and is released and cleared in
 * finally, so each handled command starts with a fresh lock.
 */
package jp.solvinor.wifireconnect.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.model.Event;
import jp.solvinor.wifireconnect.model.Models;
import jp.solvinor.wifireconnect.model.Pref;
import jp.solvinor.wifireconnect.model.Wifi;

/**
 * 背景動作を処理する.
 * */
public final class BackgroundService extends IntentService {

    private Logger log = new Logger(BackgroundService.class);

    private PowerManager.WakeLock wakeLock;
    private final Object lock = new Object();

    public BackgroundService() {
        super("service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Pref pref = Pref.create(this);

        if (intent == null) {
            log.d("return: onHandleIntent intent == null");
            return;
        }

        String commandName = intent.getStringExtra("command");
        log.v("command=%s", commandName);
        // getStringExtra yields null when the extra is missing or was stored as another type, such
        // as an int.
        if (commandName == null) {
            // 文字列以外のコマンドで起動された場合はアラームを取り消す.
            int intCommand = intent.getIntExtra("command", -1);
            log.e("onStart command=%s", intCommand);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // This cancels only an alarm set with request code Wifi.REQUEST_CODE and an intent that
            // filterEquals this one. Extras are not compared.
            PendingIntent pi = PendingIntent.getService(this, Wifi.REQUEST_CODE, intent, 0);
            am.cancel(pi);
            return;
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        synchronized (lock) {
            // WakeLock の取得.
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "jp.solvinor.wifireconnect:BackgroundService");
                log.v("newWakeLock %s isHeld=%b", wakeLock, wakeLock.isHeld());
            }
            if (!wakeLock.isHeld()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // [JELLY_BEAN]
                    long timeout = pref.getTimeout() * 10 * 1000; // *10
                    wakeLock.acquire(timeout);
                    log.v("acquire wakeLock %s timeout=%d", wakeLock, timeout);
                } else {
                    // Before Jelly Bean the lock has no timeout and depends only on the release in
                    // the finally block.
                    wakeLock.acquire();
                    log.v("acquire wakeLock %s", wakeLock);
                }
            }
        }

        try {
            // イベントを処理する.
            Event command;
            try {
                command = Event.valueOf(commandName);
            } catch (IllegalArgumentException ignore) {
                log.e("未知のイベント: %s", commandName);
                // Returning here still runs the finally block, so the wake lock acquired above is
                // released.
                return;
            }
            Models.blockingGet().wifi.handleEvent(command);
        } finally {
            // WakeLock の解放.
            synchronized (lock) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    log.v("release wakeLock %s", wakeLock);
                    wakeLock.release();
                    // Clearing the field makes the next intent create a new lock instead of
                    // reusing this released one.
                    wakeLock = null;
                }
            }
        }
        log.v("end");
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.v();
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        log.v();
        super.onDestroy();
    }
}
