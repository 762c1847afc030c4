/*
 * Hooks the telephony service and registers it with the hook registry under
 * Context.TELEPHONY_SERVICE, along with its compat class. call and getNeighboringCellInfo are
 * intercepted on every release. From API 23 on, a long list of state, network, line and cell
 * queries is added: getDeviceId goes to its own handler and the rest go to
 * ReplaceLastArgPackageHookedMethodHandler.
 */
package com.cmcm.cmsandbox.hook.ITelephony;

import android.content.Context;
import android.os.Build;

import com.cmcm.cmsandbox.helper.compat.ITelephonyCompat;
import com.cmcm.cmsandbox.hook.GetDeviceIdHookedMethodHandler;
import com.cmcm.cmsandbox.hook.HookRegistry;
import com.cmcm.cmsandbox.hook.ReplaceFirstArgPackageHookedMethodHandler;
import com.cmcm.cmsandbox.hook.ReplaceLastArgPackageHookedMethodHandler;
import com.cmcm.cmsandbox.hook.StaticHook;

public class ITelephonyHook extends StaticHook {
    public ITelephonyHook(Context context) {
        super(context);
    }

    @Override
    protected void registerHandlers() {
        // call is the only method here routed to the first-argument handler; every other entry
        // uses the last-argument handler or the device id handler.
        handlers.put("call", new ReplaceFirstArgPackageHookedMethodHandler(context));
        // getNeighboringCellInfo sits outside the version check, so it is hooked on all releases,
        // unlike the cell queries further down.
        handlers.put("getNeighboringCellInfo", new ReplaceLastArgPackageHookedMethodHandler(context));

        // Everything inside this block is added only on API 23 and later, so earlier releases keep
        // just the two entries above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Most queries appear both plain and with the ForSubscriber suffix, and each form
            // needs its own entry because handlers are keyed by method name.
            handlers.put("isOffhook", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isOffhookForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isRingingForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isRinging", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isIdle", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isIdleForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isRadioOn", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isRadioOnForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isSimPinEnabled", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getCdmaEriIconIndex", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getCdmaEriIconIndexForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getCdmaEriIconMode", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getCdmaEriIconModeForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getCdmaEriText", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getCdmaEriTextForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getNetworkTypeForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getDataNetworkTypeForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getVoiceNetworkTypeForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getLteOnCdmaMode", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getLteOnCdmaModeForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getCalculatedPreferredNetworkType", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getPcscfAddress", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getLine1NumberForDisplay", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getLine1AlphaTagForDisplay", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getMergedSubscriberIds", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getRadioAccessFamily", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("isVideoCallingEnabled", new ReplaceLastArgPackageHookedMethodHandler(context));
            // getDeviceId is the one entry in this block that does not use the last-argument
            // handler, which matches the subscriber info hook.
            handlers.put("getDeviceId", new GetDeviceIdHookedMethodHandler(context));
            // getAllCellInfo and getCellLocation close the list and use the last-argument handler
            // like getNeighboringCellInfo, but only from API 23.
            handlers.put("getAllCellInfo", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getCellLocation", new ReplaceLastArgPackageHookedMethodHandler(context));
        }
    }

    @Override
    protected void install() throws Throwable {
        HookRegistry.getInstance().register(Context.TELEPHONY_SERVICE, this, ITelephonyCompat.class);
    }
}
