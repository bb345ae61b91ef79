/*
 * Launches the main screen under Robolectric and prints what it shows: the toggle's text, each
 * filter checkbox with its state, the rows of each log thread with date and message, and the ad
 * area's text. Before reading any view it waits for Models to be built and for the log list's
 * delayed reload.
 */
package jp.solvinor.wifireconnect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.solvinor.wifireconnect.activity.WiFiReconnectActivity;
import jp.solvinor.wifireconnect.model.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric creates App from the manifest and launches the launcher activity, then
 * this prints what the main screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        WiFiReconnectActivity activity = Robolectric.buildActivity(WiFiReconnectActivity.class).setup().get();
        // Blocks until Models is built, so the log list has a model to load from.
        Models.blockingGet();
        Thread.sleep(500); // the log list's debounce
        // Runs the main-looper tasks that the debounced reload posted, so the adapter holds the
        // loaded threads.
        shadowOf(Looper.getMainLooper()).idle();
        ToggleButton control = activity.findViewById(R.id.startStopButton);
        System.out.println("[" + control.getText() + "]");
        for (int id : new int[]{R.id.successCheckbox, R.id.failureCheckbox, R.id.othersCheckbox}) {
            CheckBox box = activity.findViewById(id);
            System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
        }
        ListView list = activity.findViewById(android.R.id.list);
        System.out.println("log threads: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row. Each child of content is
            // one log of the thread, with its date in text1 and its message in text2.
            android.view.ViewGroup content = list.getAdapter().getView(i, null, list).findViewById(R.id.content);
            for (int j = 0; j < content.getChildCount(); j++) {
                TextView date = content.getChildAt(j).findViewById(R.id.text1);
                TextView message = content.getChildAt(j).findViewById(R.id.text2);
                System.out.println("  " + date.getText() + "  " + message.getText());
            }
        }
        // The cast needs adView to be a TextView in the layout this run uses.
        System.out.println("ad area: " + ((TextView) activity.findViewById(R.id.adView)).getText());
    }
}
