package shell.hook.runtime.guard;

import android.app.Activity;

/**
 * Stand-in for the app-protection runtime's activity hook (the runtime can't be had).
 * HomeActivity attaches itself to it; here it does nothing.
 */
public class ActivityHook {

    public static void attach(Activity activity) {
    }
}
