/*
 * Runs a Wi-Fi watchdog as a state machine that survives restarts. handleEvent passes each Event
 * to the current State, and changeState stores the StateData it returns under stateLock.
 * changeState also writes that StateData to Pref so initState can restore it, and publishes state
 * changes to the subject. The State callbacks call back into the public checks here:
 * checkWifiStatus classifies the adapter and supplicant state, checkNetworkAccess tests
 * connectivity by gateway ping or HTTP GET, and reconnect joins the strongest saved access point
 * or toggles the adapter. startAlarm and stopAlarm schedule and cancel the repeating check through
 * AlarmManager, and every message goes through a LogGroup that ties one event's log rows to a
 * parent id.
 */
package jp.solvinor.wifireconnect.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.DateTimeUtils;
import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.Utils;
import jp.solvinor.wifireconnect.model.v1.Log;
import jp.solvinor.wifireconnect.model.v1.Log.LogType;
import jp.solvinor.wifireconnect.service.BackgroundService;
import jp.solvinor.wifireconnect.service.ScreenStateService;

import org.jetbrains.annotations.NotNull;

import rx.subjects.Subject;

public final class Wifi {

    private final Logger log = new Logger(Wifi.class);

    /**
     * Request code shared by every PendingIntent built in createOperation, so the one stopAlarm
     * builds addresses the same alarm that startAlarm set.
     */
    public static final int REQUEST_CODE = 11111;

    /**
     * Notification id that reconnect passes to Utils.notifyMessage for both the reconnected
     * message and the adapter-rebooted message.
     */
    private static final int NOTIFY_ID = 1;

    final Context context;

    /**
     * Holds settings (interval, timeout, check method, screen-on watch) and the persisted state,
     * phase and return-to names.
     */
    final Pref pref;

    private final LogModel logModel;

    /**
     * Receives the new StateData only when the State enum itself changes, not on phase-only
     * changes.
     */
    private final Subject<StateData, StateData> stateEventSubject;

    /**
     * Written only under stateLock; handleEvent reads it without the lock and relies on volatile
     * for visibility.
     */
    private volatile StateData state;

    /**
     * Held while initState and changeState swap state and while isRunning reads it, so isRunning
     * waits for a swap in progress.
     */
    private final Object stateLock = new Object();

    /**
     * Group for the event being handled; replaced at the start of each handleEvent and created
     * lazily by getLogGroup for writes made before the first event.
     */
    private LogGroup logGroup;

    private Wifi(Context context, Pref pref, LogModel logModel,
                 Subject<StateData, StateData> stateEventSubject) {
        this.context = context;
        this.pref = pref;
        this.logModel = logModel;
        this.stateEventSubject = stateEventSubject;
        // Restoring runs last so every field the State's onStart may use is already set.
        initState(pref);
    }

    /**
     * The constructor restores the persisted state and calls its onStart, so the returned instance
     * is already in that state.
     */
    @NotNull
    public static Wifi create(Context context, Pref pref, LogModel logModel,
                              Subject<StateData, StateData> stateEventSubject) {
        return new Wifi(context, pref, logModel, stateEventSubject);
    }

    /**
     * Rebuilds the StateData from the three Pref strings. A missing service state name, or any
     * name rejected with IllegalArgumentException, leaves newState null and falls back to
     * StopState with no return-to and no phase.
     */
    private void initState(@NotNull Pref pref) {
        StateData newState = null;
        try {
            String name = pref.getServiceState();
            if (name != null) {
                newState = StateData.create(State.valueOf(name),
                        Utils.parseEnum(pref.getReturnTo(), State.class),
                        Utils.parseEnum(pref.getPhase(), State.Phase.class)
                );
            }
        } catch (IllegalArgumentException e) {
            log.d(e, "");
        }
        if (newState == null) {
            newState = StateData.create(State.StopState, null, null);
        }
        // State is published before onStart runs, so callbacks that reach isRunning or handleEvent
        // see the restored value.
        synchronized (stateLock) {
            state = newState;
        }
        newState.state.onStart(this, state);
        log.v("state=%s", newState.state.name());
    }

