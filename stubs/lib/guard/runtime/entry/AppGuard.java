package lib.guard.runtime.entry;

import android.content.Context;

/**
 * Stand-in for the app-protection runtime's entry (the runtime can't be had). CMApplication
 * installs it from attachBaseContext; here it does nothing.
 */
public class AppGuard {

    public static void install(Context context) {
    }
}
