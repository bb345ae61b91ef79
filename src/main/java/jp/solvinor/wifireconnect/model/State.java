/*
 * Runs the monitoring state machine as an enum of four states, each handling events and its own
 * entry actions. onEvent looks at an Event, may log, act on the alarm or reconnect through wifi,
 * and returns the next StateData, or null when it produces no transition. onStateChanged receives
 * the old and current data and performs entry actions keyed on the old state. check() is the
 * shared probe: it asks wifi for the Wi-Fi status and, when connected, for network access, and
 * yields ReconnectState when recovery is needed. The enum also owns a one-shot 5-second check
 * alarm that sends a CHECK command to BackgroundService.
 */
package jp.solvinor.wifireconnect.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.Utils;
import jp.solvinor.wifireconnect.model.Wifi.WifiResult;
import jp.solvinor.wifireconnect.model.v1.Log.LogType;
import jp.solvinor.wifireconnect.service.BackgroundService;

import org.jetbrains.annotations.Nullable;

public enum State {
    StopState {
        public void onStart(@NonNull Wifi wifi, @NonNull StateData current) {
        }

        // Stops the alarm on entry, except when coming from PendingState. PendingState's own entry
        // already stops the alarm unless it was entered from StopState.
        @Override
        public void onStateChanged(@NonNull StateData old, @NonNull StateData current, @NonNull Wifi wifi) {
            if (old.state != PendingState) {
                wifi.stopAlarm();
            }
        }

        @Nullable
        @Override
        public StateData onEvent(@NonNull Event event, @NonNull StateData current, @NonNull Wifi wifi) {
            // Events with no case here, such as STOP_BUTTON_CLICKED while stopped, leave this
            // null.
            StateData nextState = null;
            switch (event) {
                // Start goes to PendingState when Wi-Fi is off, inactive or still connecting. It
                // goes to RunningState when Wi-Fi is on or connected, and RunningState's entry
                // then starts the alarm because the old state is StopState.
                case START_BUTTON_CLICKED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_start_button_clicked);
                    WifiResult wifiResult = wifi.checkWifiStatus(false);
                    switch (wifiResult) {
                        case WIFI_OFF:
                            nextState = StateData.create(PendingState, null, null);
                            break;
                        case WIFI_INACTIVE:
                            nextState = StateData.create(PendingState, null, null);
                            break;
                        case WIFI_ON_SAVED_AP_FOUND:
                            nextState = StateData.create(RunningState, null, null);
                            break;
                        case WIFI_ON_SAVED_AP_NOT_FOUND:
                            nextState = StateData.create(RunningState, null, null);
                            break;
                        case CONNECTED:
                            nextState = StateData.create(RunningState, null, null);
                            break;
                        case WIFI_IN_PROGRESS:
                            nextState = StateData.create(PendingState, null, null);
                            break;
                    }
                    break;
                }
                // An alarm firing while stopped just stops the alarm again, and no check runs.
                case ALARM:
                    wifi.stopAlarm();
                    break;
            }

