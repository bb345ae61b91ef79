package jp.solvinor.wifireconnect;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava reads Build.VERSION through the system class loader, which holds the plain android-all
 * jar that cannot run outside Robolectric's sandbox: this gives it the sandbox's API level.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowPlatformDependent {
    @Implementation
    protected static int resolveAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }
}