    /**
     * Each event gets a fresh LogGroup, so every row it writes hangs off the first row's id. A
     * null result from onEvent means the machine stays where it is and nothing is persisted.
     */
    public void handleEvent(@NotNull Event event) {
        log.v("current state=%s, phase=%s, event=%s", state.state.name(), state.phase,
                event.name());
        logGroup = new LogGroup();
        StateData curState = state;
        StateData newState = curState.state.onEvent(event, curState, this);
        if (newState != null) {
            changeState(newState);
        }
    }

    /**
     * Swaps state under the lock, then persists all three parts to Pref on every call, even when
     * nothing changed, so initState resumes the same state and phase after a restart.
     */
    private void changeState(@NotNull StateData newState) {
        StateData oldState;
        synchronized (stateLock) {
            oldState = state;
            state = newState;
        }
        pref.setServiceState(newState.state.name());
        pref.setPhase(Utils.enumName(newState.phase));
        pref.setReturnTo(Utils.enumName(newState.returnTo));
        // Only a change of State enum triggers onStateChanged and a subject emission; a move
        // between two Phase values of the same State is just logged.
        if (newState.state != oldState.state) {
            log.v("state変更 %s -> %s", oldState.state, newState.state);
            newState.state.onStateChanged(oldState, newState, this);
            stateEventSubject.onNext(newState);
        } else if (!Utils.equals(newState.phase, oldState.phase)) {
            log.v("phase変更 %s -> %s", oldState.phase, newState.phase);
            // フェイズの変化は特に通知しない。
        }
    }

    public void writeLog(@NotNull LogType type, @NotNull String message) {
        getLogGroup().writeLog(type, message);
    }

    public void writeLog(@NotNull LogType type, int resourceId) {
        getLogGroup().writeLog(type, context.getString(resourceId));
    }

    @NotNull
    private LogGroup getLogGroup() {
        if (logGroup == null) {
            logGroup = new LogGroup();
        }
        return logGroup;
    }

    /**
     * Reads under stateLock, so a caller blocks while changeState or initState is swapping the
     * value.
     */
    public boolean isRunning() {
        // ステート情報のロックが取れるまで待つ。
        synchronized (stateLock) {
            return state.state.isRunning();
        }
    }

    ///////////////////////////////////////////////////////////////
    // WiFi状態チェック

