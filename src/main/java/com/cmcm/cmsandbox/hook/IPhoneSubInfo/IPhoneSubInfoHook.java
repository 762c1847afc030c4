/*
 * Hooks the phone subscriber info service and registers it with the hook registry under the name
 * iphonesubinfo, along with its compat class. On API 23 and later, getDeviceId goes to a dedicated
 * handler and the listed identity queries go to ReplaceLastArgPackageHookedMethodHandler. Below
 * API 23 the handler map stays empty.
 */
package com.cmcm.cmsandbox.hook.IPhoneSubInfo;

import android.content.Context;
import android.os.Build;

import com.cmcm.cmsandbox.helper.compat.IPhoneSubInfoCompat;
import com.cmcm.cmsandbox.hook.GetDeviceIdHookedMethodHandler;
import com.cmcm.cmsandbox.hook.HookRegistry;
import com.cmcm.cmsandbox.hook.ReplaceLastArgPackageHookedMethodHandler;
import com.cmcm.cmsandbox.hook.StaticHook;

public class IPhoneSubInfoHook extends StaticHook {
    public IPhoneSubInfoHook(Context context) {
        super(context);
    }

    @Override
    protected void registerHandlers() {
        // The version check wraps every registration, so on earlier releases this hook adds no
        // handlers at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getDeviceId gets its own handler type, while every other entry shares one handler
            // type, with a new instance created for each method name.
            handlers.put("getDeviceId", new GetDeviceIdHookedMethodHandler(context));
            // Each query is listed both plain and with the ForSubscriber suffix, so either form is
            // intercepted.
            handlers.put("getNaiForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getImeiForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getDeviceSvn", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getDeviceSvnUsingSubId", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getSubscriberId", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getSubscriberIdForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getGroupIdLevel1", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getGroupIdLevel1ForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getIccSerialNumber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getIccSerialNumberForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getLine1Number", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getLine1NumberForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getLine1AlphaTag", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getLine1AlphaTagForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getMsisdn", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getMsisdnForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getVoiceMailNumber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getVoiceMailNumberForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getVoiceMailAlphaTag", new ReplaceLastArgPackageHookedMethodHandler(context));
            handlers.put("getVoiceMailAlphaTagForSubscriber", new ReplaceLastArgPackageHookedMethodHandler(context));
        }
    }

    @Override
    protected void install() throws Throwable {
        // The registry key is the literal string iphonesubinfo, not a Context constant.
        HookRegistry.getInstance().register("iphonesubinfo", this, IPhoneSubInfoCompat.class);

    }
}
