/*
 * Gathers static helpers: null-tolerant equality and string conversion, a comma-separated text
 * form for enum sets, a main-thread check, and device-state queries for screen, charging and Wi-Fi
 * sleep policy. notifyMessage posts a notification that opens WiFiReconnectActivity with a log id
 * and records an analytics event. isWifiSleeping builds on isInteractive and isPlugged, reading
 * the platform's Wi-Fi sleep setting from Settings.Global on API 17 and later and from
 * Settings.System before that.
 */
package jp.solvinor.wifireconnect;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.EnumSet;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.activity.WiFiReconnectActivity;
import jp.solvinor.wifireconnect.model.Models;
import jp.solvinor.wifireconnect.model.Pref;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.functions.Action1;

public class Utils {

    private Utils() {
    }


    public static boolean equals(@Nullable Object o1, @Nullable Object o2) {
        // Two nulls count as equal; otherwise o1.equals decides.
        return o1 == null
                ? o2 == null
                : o2 != null && o1.equals(o2);
    }

    @NotNull
    public static <T> T notNull(@Nullable T value) throws NullPointerException {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    @NotNull
    public static String toString(@Nullable Object value) {
        return value == null ? "null" : value.toString();
    }

    @Nullable
    public static String toStringOrNull(@Nullable Object value) {
        return value == null ? null : value.toString();
    }

    @Nullable
    public static String toStringOrNull(@Nullable EnumSet<?> es) {
        // Both null and an empty set give null, so parseEnumSet turns either back into an empty
        // set.
        if (es == null || es.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Enum<?> e : es) {
            sb.append(e.name()).append(',');
        }
        // Drops the trailing comma, so {A, B} becomes "A,B".
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public static String[] toStringArray(Object... args) {
        String[] ret = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Each element's toString is called directly, so a null argument throws
            // NullPointerException.
            ret[i] = args[i].toString();
        }
        return ret;
    }

    /**
     * @throws IllegalArgumentException
     */
    @NotNull
    public static <E extends Enum<E>> EnumSet<E> parseEnumSet(@Nullable String value, @NotNull Class<E> clazz) throws IllegalArgumentException {
        EnumSet<E> ret = EnumSet.noneOf(clazz);
        if (value != null) {
            // "A,B" yields {A, B}; an unknown name, or an empty string (which splits into one
            // empty name), makes Enum.valueOf throw IllegalArgumentException.
            String[] ss = value.split(",");
            for (String s : ss) {
                ret.add(Enum.valueOf(clazz, s));
            }
        }
        return ret;
    }

    /**
     * @throws IllegalArgumentException
     */
    @Nullable
    public static <E extends Enum<E>> E parseEnum(@Nullable String value, @NotNull Class<E> clazz) {
        return value == null ? null : Enum.valueOf(clazz, value);
    }

    @Nullable
    public static String enumName(@Nullable Enum<?> value) {
        return value == null ? null : value.name();
    }

    public static void assertMainThread() {
        // Compares against the main looper's thread, so calls from any background thread fail with
        // the current thread's name.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("current thread: " + Thread.currentThread().getName());
        }
    }


    /**
     * 通知を表示する
     *
     * @param id      通知ID
     * @param title   通知タイトル
     * @param detail  通知本文(nullで省略)
     * @param logId   ログID
     * @param context コンテキスト
     */
    public static void notifyMessage(final int id, String title, String detail, long logId, final Context context) {
        Pref pref = Pref.create(context);
        // When the user has turned notifications off, nothing is posted and no analytics event is
        // sent.
        if (pref.getNotification()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            if (detail != null) {
                builder.setContentText(detail);
            }
            final Intent intent = new Intent(context, WiFiReconnectActivity.class);
            // Passes the log id to WiFiReconnectActivity when the notification is tapped.
            intent.putExtra("logId", logId);
            // The notification id as request code gives each notification its own PendingIntent;
            // FLAG_UPDATE_CURRENT puts the newest logId in the one for a repeated id.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Auto-cancel removes the notification once it is tapped.
            final Notification notification = builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setPriority(Notification.PRIORITY_LOW).setContentIntent(pendingIntent).setAutoCancel(true).build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, notification);
            // The analytics event uses the notification id as its label.
            Models.actionModel(new Action1<Models>() {
                @Override
                public void call(Models models) {
                    models.analytics.sendEvent(context.getString(R.string.category_notification), context.getString(R.string.action_notify), Integer.toString(id));
                }
            });
        }
    }

    /**
     * 画面が点灯しているかどうかを取得する
     *
     * @param context コンテキスト
     * @return 画面が点灯している場合true
     */
    public static boolean isInteractive(@NotNull Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Devices on API 20 and later use isInteractive; older ones fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return isInteractiveKITKATWATCH(pm);
        } else {
            return pm.isScreenOn();
        }
    }


    /**
     * Keeping the newer call in its own annotated method confines the API 20 requirement to code
     * reached only after the version check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private static boolean isInteractiveKITKATWATCH(PowerManager pm) {
        return pm.isInteractive();
    }

    /**
     * @param context コンテキスト
     * @return wifi about to  sleep のとき
     */
    public static boolean isWifiSleeping(Context context) {
        Logger log = new Logger(Utils.class);
        // While the screen is on, Wi-Fi is never treated as sleeping.
        boolean interactive = isInteractive(context);
        if (!interactive) {
            final boolean charging = isPlugged(context);
            ContentResolver cr = context.getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // A missing setting leaves policy at 0, the value of WIFI_SLEEP_POLICY_DEFAULT, so
                // the method then reports sleeping.
                int policy = 0;
                try {
                    policy = Settings.Global.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY);
                    log.v("policy:%d", policy);
                } catch (Settings.SettingNotFoundException e) {
                    log.e("設定値が読み取れない Global.WIFI_SLEEP_POLICY");
                }
                // Sleeping means the policy lets Wi-Fi sleep at any time, or lets it sleep only
                // while unplugged and the device is not charging; the NEVER policy always gives
                // false.
                return policy == Settings.Global.WIFI_SLEEP_POLICY_DEFAULT
                        || (policy == Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED && !charging);
            } else {
                int policy = 0;
                try {
                    policy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY);
                    log.v("policy:%d", policy);
                } catch (Settings.SettingNotFoundException e) {
                    log.e("設定値が読み取れない Settings.System.WIFI_SLEEP_POLICY");
                }
                return policy == Settings.System.WIFI_SLEEP_POLICY_DEFAULT
                        || (policy == Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED && !charging);
            }
        } else {
            return false;
        }
    }

    /**
     * 電源に接続されているかどうかを取得する
     *
     * @param context コンテキスト
     * @return 電源に接続されているとき
     */
    public static boolean isPlugged(Context context) {
        boolean isCharging = false;
        IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call returns the last sticky battery
        // broadcast, or null, in which case the result is false.
        Intent status = context.registerReceiver(null, f);
        if (status != null) {
            // A missing extra gives -1, which matches no plug type and counts as not charging.
            int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            new Logger(Utils.class).v("plug:%d", plugged);
            // Wireless charging is recognised only from API 17; on older versions only AC and USB
            // count.
            isCharging = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                    || plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        }
        return isCharging;
    }
}