    @NotNull
    public WifiResult checkWifiStatus(boolean logMessage) {
        // Classifies Wi-Fi status in a fixed order while holding a WifiLock that the finally
        // releases. An adapter that is not enabled gives WIFI_OFF, a supplicant mid-handshake
        // gives WIFI_IN_PROGRESS, INACTIVE gives WIFI_INACTIVE and a usable connection gives
        // CONNECTED. Otherwise the scan decides between saved AP found and not found. logMessage
        // controls only the progress lines; the no-AP message is written regardless.
        WifiManager wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        WifiLock lock = wifi.createWifiLock("checkWifiStatus");
        lock.acquire();
        try {
            // Any adapter state other than ENABLED, including ENABLING and DISABLING, counts as
            // off.
            if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                if (logMessage) {
                    writeLog(LogType.OTHER, context.getString(R.string.msg_wifi_status_disabled));
                }
                return WifiResult.WIFI_OFF;
            }

            if (logMessage) {
                writeLog(LogType.OTHER, context.getString(R.string.msg_wifi_status_enabled));
            }

            WifiInfo wifiInfo = wifi.getConnectionInfo();

            // 接続情報を表示
            if (logMessage) {
                showWifiInfo(wifiInfo);
            }

            if (inProgress(wifiInfo)) {
                return WifiResult.WIFI_IN_PROGRESS;
            }

            // Checked after inProgress because inProgress treats INACTIVE as settled.
            if (wifiInfo.getSupplicantState() == SupplicantState.INACTIVE) {
                return WifiResult.WIFI_INACTIVE;
            }


            if (validityOf(wifiInfo)) {
                if (logMessage) {
                    writeLog(LogType.OTHER, context.getString(R.string.msg_wifi_connection_connected));
                }
                return WifiResult.CONNECTED;
            } else {
                if (logMessage) {
                    writeLog(LogType.OTHER,
                            context.getString(R.string.msg_wifi_connection_disconnected));
                }
            }

            // 利用可能な設定済みのアクセスポイントを探す。
            if (getReachableConfiguredNetworks(wifi).size() == 0) {
                // Reached only when the connection is not valid; no saved network among the scan
                // results means reconnect has nothing to join.
                log.d("保存されたアクセスポイントは見つかりませんでした。");
                writeLog(LogType.OTHER, R.string.msg_no_ap);
                return WifiResult.WIFI_ON_SAVED_AP_NOT_FOUND;
            }

            log.d("保存されたアクセスポイントが見つかりました。");
            return WifiResult.WIFI_ON_SAVED_AP_FOUND;
        } finally {
            lock.release();
        }

    }

    /**
     * COMPLETED, DISCONNECTED, DORMANT, INACTIVE and INTERFACE_DISABLED count as settled. Every
     * other supplicant state, such as SCANNING or ASSOCIATING, counts as an attempt under way, and
     * checkWifiStatus then returns WIFI_IN_PROGRESS.
     */
    private boolean inProgress(@NotNull WifiInfo wifiInfo) {
        boolean result = false;
        switch (wifiInfo.getSupplicantState()) {
            case COMPLETED:
            case DISCONNECTED:
            case DORMANT:
            case INACTIVE:
            case INTERFACE_DISABLED:
                break;

            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Outcomes of checkWifiStatus; reconnect handles WIFI_ON_SAVED_AP_FOUND and WIFI_OFF specially
     * and treats the rest alike.
     */
    public enum WifiResult {
        CONNECTED,
        WIFI_ON_SAVED_AP_FOUND,
        WIFI_ON_SAVED_AP_NOT_FOUND,
        WIFI_IN_PROGRESS,
        WIFI_INACTIVE,
        WIFI_OFF
    }

    /**
     * A null SSID writes only "SSID:none"; otherwise the supplicant state, the dotted IP from
     * formatIPAddress and the link speed go into one OTHER log row.
     */
    private void showWifiInfo(@NotNull WifiInfo wifiInfo) {
        String ssid = wifiInfo.getSSID();
        if (ssid != null) {
            writeLog(LogType.OTHER, "SSID:" + ssid
                    + " State:" + wifiInfo.getSupplicantState()
                    + " IP-Address:" + formatIPAddress(wifiInfo.getIpAddress())
                    + " Link-Speed:" + wifiInfo.getLinkSpeed() + "Mbps");
        } else {
            writeLog(LogType.OTHER, "SSID:none");
        }
    }

    /**
     * A connection counts only when the SSID is known, the supplicant reached COMPLETED and an IP
     * is assigned; while associated with no address yet, getIpAddress is 0 and the result is
     * false.
     */
    private boolean validityOf(@NotNull WifiInfo wifiInfo) {
        return wifiInfo.getSSID() != null
                && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
                && wifiInfo.getIpAddress() != 0;
    }

    /**
     * Matches saved configurations to the latest scan results by SSID and returns one AccessPoint
     * per matching scan entry, so two BSSIDs broadcasting one saved SSID give two entries. A null
     * configured list or a null scan list contributes nothing.
     */
    @NotNull
    private List<AccessPoint> getReachableConfiguredNetworks(@NotNull WifiManager wifi) {
        // 設定されたアクセスポイント一覧を取得
        Map<String, WifiConfiguration> savedAps = new HashMap<>();
        List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration conf : configuredNetworks) {
                // Saved SSIDs carry surrounding quotes while ScanResult.SSID is bare, so the
                // quotes are stripped before keying; with duplicate SSIDs the later configuration
                // wins.
                savedAps.put(conf.SSID.replace("\"", ""), conf);
            }
        }

        // 付近のアクセスポイント一覧を取得
        List<ScanResult> scanResults = wifi.getScanResults();

        // 設定済みで、かつ付近にあるものを抽出
        List<AccessPoint> ret = new ArrayList<>();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                WifiConfiguration savedConf = savedAps.get(scanResult.SSID);
                if (savedConf != null) {
                    AccessPoint ap = new AccessPoint();
                    ap.conf = savedConf;
                    ap.scanResult = scanResult;
                    ret.add(ap);
                }
            }
        }
        return ret;
    }

    @NotNull
    public NetResult checkNetworkAccess() throws InterruptedException {
        // A check method of "ping" pings the gateway and any other value uses HTTP GET;
        // InterruptedException from the retry sleeps propagates to the caller.
        WifiManager wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        WifiLock lock = wifi.createWifiLock("checkNetworkAccess");
        lock.acquire();
        try {
            if (pref.getCheckMethod().equals("ping")) {
                // ゲートウェイをPingで監視する方式。
                return checkGateway(wifi) ? NetResult.OK : NetResult.FAILED;
            } else {
                // ネットがつながるかどうかを確認する。
                writeLog(LogType.OTHER, context.getString(R.string.msg_check_internet_connection));
                return checkHttp() ? NetResult.OK : NetResult.FAILED;
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Runs up to three rounds of requestHttp and stops at the first success. Each failed round,
     * the third included, is followed by a one-second sleep, so three failures take about three
     * seconds plus request time.
     */
    private boolean checkHttp() throws InterruptedException {
        boolean getResult = false; // HTTP GETの結果
        for (int i = 0; i < 3 && !getResult; i++) {
            getResult = requestHttp();

            // うまくいかなかったら1秒待って次のルーチンへ。
            if (!getResult) {
                Thread.sleep(1000);
            }
        }
        return getResult;
    }

    /**
     * The second URL is requested only when the first fails, because || short-circuits; one
     * success or failure row is logged per round.
     */
    private boolean requestHttp() {
        boolean result;
        if (httpget("http://connectivity-check.example/wifireconnect/ok.txt")
                || httpget("http://connectivity-test.example/wifireconnect.txt")) {
            writeLog(LogType.SUCCESS, context.getString(R.string.msg_communication_was_successful));
            result = true;
        } else {
            writeLog(LogType.FAILURE, context.getString(R.string.msg_communication_failed));
            result = false;
        }
        return result;
    }
    /**
     * Succeeds once a response code is read, whatever its value, so a 404 or 500 still counts as
     * reachable; any exception, timeouts included, returns false. The Pref timeout is in seconds:
     * 5 gives 5000 ms for both connecting and reading.
     */
    private boolean httpget(String urlStr) {
        boolean success = true;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            log.v("HTTP GET: %s", url);
            int timeout = pref.getTimeout() * 1000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            try {
                conn.connect();

                // 応答コードを取得する。
                int code = conn.getResponseCode();
                log.v("code: %d", code);
            } finally {
                // Disconnect runs in finally so the connection is dropped even when
                // getResponseCode throws.
                conn.disconnect();
            }
        } catch (Exception ex) {
            log.d(ex, "");
            success = false;
        }
        return success;
    }

    /**
     * Pings up to three times and stops on OK or INVALID_GATEWAY; only FAILURE sleeps one second
     * and retries. result is never null at the end because the loop runs at least once.
     */
    private boolean checkGateway(@NotNull WifiManager wifi) throws InterruptedException {
        // ゲートウェイをPingで監視する方式。
        GateWayResult result = null;
        for (int i = 0; i < 3; i++) {
            result = pingGateway(wifi);
            if (result == GateWayResult.OK || result == GateWayResult.INVALID_GATEWAY) {
                break;
            } else {
                // 1秒待って次のルーチンへ。
                Thread.sleep(1000);
            }
        }
        return result == GateWayResult.OK;
    }

    @NotNull
    private GateWayResult pingGateway(@NotNull WifiManager wifi) {
        DhcpInfo dhcpInfo = wifi.getDhcpInfo();
        GateWayResult result;
        // Missing DHCP information and a zero gateway both give INVALID_GATEWAY, which ends
        // checkGateway's retries.
        if (dhcpInfo == null) {
            writeLog(LogType.FAILURE, context.getString(R.string.msg_gateway_is_not_found));
            result = GateWayResult.INVALID_GATEWAY;
        } else {
            int gateway = dhcpInfo.gateway;
            // DhcpInfo.gateway holds the first octet in its lowest byte, so the shifts lay the
            // address out in order for getByAddress; 0x0101A8C0 becomes the bytes 192, 168, 1, 1.
            byte[] gatewayAddr = new byte[]{
                    (byte) (gateway & 0xff),
                    (byte) ((gateway >> 8) & 0xff),
                    (byte) ((gateway >> 16) & 0xff),
                    (byte) ((gateway >> 24) & 0xff)
            };
            String gatewayStr = formatIPAddress(gateway);
            writeLog(LogType.OTHER, context.getString(R.string.msg_check_gateway, gatewayStr));

            // ゲートウェイアドレスゼロであればエラーとする。
            if (gateway == 0) {
                writeLog(LogType.FAILURE,
                        context.getString(R.string.msg_gateway_address_is_invalid));
                result = GateWayResult.INVALID_GATEWAY;
            } else {
                try {
                    int timeout = pref.getTimeout() * 1000;
                    InetAddress addr = InetAddress.getByAddress(gatewayAddr);
                    // isReachable waits up to the Pref timeout in milliseconds. Unreachable and
                    // IOException both fall through to FAILURE, while UnknownHostException returns
                    // INVALID_GATEWAY.
                    if (addr.isReachable(timeout)) {
                        writeLog(LogType.SUCCESS, context.getString(R.string.msg_gateway_is_reachable));
                        return GateWayResult.OK;
                    } else {
                        writeLog(LogType.FAILURE,
                                context.getString(R.string.msg_gateway_is_unreachable));
                    }
                } catch (UnknownHostException e) {
                    writeLog(LogType.ERROR, context.getString(R.string.msg_unknown_host));
                    // 不明なホストの場合は INVALID_GATEWAY を返す。
                    return GateWayResult.INVALID_GATEWAY;
                } catch (IOException e) {
                    writeLog(LogType.ERROR,
                            context.getString(R.string.msg_communication_failed_io_exception));
                }
                result = GateWayResult.FAILURE;
            }
        }
        return result;
    }

    @NotNull
    private String formatIPAddress(int ip) {
        byte[] ipBytes = new byte[]{
                (byte) (ip & 0xff),
                (byte) ((ip >> 8) & 0xff),
                (byte) ((ip >> 16) & 0xff),
                (byte) ((ip >> 24) & 0xff)
        };
        return (ipBytes[0] & 0xff) + "."
                + (ipBytes[1] & 0xff) + "."
                + (ipBytes[2] & 0xff) + "."
                + (ipBytes[3] & 0xff);
    }

    /**
     * Drops the screen-on watch when the setting is off, then reschedules; startAlarm registers
     * the watch again when the setting is on.
     */
    public void restart() {
        // 画面オン監視が無効な設定なら監視を解除する。
        if (!pref.getCheckScreenOn()) {
            unregisterScreenOn();
        }
        startAlarm();
    }

    /**
     * Outcome of one gateway ping; INVALID_GATEWAY ends checkGateway's retries early.
     */
    private enum GateWayResult {
        OK,
        FAILURE,
        INVALID_GATEWAY
    }

    /**
     * Pairs a saved configuration with a scan entry of the same SSID, so reconnect can compare
     * signal levels and still have the networkId and BSSID.
     */
    private final class AccessPoint {
        WifiConfiguration conf;
        ScanResult scanResult;
    }

    ///////////////////////////////////////////////////////////////
    // WiFi再接続

    public void reconnect() {

        // Re-runs checkWifiStatus without progress logging. A saved AP in range is joined directly
        // and WIFI_OFF returns at once. Every other result, or a saved AP gone by the second scan,
        // falls to the adapter off-and-on toggle below. An interrupt during any wait is logged as
        // an error and ends the method.
        WifiManager wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

        // 付近のアクセスポイントを確認して、
        // 設定されたアクセスポイントのうち、最も高い電波強度のものを探す。
        try {
            WifiResult wifiResult = checkWifiStatus(false);
            log.v("checkWifiStatus:%s", wifiResult);
            switch (wifiResult) {
                default:
                    break;
                case WIFI_ON_SAVED_AP_FOUND: {
                    // Scans again rather than reusing checkWifiStatus's list, so the candidate set
                    // can be empty by now.
                    List<AccessPoint> aps = getReachableConfiguredNetworks(wifi);
                    AccessPoint highest = null;
                    for (AccessPoint ap : aps) {
                        // compareSignalLevel is positive when the first RSSI is stronger, as with
                        // -50 against -70 dBm, so highest ends as the strongest saved network in
                        // range; ties keep the earlier entry.
                        if (highest == null ||
                                WifiManager.compareSignalLevel(ap.scanResult.level, highest.scanResult.level) > 0) {
                            highest = ap;
                        }
                    }
                    if (highest != null) {
                        writeLog(LogType.OTHER, context.getString(R.string.msg_conn, highest.conf.SSID));
                        // With true as the second argument the other configured networks are
                        // disabled, so the device tries only this one.
                        wifi.enableNetwork(highest.conf.networkId, true);

                        WifiInfo info;
                        int timeout = 10000;
                        // Polls every 100 ms until validityOf holds; after 100 failed polls, about
                        // 10 seconds, it logs the failure and returns without trying the toggle.
                        while (!validityOf(info = wifi.getConnectionInfo())) {
                            Thread.sleep(100);
                            timeout -= 100;
                            if (timeout <= 0) {
                                writeLog(LogType.OTHER, context.getString(R.string.msg_cant_connect, highest.conf.SSID));
                                return;
                            }
                        }
                        writeLog(LogType.OTHER, R.string.msg_connected);
                        showWifiInfo(info);
                        // Passes the chosen AP's BSSID and the group's parent log id along with
                        // the notification text.
                        Utils.notifyMessage(NOTIFY_ID, context.getString(R.string.notify_reconnected), highest.scanResult.BSSID,
                                getLogGroup().parentLogId, context);
                        return;
                    } else {
                        writeLog(LogType.OTHER, context.getString(R.string.msg_no_ap));

                    }
                    break;
                }
                case WIFI_OFF:
                    return;
            }

            // それ以外の場合は、Wi-Fiを OFF して ON にする。
            if (Utils.isWifiSleeping(context)) {
                // When Utils.isWifiSleeping reports true the toggle is skipped and only a debug
                // line is written.
                log.v("Wi-Fiがスリープしている可能性があるのでWifiリブートを回避しました。");
            } else {
                writeLog(LogType.OTHER, context.getString(R.string.msg_disable_wifi));
                wifi.setWifiEnabled(false);
                // Enabling is sent only after the adapter reports fully disabled, polled for at most
                // 10000 ms.
                int timeout = 10000;
                while (wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                    Thread.sleep(100);
                    timeout -= 100;
                    if (timeout <= 0) {
                        writeLog(LogType.OTHER, context.getString(R.string.msg_cant_disable_wifi));
                        return;
                    }
                }
                writeLog(LogType.OTHER, context.getString(R.string.msg_enable_wifi));
                // Enabling is requested without waiting for the adapter to come up; the
                // notification follows immediately.
                wifi.setWifiEnabled(true);
                Utils.notifyMessage(NOTIFY_ID, context.getString(R.string.notify_wifi_rebooted), null,
                        getLogGroup().parentLogId, context);
            }
        } catch (InterruptedException e) {
            writeLog(LogType.ERROR, context.getString(R.string.msg_interrupted_enable_wifi));
        }

    }

    /**
     * Schedules a repeating alarm that wakes the device, first due one interval from now. The Pref
     * interval is in seconds: 300 gives 300000 ms, a first run five minutes out and repeats about
     * every five minutes. Repeats are inexact, so the system may batch them. createOperation's
     * fresh PendingIntent replaces any earlier one.
     */
    public void startAlarm() {
        PendingIntent operation = createOperation();
        long interval = pref.getInterval() * 1000;
        long time = System.currentTimeMillis() + interval;

        AlarmManager alarmManager
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, interval, operation);
        // 開始フラグを立てる。
        pref.setStarted(true);

        // 日時パターンを組み立てる。
        StringBuilder sb = new StringBuilder();
        DateTimeUtils.getMonthDateNumericPattern(context, true, sb);
        sb.append(' ');
        DateTimeUtils.getHourMinuteSecondPattern(context, true, sb);
        writeLog(LogType.OTHER, context.getString(R.string.msg_wifi_check_scheduled,
                new SimpleDateFormat(sb.toString(), Locale.getDefault()).format(new Date(time))));

        // 画面起動を監視する。
        if (pref.getCheckScreenOn()) {
            registerScreenOn();
        }
    }

    /**
     * AlarmManager.cancel matches by intent equality, so a freshly built PendingIntent for the
     * same service and request code removes the alarm startAlarm set. The started flag is cleared
     * and the screen-on watch is dropped whatever the setting.
     */
    public void stopAlarm() {
        PendingIntent operation = createOperation();
        AlarmManager alarmManager
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(operation);
        pref.setStarted(false);
        writeLog(LogType.OTHER, context.getString(R.string.msg_wifi_check_schedule_cancelled));

        // 画面起動の監視を終了する。
        unregisterScreenOn();
    }


    /**
     * The command travels to ScreenStateService in the "command" extra via startService;
     * unregisterScreenOn takes the same route with COMMAND_UNREGISTER.
     */
    public void registerScreenOn() {
        // このクラスではスクリーンオンを監視しない。
        context.startService(new Intent(context, ScreenStateService.class).putExtra("command", ScreenStateService.COMMAND_REGISTER));
    }


    public void unregisterScreenOn() {
        // このクラスではスクリーンオンを監視しない。
        context.startService(new Intent(context, ScreenStateService.class).putExtra("command", ScreenStateService.COMMAND_UNREGISTER));
    }

    /**
     * Uses the application context and FLAG_CANCEL_CURRENT, so each call cancels any matching
     * pending intent and returns a fresh one whose "command" extra carries the ALARM event name.
     */
    @NotNull
    private PendingIntent createOperation() {
        Intent intent = new Intent(context.getApplicationContext(), BackgroundService.class);
        // アラーム時にサービスへ渡すコマンド。
        intent.putExtra("command", Event.ALARM.name());
        return PendingIntent.getService(context.getApplicationContext(),
                REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    ///////////////////////////////////////////////////////////////
    // ログ関連

    final class LogGroup {

        /**
         * -1 means no row written yet. The first write that gets a non-null id stores it, every
         * later write in the group passes it as parent, and reconnect forwards it with its
         * notification.
         */
        private volatile long parentLogId = -1;

        /**
         * Private, so only Wifi creates groups, one per handled event or lazily in getLogGroup.
         */
        private LogGroup() {
        }

        public void writeLog(@NotNull final LogType type, @NotNull final String message) {
            try {
                // get() blocks until the write finishes, so writes in one group stay in order and
                // parentLogId is set before the next write reads it. If the wait is interrupted or
                // the task fails, the error is logged; an interrupt is kept for the caller to see.
                Models.EXECUTOR.submit(() -> {
                    log.v("LogGroup#writeLog()");
                    // The first row of a group is written with -1 as its parent id.
                    Log l = logModel.writeLog(type, message, parentLogId);
                    // 初回の場合は親IDを保存。
                    if (parentLogId == -1 && l.getId() != null) {
                        parentLogId = l.getId();
                    }
                }).get();
            } catch (InterruptedException e) {
                log.e(e, "");
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                log.e(e, "");
            }
        }
    }

    /**
     * ネットワーク接続確認の結果。
     */
    public enum NetResult {
        /**
         * checkNetworkAccess returns OK only when a gateway ping or one HTTP round succeeded.
         */
        OK,
        FAILED
    }
}
