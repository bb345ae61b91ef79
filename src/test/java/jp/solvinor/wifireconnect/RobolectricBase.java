package jp.solvinor.wifireconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.solvinor.wifireconnect.model.Event;
import jp.solvinor.wifireconnect.model.Models;
import jp.solvinor.wifireconnect.model.v1.Log;
import jp.solvinor.wifireconnect.service.BackgroundService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Models is a singleton that lives on across tests in one JVM: each test builds it anew for its own
 * Application, as App.onCreate does on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {
    protected Application app;
    protected Models models;

    @Before
    public void buildModels() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field initialized = Models.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Models.init(app);
        drain();
        models = Models.blockingGet();
    }

    /** Runs what is queued on the model thread, then on the main looper. */
    protected static void drain() throws Exception {
        Models.EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        Models.EXECUTOR.submit(() -> { }).get();
    }

    /** Waits out the log list's debounce and its reload. */
    protected static void settle() throws Exception {
        Thread.sleep(500);
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one BackgroundService intent as Android would. */
    protected static void handle(Intent intent) {
        Robolectric.buildIntentService(BackgroundService.class, intent).create().handleIntent();
    }

    protected void handle(Event event) {
        handle(new Intent(app, BackgroundService.class).putExtra("command", event.name()));
    }

    protected WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    protected AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Wi-Fi on, with a connection in the given state; a COMPLETED one has an address. */
    protected void connection(SupplicantState state) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setSupplicantState(state);
        if (state == SupplicantState.COMPLETED) {
            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.10"));
        }
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    /** A saved network, as the user's Wi-Fi settings hold it; returns its network id. */
    protected int savedNetwork(String ssid) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        return wifiManager().addNetwork(conf);
    }

    protected static ScanResult inRange(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = ssid + "-bssid";
        result.level = level;
        return result;
    }

    /** The gateway that DHCP names: 127.0.0.1 answers here, 0 is no gateway. */
    protected void gateway(int address) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = address;
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
    }

    protected static List<Log> logs() {
        return Models.blockingGet().logModel.getLogs(0L).subscribeOn(Models.SCHEDULER).toList().toBlocking().single();
    }

    protected static List<String> messages() {
        List<String> ret = new ArrayList<>();
        for (Log log : logs()) {
            ret.add(log.getMessage());
        }
        return ret;
    }
}
