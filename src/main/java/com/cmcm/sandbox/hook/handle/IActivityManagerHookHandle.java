package com.cmcm.sandbox.hook.handle;

import android.content.Context;
import android.content.Intent;

import com.cmcm.helper.SandboxHelper;

/**
 * Activity manager side of the sandbox.
 */
public class IActivityManagerHookHandle {

    /**
     * Pending intents of a cloned app are sent to PluginManagerService as tagged intents, because
     * the system knows no component of a clone; the service hands each start to this.
     */
    public static class getIntentSender {

        /**
         * Restores the intent that a tagged start intent carries and starts it. Any other start
         * of the service is left alone.
         */
        public static void handleStartCommand(Context context, Intent intent) {
            // A null intent is treated like any untagged one and left alone.
            Intent origin = intent == null ? null : SandboxHelper.decodeTaggedIntent(intent);
            if (origin == null) {
                return;
            }
            // The context is a service, not an activity, so starting an activity from it needs a
            // new task.
            origin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(origin);
        }
    }
}
