/*
 * Stores the app's settings and the service's run state in the default SharedPreferences, with a
 * typed getter and setter for each key. create() first writes a default for any missing key and
 * then clamps interval and timeout, so callers get a filled-in, range-checked store. Every access
 * holds one static lock, so instances built from different contexts still wait on each other.
 * Every write uses commit(), which writes synchronously. Interval and timeout are stored as
 * strings and parsed when read.
 */
package jp.solvinor.wifireconnect.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Pref {
    /**
     * Static, so the lock covers all Pref instances, not just one. initPreferences and validate
     * call setters that lock again, which works because synchronized is reentrant.
     */
    private static final Object lock = new Object();

    /**
     * Order matters: defaults are written first so that validate reads stored values, and validate
     * may then rewrite interval or timeout.
     */
    public static Pref create(Context context) {
        Pref pref = new Pref(context);
        pref.initPreferences();
        pref.validate();
        return pref;
    }

    private final Context context;

    private Pref(Context context) {
        this.context = context;
    }

    /**
     * Writes a default only where a key is absent, so a saved value is never replaced. Each
     * default here matches the fallback in its getter, for example interval 900, timeout 5 and
     * check method "ping". Keys "started" and the service_* keys are not seeded.
     */
    private void initPreferences() {
        synchronized (lock) {
            SharedPreferences pref = getSharedPreferences();
            if (!pref.contains("interval")) {
                setInterval(900);
            }
            if (!pref.contains("timeout")) {
                setTimeout(5);
            }
            if (!pref.contains("check_screen_on")) {
                setCheckScreenOn(true);
            }
            if (!pref.contains("check_method")) {
                setCheckMethod("ping");
            }
            if (!pref.contains("check_analytics_opt_out")) {
                setCheckAnalyticsOptOut(false);
            }
            if (!pref.contains("log_success")) {
                setLogSuccess(true);
            }
            if (!pref.contains("log_failure")) {
                setLogFailure(true);
            }
            if (!pref.contains("log_others")) {
                setLogOthers(true);
            }
            if (!pref.contains("notification")) {
                setNotification(true);
            }
        }
    }

    /**
     * Clamps interval by check method and timeout to 1..60. Examples: method "http" with interval
     * 120 becomes 300, method "ping" with interval 2 becomes 5, and any method with 90000 becomes
     * 86400. Timeout 0 becomes 1 and timeout 75 becomes 60. A method other than "http" or "ping"
     * gets only the upper interval bound.
     */
    private void validate() {
        synchronized (lock) {
            // Interval is read once, so each rule tests the original value. For http with 100,
            // only the first rule fires.
            int interval = getInterval();
            String checkMethod = getCheckMethod();
            if (checkMethod.equals("http") && interval < 300) {
                setInterval(300);
            }
            if (checkMethod.equals("ping") && interval < 5) {
                setInterval(5);
            }
            if (interval > 86400) {
                setInterval(86400);
            }
            int timeout = getTimeout();
            if (timeout < 1) {
                setTimeout(1);
            }
            if (timeout > 60) {
                setTimeout(60);
            }
        }
    }

    /**
     * "started" is never seeded, so this reads false until setStarted is called.
     */
    public boolean isStarted() {
        synchronized (lock) {
            return getSharedPreferences().getBoolean("started", false);
        }
    }

    public void setStarted(boolean value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putBoolean("started", value);
            e.commit();
        }
    }

    /**
     * Parses the stored string. A non-numeric value yields 900 but the bad string stays stored.
     * Bounds come only from validate, so the value returned is not clamped here.
     */
    public int getInterval() {
        synchronized (lock) {
            int value;
            try {
                value = Integer.parseInt(getSharedPreferences().getString("interval", "900"));
            } catch (NumberFormatException e) {
                value = 900;
            }
            return value;
        }
    }

    /**
     * No clamping happens here. A value written through this setter skips validate's bounds until
     * the next create().
     */
    public void setInterval(int value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putString("interval", Integer.toString(value));
            e.commit();
        }
    }

    /**
     * Uses the same parse-with-fallback scheme as getInterval, falling back to 5.
     */
    public int getTimeout() {
        synchronized (lock) {
            int value;
            try {
                value = Integer.parseInt(getSharedPreferences().getString("timeout", "5"));
            } catch (NumberFormatException e) {
                value = 5;
            }
            return value;
        }
    }

    public void setTimeout(int value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putString("timeout", Integer.toString(value));
            e.commit();
        }
    }

    public boolean getCheckScreenOn() {
        synchronized (lock) {
            return getSharedPreferences().getBoolean("check_screen_on", true);
        }
    }

    public void setCheckScreenOn(boolean value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putBoolean("check_screen_on", value);
            e.commit();
        }
    }

    /**
     * Returns the stored string as-is. validate compares it only against "http" and "ping".
     */
    public String getCheckMethod() {
        synchronized (lock) {
            return getSharedPreferences().getString("check_method", "ping");
        }
    }

    public void setCheckMethod(String value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putString("check_method", value);
            e.commit();
        }
    }

    public void setCheckAnalyticsOptOut(boolean checkAnalyticsOptOut) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putBoolean("check_analytics_opt_out", checkAnalyticsOptOut);
            e.commit();
        }
    }

    public boolean getCheckAnalyticsOptOut() {
        synchronized (lock) {
            return getSharedPreferences().getBoolean("check_analytics_opt_out", false);
        }
    }

    public boolean getLogSuccess() {
        synchronized (lock) {
            return getSharedPreferences().getBoolean("log_success", true);
        }
    }

    public void setLogSuccess(boolean value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putBoolean("log_success", value);
            e.commit();
        }
    }

    public boolean getLogFailure() {
        synchronized (lock) {
            return getSharedPreferences().getBoolean("log_failure", true);
        }
    }

    public void setLogFailure(boolean value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putBoolean("log_failure", value);
            e.commit();
        }
    }

    public boolean getLogOthers() {
        synchronized (lock) {
            return getSharedPreferences().getBoolean("log_others", true);
        }
    }

    public void setLogOthers(boolean value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putBoolean("log_others", value);
            e.commit();
        }
    }

    /**
     * Has no seeded default, so it reads null until a value has been written. The same holds for
     * getPhase and getReturnTo.
     */
    public String getServiceState() {
        synchronized (lock) {
            return getSharedPreferences().getString("service_state", null);
        }
    }

    public void setServiceState(String value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putString("service_state", value);
            e.commit();
        }
    }

    /**
     * Backed by the key "service_phase", not "phase".
     */
    public String getPhase() {
        synchronized (lock) {
            return getSharedPreferences().getString("service_phase", null);
        }
    }

    public void setPhase(String value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putString("service_phase", value);
            e.commit();
        }
    }

    /**
     * Backed by the key "service_return_to".
     */
    public String getReturnTo() {
        synchronized (lock) {
            return getSharedPreferences().getString("service_return_to", null);
        }
    }

    public void setReturnTo(String value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putString("service_return_to", value);
            e.commit();
        }
    }

    public boolean getNotification() {
        synchronized (lock) {
            return getSharedPreferences().getBoolean("notification", true);
        }
    }

    public void setNotification(boolean value) {
        synchronized (lock) {
            SharedPreferences.Editor e = getSharedPreferences().edit();
            e.putBoolean("notification", value);
            e.commit();
        }
    }

    /**
     * Looked up on every access rather than cached. Every getter and setter goes through here.
     */
    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
