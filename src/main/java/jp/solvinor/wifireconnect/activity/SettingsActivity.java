package jp.solvinor.wifireconnect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.model.Event;
import jp.solvinor.wifireconnect.service.BackgroundService;

/**
 * The user settings that Pref reads. Leaving the screen sends RESTART, so that a running monitor
 * takes the new values.
 */
public final class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent(this, BackgroundService.class);
        intent.putExtra("command", Event.RESTART.name());
        startService(intent);
    }
}
