/*
 * Main screen that turns taps into BackgroundService commands and mirrors the monitoring state
 * back onto the start/stop toggle. A toggle click sends START_BUTTON_CLICKED or
 * STOP_BUTTON_CLICKED as the intent's "command" extra, and the settings button opens
 * SettingsActivity. The toggle is first set from the model's wifi state. After that, a
 * subscription to the models' state events keeps it in step; the events arrive on the main thread,
 * and the subscription is cancelled in onDestroy. The log fragment reloads when a filter checkbox
 * changes or when a new intent carries a log id.
 */
package jp.solvinor.wifireconnect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.fragment.CheckBoxesFragment;
import jp.solvinor.wifireconnect.fragment.LogFragment;
import jp.solvinor.wifireconnect.model.Event;
import jp.solvinor.wifireconnect.model.Models;
import jp.solvinor.wifireconnect.service.BackgroundService;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Main screen: the start/stop control, the log filter checkboxes, the log list and the ad area.
 */
public final class WiFiReconnectActivity extends FragmentActivity implements CheckBoxesFragment.CheckBoxesFragmentListener {
    private final Logger log = new Logger(WiFiReconnectActivity.class);

    private ToggleButton startStopButton;
    private Subscription stateSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.v();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        startStopButton = (ToggleButton) findViewById(R.id.startStopButton);
        // The toggle has just flipped: checked asks to start, unchecked to stop.
        startStopButton.setOnClickListener(v -> sendCommand(
                startStopButton.isChecked() ? Event.START_BUTTON_CLICKED : Event.STOP_BUTTON_CLICKED));
        findViewById(R.id.settingsButton).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));

        // Seeds the toggle from the current state; later changes arrive through the subscription
        // below.
        Models.actionMain(m -> startStopButton.setChecked(m.wifi.isRunning()));
        // setChecked touches a view, so the events are moved onto the main thread before they
        // reach it.
        stateSubscription = Models.get().flatMap(m -> m.stateEventSubject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> startStopButton.setChecked(s.state.isRunning()));
        Models.actionModel(m -> m.analytics.sendScreen(WiFiReconnectActivity.class.getSimpleName()));
    }

    @Override
    protected void onDestroy() {
        // The subscriber lambda refers to this activity's toggle; unsubscribing stops later events
        // from reaching a destroyed screen.
        stateSubscription.unsubscribe();
        super.onDestroy();
    }

    /** A notification tapped while this screen is open scrolls the list to its log. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // -1 stands for no extra, so only ids of 0 or more select a row.
        long logId = intent.getLongExtra("logId", -1);
        if (logId > -1) {
            // Stores the target before the reload, so the refreshed list can select it.
            logFragment().setSelectedId(logId);
            logFragment().refresh();
        }
    }

    @Override
    public void onCheckBoxStatusChanged() {
        logFragment().refresh();
    }

    private LogFragment logFragment() {
        return (LogFragment) getSupportFragmentManager().findFragmentById(R.id.logFragment);
    }

    public void requestAd() {
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
    }

    /**
     * The service reads the command back by Event name, so renaming an Event changes the command
     * that is sent.
     */
    private void sendCommand(Event event) {
        Intent intent = new Intent(this, BackgroundService.class);
        intent.putExtra("command", event.name());
        startService(intent);
    }
}
