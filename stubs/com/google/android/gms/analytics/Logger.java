// Stand-in for the Google Analytics service's logger: it keeps the level and prints nothing itself.
package com.google.android.gms.analytics;

public final class Logger {
    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
