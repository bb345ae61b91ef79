/*
 * Sends screen views and events to Google Analytics through two trackers built from the same
 * property id. The opt-out flag is read from Pref once, in the constructor. Both send methods
 * throw unless they run on the model thread.
 */
package jp.solvinor.wifireconnect.model;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.solvinor.wifireconnect.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Analytics {
    private final Tracker tracker;
    private final Tracker eventTracker;

    /**
     * Package-private, so only this package can build it. The opt-out is set before the trackers
     * are created.
     */
    Analytics(@NotNull Context context, Pref pref) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        analytics.setAppOptOut(pref.getCheckAnalyticsOptOut());
        analytics.getLogger().setLogLevel(2);
        tracker = analytics.newTracker(context.getString(R.string.property_id));
        eventTracker = analytics.newTracker(context.getString(R.string.property_id));
    }

    public void sendScreen(@NotNull String screenName) {
        Models.checkModelThread();
        // The screen name stays set on tracker for its later hits; events go through eventTracker,
        // which is never given a screen name here.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void sendEvent(@NotNull String category, @NotNull String action, @Nullable String label) {
        Models.checkModelThread();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        // A null label leaves the hit without one.
        if (label != null) {
            builder.setLabel(label);
        }
        eventTracker.send(builder.build());
    }
}