            return nextState;
        }

        @Override
        public boolean isRunning() {
            return false;
        }
    }, // 停止中

    RunningState {
        public void onStart(@NonNull Wifi wifi, @NonNull StateData current) {
        }

        // Starts the alarm when arriving from PendingState or StopState, or whenever isStarted is
        // false. Arriving from ReconnectState with started true does not start the alarm again.
        @Override
        public void onStateChanged(@NonNull StateData old, @NonNull StateData current, @NonNull Wifi wifi) {
            if (old.state == PendingState || old.state == StopState || !wifi.pref.isStarted()) {
                wifi.startAlarm();
            }
        }

        @Nullable
        @Override
        public StateData onEvent(@NonNull Event event, @NonNull StateData current, @NonNull Wifi wifi) {
            StateData nextState = null;
            switch (event) {
                case START_BUTTON_CLICKED: {
                    break;
                }
                case STOP_BUTTON_CLICKED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_stop_button_clicked);

                    nextState = StateData.create(StopState, null, null);
                    break;
                }
                // Starts the alarm again but returns no transition.
                case BOOT_COMPLETED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_boot_completed);

                    wifi.startAlarm();
                    break;
                }
                case CHECK: {
                    nextState = check(wifi);
                    break;
                }
                case WIFI_CONNECTED: {
                    break;
                }
                // Cancels any pending 5-second check and moves to PendingState, whose entry stops
                // the alarm.
                case WIFI_DISCONNECTED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_wifi_connection_lost);

                    cancelCheckSchedule(wifi);
                    nextState = StateData.create(PendingState, null, null);
                    break;
                }
                case RESTART: {
                    wifi.restart();
                    break;
                }
                // Only when check_screen_on is set, schedules a single check 5 seconds later
                // instead of checking at once.
                case SCREEN_ON: {
                    if (wifi.pref.getCheckScreenOn()) {
                        wifi.writeLog(LogType.OTHER, R.string.msg_screen_on);

                        setCheckSchedule(wifi);
                    }
                    break;
                }
                // Skips the probe when Utils.isWifiSleeping reports true, returning null.
                // Otherwise it logs and runs check, which may lead to ReconnectState.
                case ALARM: {
                    if (Utils.isWifiSleeping(wifi.context)) {
                        new Logger(this.getClass()).v("Wifiがスリープしている可能性があるのでチェックをスキップ");
                    } else {
                        wifi.writeLog(LogType.OTHER, R.string.msg_on_schedule);

                        nextState = check(wifi);
                    }
                    break;
                }
            }
            return nextState;
        }

        @Override
        public boolean isRunning() {
            return true;
        }
    }, // 通常状態

    PendingState {
        public void onStart(@NonNull Wifi wifi, @NonNull StateData current) {
        }

        @Override
        public void onStateChanged(@NonNull StateData old, @NonNull StateData current, @NonNull Wifi wifi) {
            // Stops the alarm unless arriving from StopState. While pending, progress comes from
            // Wi-Fi events or scheduled CHECKs, not alarm ticks.
            if (old.state != StopState) {
                wifi.stopAlarm();
            }
        }

        @Nullable
        @Override
        public StateData onEvent(@NonNull Event event, @NonNull StateData current, @NonNull Wifi wifi) {
            StateData nextState = null;
            switch (event) {
                case START_BUTTON_CLICKED: {
                    break;
                }
                case STOP_BUTTON_CLICKED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_stop_button_clicked);

                    nextState = StateData.create(StopState, null, null);
                    break;
                }
                case BOOT_COMPLETED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_boot_completed);

                    break;
                }
                case CHECK: {
                    nextState = check(wifi);
                    break;
                }
                // Returns to RunningState, whose entry starts the alarm because the old state is
                // PendingState.
                case WIFI_CONNECTED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_wifi_connected);

                    nextState = StateData.create(RunningState, null, null);
                    break;
                }
                // Stays pending and only cancels a scheduled check.
                case WIFI_DISCONNECTED: {
                    cancelCheckSchedule(wifi);
                    break;
                }
                case RESTART: {
                    break;
                }
                case SCREEN_ON: {
                    if (wifi.pref.getCheckScreenOn()) {
                        wifi.writeLog(LogType.OTHER, R.string.msg_screen_on);

                        setCheckSchedule(wifi);
                    }
                    break;
                }
                // An alarm while pending stops the alarm again without checking.
                case ALARM: {
                    wifi.stopAlarm();
                    break;
                }
            }
            return nextState;
        }

        @Override
        public boolean isRunning() {
            return true;
        }
    }, // 状態変化を待ちながら監視中

    ReconnectState {
        // Lives only in the ReconnectState constant body and is used for its event tracing.
        private Logger log = new Logger(this.getClass());

        public void onStart(@NonNull Wifi wifi, @NonNull StateData current) {
        }

        // Every entry into ReconnectState, from any old state, calls wifi.reconnect().
        @Override
        public void onStateChanged(@NonNull StateData old, @NonNull StateData current, @NonNull Wifi wifi) {
            wifi.reconnect();
        }

        @Nullable
        @Override
        public StateData onEvent(@NonNull Event event, @NonNull StateData current, @NonNull Wifi wifi) {
            StateData nextState = null;
            switch (event) {
                case START_BUTTON_CLICKED: {
                    break;
                }
                case STOP_BUTTON_CLICKED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_stop_button_clicked);

                    nextState = StateData.create(StopState, null, null);
                    break;
                }
                // Leaves reconnecting for RunningState and starts the alarm here. RunningState's
                // entry from ReconnectState starts the alarm only if isStarted is false.
                case BOOT_COMPLETED: {
                    wifi.writeLog(LogType.OTHER, R.string.msg_boot_completed);

                    nextState = StateData.create(RunningState, null, null);
                    wifi.startAlarm();
                    break;
                }
                // If check still yields ReconnectState, recovery is still needed, so reconnect is
                // retried here at once.
                case CHECK: {
                    nextState = check(wifi);
                    if (nextState != null && nextState.state == ReconnectState) {
                        wifi.reconnect();
                    }
                    break;
                }
                case WIFI_CONNECTED: {
                    log.d("reconnectState: WIFI_CONNECTED: to RunningState");
                    wifi.writeLog(LogType.OTHER, R.string.msg_wifi_connected);

                    nextState = StateData.create(RunningState, null, null);
                    break;
                }
                case WIFI_DISCONNECTED: {
                    log.v("reconnectState: WIFI_DISCONNECTED");
                    break;
                }
                case RESTART: {
                    wifi.restart();
                    break;
                }
                case SCREEN_ON: {
                    log.v("reconnectState: SCREEN_ON");

                    if (wifi.pref.getCheckScreenOn()) {
                        wifi.writeLog(LogType.OTHER, R.string.msg_screen_on);

                        setCheckSchedule(wifi);
                    }
                    break;
                }
                // Alarm ticks are only logged while reconnecting, and no check runs. Progress
                // comes from a CHECK or a Wi-Fi event.
                case ALARM: {
                    log.v("reconnectState: ALARM");
                    break;
                }
            }
            return nextState;
        }

        @Override
        public boolean isRunning() {
            return true;
        }
    }; // 再接続中

    /**
     * Sets a one-shot RTC_WAKEUP alarm 5 * 1000 = 5000 ms from now. AlarmManager replaces an
     * earlier alarm with an equal intent, so repeated SCREEN_ON events leave a single check 5
     * seconds after the last one.
     */
    protected void setCheckSchedule(Wifi wifi) {
        AlarmManager am = (AlarmManager) wifi.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(wifi);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 1000, pendingIntent);
    }

    /**
     * Builds an intent equal to the one used by setCheckSchedule, so this cancel matches that
     * alarm.
     */
    protected void cancelCheckSchedule(Wifi wifi) {
        AlarmManager am = (AlarmManager) wifi.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(wifi);
        am.cancel(pendingIntent);
    }

    /**
     * Uses the fixed CHECK action, the BackgroundService component and Wifi.REQUEST_CODE, so every
     * call yields an equal intent. The "command" extra carries the name of Event.CHECK.
     */
    private PendingIntent createPendingIntent(Wifi wifi) {
        Intent serviceIntent = new Intent(wifi.context.getApplicationContext(), BackgroundService.class);
        serviceIntent.setAction("jp.solvinor.wifireconnect.Event.CHECK");
        serviceIntent.putExtra("command", Event.CHECK.name());
        return PendingIntent.getService(wifi.context.getApplicationContext(), Wifi.REQUEST_CODE, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Maps the Wi-Fi probe to a transition. WIFI_INACTIVE, either saved-AP result, or CONNECTED
     * with a FAILED access check give ReconnectState with null returnTo and phase. WIFI_OFF,
     * WIFI_IN_PROGRESS and CONNECTED with any other access result give null. Example: connected
     * but access FAILED yields ReconnectState.
     */
    @Nullable
    protected StateData check(Wifi wifi) {
        StateData nextState = StateData.create(ReconnectState, null, null);
        try {
            WifiResult wifiResult = wifi.checkWifiStatus(true);
            switch (wifiResult) {
                case WIFI_OFF:
                    // Wifiオフのときは外部の状態変化待ち
                    return null;
                case WIFI_INACTIVE:
                    // 復帰対象
                    return nextState;
                case WIFI_ON_SAVED_AP_FOUND:
                    // 復帰対象
                    return nextState;
                case WIFI_ON_SAVED_AP_NOT_FOUND:
                    // 復帰対象
                    return nextState;
                case CONNECTED:
                    switch (wifi.checkNetworkAccess()) {
                        case FAILED:
                            // 復帰対象
                            return nextState;
                        default:
                            // 正常
                            return null;
                    }
                case WIFI_IN_PROGRESS:
                    // 接続処理中
                    return null;
            }
        } catch (InterruptedException e) {
            // An interrupted probe is logged as an error and then falls through to return null.
            wifi.writeLog(LogType.ERROR, R.string.msg_check_interrupted);
        }
        // Reached after an interrupt, or for a result no case above lists.
        return null;
    }

    /**
     * False only for StopState. Pending and reconnecting states count as running.
     */
    public abstract boolean isRunning();

    abstract void onStart(@NonNull Wifi wifi, @NonNull StateData current);

    abstract void onStateChanged(@NonNull StateData old, @NonNull StateData current, @NonNull Wifi wifi);

    @Nullable
    abstract StateData onEvent(@NonNull Event event, @NonNull StateData current, @NonNull Wifi wifi);

    /**
     * Carried in StateData.phase. Every StateData built in this enum passes null for it.
     */
    public enum Phase {
        RECONNECT, REBOOT
    }
}
