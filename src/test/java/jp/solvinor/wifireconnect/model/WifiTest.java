/*
 * Calls Wifi's checks directly on the shared models.wifi and inspects their results and logged
 * messages. checkWifiStatus turns the Wi-Fi and supplicant state into a WifiResult.
 * checkNetworkAccess probes the gateway, or the internet with the http method, and returns a
 * NetResult. reconnect is checked for when it leaves Wi-Fi alone, gives up, or times out.
 * Connection, gateway, saved networks and scan results are set up through RobolectricBase's shadow
 * WifiManager helpers.
 */
package jp.solvinor.wifireconnect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.Collections;

import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.RobolectricBase;
import jp.solvinor.wifireconnect.model.Wifi.NetResult;
import jp.solvinor.wifireconnect.model.Wifi.WifiResult;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

public class WifiTest extends RobolectricBase {

    private int count(int message) {
        return Collections.frequency(messages(), app.getString(message));
    }

    @Test
    public void statusResults() throws Exception {
        Wifi wifi = models.wifi;
        wifiManager().setWifiEnabled(false);
        assertEquals(WifiResult.WIFI_OFF, wifi.checkWifiStatus(true));
        assertEquals(1, count(R.string.msg_wifi_status_disabled));
        wifiManager().setWifiEnabled(true);

        // FOUR_WAY_HANDSHAKE counts as in progress, INACTIVE as inactive, and COMPLETED with an
        // address as connected.
        connection(SupplicantState.FOUR_WAY_HANDSHAKE);
        assertEquals(WifiResult.WIFI_IN_PROGRESS, wifi.checkWifiStatus(false));
        connection(SupplicantState.INACTIVE);
        assertEquals(WifiResult.WIFI_INACTIVE, wifi.checkWifiStatus(false));
        connection(SupplicantState.COMPLETED);
        assertEquals(WifiResult.CONNECTED, wifi.checkWifiStatus(false));

        // COMPLETED without an address is not connected: saved access points in range are looked for.
        WifiInfo noAddress = wifiManager().getConnectionInfo();
        shadowOf(noAddress).setInetAddress(null);
        assertEquals(WifiResult.WIFI_ON_SAVED_AP_NOT_FOUND, wifi.checkWifiStatus(false));
        assertEquals(1, count(R.string.msg_no_ap));

        // Once "home" is both saved and in the scan results, the same address-less state reports a
        // saved access point found.
        savedNetwork("home");
        shadowOf(wifiManager()).setScanResults(Collections.singletonList(inRange("home", -50)));
        assertEquals(WifiResult.WIFI_ON_SAVED_AP_FOUND, wifi.checkWifiStatus(false));
    }

    @Test
    public void gatewayCheck() throws Exception {
        Wifi wifi = models.wifi;
        connection(SupplicantState.COMPLETED);
        // Connected but with no gateway set, the check fails and logs the gateway-not-found
        // message once.
        assertEquals(NetResult.FAILED, wifi.checkNetworkAccess());
        assertEquals(1, count(R.string.msg_gateway_is_not_found));

        // A zero gateway is invalid at once, with no retry.
        gateway(0);
        assertEquals(NetResult.FAILED, wifi.checkNetworkAccess());
        assertEquals(1, count(R.string.msg_gateway_address_is_invalid));

        gateway(0x0100007F);
        assertEquals(NetResult.OK, wifi.checkNetworkAccess());
        // The check-gateway message is the second to last one logged, so exactly one message
        // follows it.
        assertEquals(app.getString(R.string.msg_check_gateway, "127.0.0.1"), messages().get(messages().size() - 2));
    }

    @Test
    public void httpCheckFailsAfterThreeTries() throws Exception {
        Pref.create(app).setCheckMethod("http");
        // The http check is expected to log its start once and a communication failure three times
        // before it returns FAILED.
        assertEquals(NetResult.FAILED, models.wifi.checkNetworkAccess());
        assertEquals(1, count(R.string.msg_check_internet_connection));
        assertEquals(3, count(R.string.msg_communication_failed));
    }

    @Test
    public void reconnectLeavesWifiAloneWhenOffOrAsleep() throws Exception {
        wifiManager().setWifiEnabled(false);
        models.wifi.reconnect();
        // With Wi-Fi off, reconnect leaves it off.
        assertFalse(wifiManager().isWifiEnabled());

        wifiManager().setWifiEnabled(true);
        connection(SupplicantState.INACTIVE);
        // With the screen not interactive, reconnect does not disable Wi-Fi even though the
        // supplicant is INACTIVE.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        models.wifi.reconnect();
        assertEquals(0, count(R.string.msg_disable_wifi));
    }

    @Test
    public void reconnectThatTimesOutReportsNoSuccess() throws Exception {
        savedNetwork("home");
        shadowOf(wifiManager()).setScanResults(Collections.singletonList(inRange("home", -50)));
        connection(SupplicantState.DISCONNECTED);
        // "home" is saved and in range while the supplicant stays DISCONNECTED, so the attempt
        // never completes. It logs cannot-connect for the quoted SSID, logs no connected message
        // and posts no notification.
        models.wifi.reconnect();

        assertTrue(messages().contains(app.getString(R.string.msg_cant_connect, "\"home\"")));
        assertEquals(0, count(R.string.msg_connected));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** A system that ignores a request to turn Wi-Fi off. */
    @Implements(WifiManager.class)
    public static class ShadowWifiManagerThatStaysOn extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean setWifiEnabled(boolean enabled) {
            // Any request to disable returns false and changes nothing; only enable requests reach
            // the base shadow.
            return enabled && super.setWifiEnabled(true);
        }
    }

    @Test
    @Config(shadows = ShadowWifiManagerThatStaysOn.class)
    public void rebootGivesUpWhenWifiStaysOn() throws Exception {
        connection(SupplicantState.INACTIVE);
        // reconnect runs on a daemon thread with a 20-second join, so a reconnect that never
        // returns fails the isAlive assertion instead of hanging the test run.
        Thread reconnect = new Thread(models.wifi::reconnect);
        reconnect.setDaemon(true);
        reconnect.start();
        reconnect.join(20000);

        assertFalse(reconnect.isAlive());
        // Giving up logs the cannot-disable message once and never tries to enable Wi-Fi again.
        assertEquals(1, count(R.string.msg_cant_disable_wifi));
        assertEquals(0, count(R.string.msg_enable_wifi));
    }
}
