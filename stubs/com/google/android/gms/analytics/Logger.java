// Stand-in for the Google Analytics service's logger: hits are always written to logcat, so the
// level changes nothing here.
package com.google.android.gms.analytics;

public final class Logger {
    public void setLogLevel(int level) {
    }
}
