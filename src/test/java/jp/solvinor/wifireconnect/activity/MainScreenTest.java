/*
 * Drives WiFiReconnectActivity end to end under Robolectric, on the fresh Models that
 * RobolectricBase builds. It covers the restored toggle state, analytics screen views, starting
 * and stopping monitoring through BackgroundService, a settings change reaching the running
 * monitor, and the log list's grouping, filtering, deletion and scrolling. Tests open the screen
 * through start, which also waits out the list's debounce. They press the toggle through click,
 * which runs the service intent that was sent, because Robolectric only records started services.
 * Log threads are written on the model executor and waited for, so they are in the database before
 * the screen loads.
 */
package jp.solvinor.wifireconnect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.SupplicantState;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.RobolectricBase;
import jp.solvinor.wifireconnect.fragment.LogFragment;
import jp.solvinor.wifireconnect.model.Models;
import jp.solvinor.wifireconnect.model.Pref;
import jp.solvinor.wifireconnect.model.v1.Log;
import jp.solvinor.wifireconnect.model.v1.Log.LogType;
import jp.solvinor.wifireconnect.service.BackgroundService;
import jp.solvinor.wifireconnect.service.ScreenStateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends RobolectricBase {
    private ActivityController<WiFiReconnectActivity> controller;

    /**
     * setup creates, starts and resumes the activity; settle then lets the log list's debounced
     * reload finish.
     */
    private WiFiReconnectActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(WiFiReconnectActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private WiFiReconnectActivity start() throws Exception {
        return start(new Intent(app, WiFiReconnectActivity.class));
    }

    private ListView list(WiFiReconnectActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Adapter items are LogItems, and id is the thread's root log id, the value that thread
     * returns.
     */
    private LogFragment.LogItem row(WiFiReconnectActivity activity, int position) {
        return (LogFragment.LogItem) list(activity).getAdapter().getItem(position);
    }

    /** Writes a thread: a root log and the children under it, as Wifi's LogGroup does. */
    private long thread(LogType... types) throws Exception {
        // Runs on EXECUTOR and waits with get, so the writes happen on the model thread and are
        // finished when this returns.
        return Models.EXECUTOR.submit(() -> {
            // The children pass the root's id as parent, which groups them with it into one thread
            // in the list.
            long root = models.logModel.writeLog(types[0], "root " + types[0]).getId();
            for (int i = 1; i < types.length; i++) {
                models.logModel.writeLog(types[i], "child " + types[i], root);
            }
            return root;
        }).get();
    }

    @Test
    public void startShowsTheScreenWithTheRestoredStateAndBuildsModelsOnce() throws Exception {
        Pref.create(app).setServiceState("RunningState");
        // The saved service state is read when Models is built, so the models are built again
        // after it is written.
        buildModels();
        WiFiReconnectActivity activity = start();

        ToggleButton control = activity.findViewById(R.id.startStopButton);
        assertTrue(control.isChecked());
        assertEquals(app.getString(R.string.monitoring_on), control.getText());
        for (int id : new int[]{R.id.successCheckbox, R.id.failureCheckbox, R.id.othersCheckbox}) {
            assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
        }
        assertNotNull(list(activity).getAdapter());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        // Entries under GAv4 show that the screen view was sent.
        assertFalse(ShadowLog.getLogsForTag("GAv4").isEmpty());

        // A second init must keep the same Models instance.
        Models.init(app);
        drain();
        assertSame(models, Models.blockingGet());
    }

    @Test
    public void analyticsOptOutSendsNoScreenView() throws Exception {
        Pref.create(app).setCheckAnalyticsOptOut(true);
        buildModels();
        // Clears the entries left by building the models, so only start could add GAv4 entries.
        ShadowLog.clear();
        start();
        assertTrue(ShadowLog.getLogsForTag("GAv4").isEmpty());
    }

    /** Clicks the start/stop control and runs the command that it sends, as Android would. */
    private void click(ToggleButton control) throws Exception {
        // Clears earlier service starts, so getNextStartedService returns the intent this click
        // sent.
        shadowOf(app).clearStartedServices();
        control.performClick();
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), command.getComponent().getClassName());
        // handle runs the intent in BackgroundService synchronously; drain then finishes the work
        // it queued on the model thread and the main looper.
        handle(command);
        drain();
    }

    @Test
    public void startControlStartsMonitoring() throws Exception {
        // Wi-Fi is connected, with an address, before the toggle is clicked.
        connection(SupplicantState.COMPLETED);
        ToggleButton control = start().findViewById(R.id.startStopButton);
        assertFalse(control.isChecked());
        click(control);

        Pref pref = Pref.create(app);
        assertEquals("RunningState", pref.getServiceState());
        assertTrue(pref.isStarted());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        // With no interval saved, the alarm repeats every 900 seconds; the alarm interval is in
        // milliseconds.
        assertEquals(900 * 1000, alarm.interval);
        // The scheduling message formats the trigger time as M/d h:mm:ss a in US English, so the
        // expected text is built the same way.
        String time = new SimpleDateFormat("M/d h:mm:ss a", Locale.US).format(new Date(alarm.triggerAtTime));
        assertEquals(Arrays.asList(app.getString(R.string.msg_start_button_clicked),
                app.getString(R.string.msg_wifi_check_scheduled, time)), messages());
        // Starting also sends ScreenStateService a register command.
        assertEquals(ScreenStateService.COMMAND_REGISTER, shadowOf(app).getNextStartedService().getIntExtra("command", -1));
        assertTrue(control.isChecked());
    }

    @Test
    public void stopControlStopsMonitoring() throws Exception {
        connection(SupplicantState.COMPLETED);
        ToggleButton control = start().findViewById(R.id.startStopButton);
        click(control);
        // The first click checked the toggle, so the second one unchecks it and sends the stop
        // command.
        click(control);

        Pref pref = Pref.create(app);
        assertEquals("StopState", pref.getServiceState());
        assertFalse(pref.isStarted());
        // Stopping cancels the repeating alarm.
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        assertTrue(messages().contains(app.getString(R.string.msg_stop_button_clicked)));
        assertTrue(messages().contains(app.getString(R.string.msg_wifi_check_schedule_cancelled)));
        assertEquals(ScreenStateService.COMMAND_UNREGISTER, shadowOf(app).getNextStartedService().getIntExtra("command", -1));
        assertFalse(control.isChecked());
    }

    @Test
    public void settingsChangeReachesTheRunningMonitorClamped() throws Exception {
        connection(SupplicantState.COMPLETED);
        WiFiReconnectActivity activity = start();
        click(activity.findViewById(R.id.startStopButton));

        activity.findViewById(R.id.settingsButton).performClick();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((EditTextPreference) settings.get().findPreference("interval")).setText("2");
        shadowOf(app).clearStartedServices();
        // Pausing the settings screen sends RESTART, which is caught here instead of reaching the
        // service.
        settings.pause();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("RESTART", restart.getStringExtra("command"));
        handle(restart);

        // The restart raises 2 to the floor of 5, and the alarm then repeats every 5 seconds.
        assertEquals(5, Pref.create(app).getInterval());
        assertEquals(5 * 1000, shadowOf(alarmManager()).getNextScheduledAlarm().interval);
    }

    @Test
    public void logListGroupsThreadsNewestFirstWithTheirMarkers() throws Exception {
        // Three threads, of 2, 3 and 1 logs, written oldest first; the list shows the newest root
        // at position 0.
        long first = thread(LogType.OTHER, LogType.SUCCESS);
        long second = thread(LogType.OTHER, LogType.FAILURE, LogType.OTHER);
        long third = thread(LogType.OTHER);
        WiFiReconnectActivity activity = start();

        ListView list = list(activity);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(third, row(activity, 0).id);
        assertEquals(second, row(activity, 1).id);
        assertEquals(first, row(activity, 2).id);

        View view = list.getAdapter().getView(1, null, list);
        // Row 1 is the second thread, which holds a FAILURE, so its marker is opaque red.
        assertEquals(0xFFFF0000, ((ColorDrawable) view.findViewById(R.id.marker).getBackground()).getColor());
        android.view.ViewGroup content = view.findViewById(R.id.content);
        // All three logs of the thread sit in its row, newest first, so the root comes last.
        assertEquals(3, content.getChildCount());
        assertEquals("child OTHER", ((TextView) content.getChildAt(0).findViewById(R.id.text2)).getText().toString());
        assertEquals("root OTHER", ((TextView) content.getChildAt(2).findViewById(R.id.text2)).getText().toString());
        // The date column starts with a zero-padded MM/dd.
        assertTrue(((TextView) content.getChildAt(0).findViewById(R.id.text1)).getText().toString().matches("\\d\\d/\\d\\d .*"));

        // A new log reloads the list.
        thread(LogType.SUCCESS);
        // The new root shows up after the debounced reload, making 4 threads.
        settle();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void checkboxesFilterTheListAndAreSaved() throws Exception {
        // One thread of OTHER and SUCCESS, one with only FAILURE, and one with only ERROR.
        thread(LogType.OTHER, LogType.SUCCESS);
        thread(LogType.FAILURE);
        thread(LogType.ERROR);
        WiFiReconnectActivity activity = start();
        assertEquals(3, list(activity).getAdapter().getCount());

        ((CheckBox) activity.findViewById(R.id.othersCheckbox)).performClick();
        // Unchecking others drops one thread from the list and saves false to Pref.
        settle();
        assertFalse(Pref.create(app).getLogOthers());
        assertEquals(2, list(activity).getAdapter().getCount());

        ((CheckBox) activity.findViewById(R.id.successCheckbox)).performClick();
        settle();
        // With others and success both off, one thread is left.
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void longPressDeletesUpToTheThreadAndTapShowsAHint() throws Exception {
        long older = thread(LogType.OTHER);
        long newer = thread(LogType.OTHER, LogType.SUCCESS);
        thread(LogType.FAILURE);
        WiFiReconnectActivity activity = start();
        ListView list = list(activity);

        // A tap only shows a hint toast.
        list.performItemClick(null, 1, 0);
        assertEquals(app.getString(R.string.log_tap_message), ShadowToast.getTextOfLatestToast());

        // Position 1 is the middle thread, newer, because the FAILURE thread is newest; the long
        // press opens a dialog whose first item deletes logs.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        drain();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.log_delete_logs_menu_item), dialog.getItems()[0].toString());
        // Deleting at position 1 removes that thread and every older one. Only the FAILURE
        // thread's single log remains, and its id is above newer.
        dialog.clickOnItem(0);
        settle();

        List<Log> left = logs();
        assertEquals(1, left.size());
        assertTrue(left.get(0).getId() > newer && newer > older);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void notificationIntentScrollsToItsThreadOnce() throws Exception {
        long target = thread(LogType.SUCCESS);
        // 30 newer threads push the target down to position 30.
        for (int i = 0; i < 30; i++) {
            thread(LogType.OTHER);
        }
        Intent notification = new Intent(app, WiFiReconnectActivity.class).putExtra("logId", target);
        WiFiReconnectActivity activity = start(notification);
        ListView list = list(activity);
        assertEquals(30, list.getSelectedItemPosition());

        // After moving away and adding a thread, the reload must not jump back to the target,
        // which now sits at 31.
        list.setSelection(0);
        thread(LogType.OTHER);
        settle();
        assertNotEquals(31, list.getSelectedItemPosition());

        // A fresh notification intent arrives through onNewIntent and selects the target again,
        // now at position 31.
        controller.newIntent(notification);
        settle();
        assertEquals(31, list.getSelectedItemPosition());
    }
}
