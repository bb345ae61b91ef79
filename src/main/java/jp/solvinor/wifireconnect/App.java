/*
 * Sets up logging once, before any instance exists, turning debug output off, then has each
 * application start initialise the shared models.
 */
package jp.solvinor.wifireconnect;

import android.app.Application;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.model.Models;

public class App extends Application {

    static {
        Logger.setDebug(false);
        Logger.setPrefix("WifiReconnect");
    }

    private final Logger log = new Logger(App.class);

    @Override
    public void onCreate() {
        log.v();
        super.onCreate();
        Models.init(this);
    }
}
