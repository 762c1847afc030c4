/*
 * Adjusts the ContentValues passed to the downloads provider's insert, update and bulkInsert calls
 * before the inherited authority redirect runs. In each values set, the notification package, if
 * present, is set to the host package. Every string value starting with file: is rewritten as a
 * file Uri of the path returned by SandboxJNI.redirectPath. Other method names go straight to the
 * base handler.
 */
package com.cmcm.sandbox.hook.handle;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.cmcm.sandbox.SandboxJNI;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

public class DownloadsHookHandle extends ContentProviderHookHandle.AuthorityRedirectHandler {

    public DownloadsHookHandle(Context hostContext, String authority, String targetAuthority) {
        super(hostContext, authority, targetAuthority);
    }

    private void redirectValues(ContentValues values) {
        if (values.containsKey("notificationpackage")) {
            values.put("notificationpackage", context.getPackageName());
        }
        // Any exception during the rewrite is printed and ends the loop, so entries after the
        // failing one keep their original values.
        try {
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                final String key = entry.getKey();
                if (entry.getValue() instanceof String) {
                    String value = (String)entry.getValue();
                    if (value.startsWith("file:")) {
                        final Uri uri = Uri.parse(value);
                        values.put(key, Uri.fromFile(new File(SandboxJNI.redirectPath(uri.getPath()))).toString());
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if (methodName.equals("insert")) {
            // The calling package is read from index 0 and the values from index 2, and the values
            // are changed in place only when both are present.
            String callingPkg = (String) getArg(args, 0, String.class);
            ContentValues values = (ContentValues) getArg(args, 2, ContentValues.class);
            if (callingPkg != null && values != null) {
                redirectValues(values);
            }
        } else if (methodName.equals("update")) {
            String callingPkg = (String) getArg(args, 0, String.class);
            ContentValues values = (ContentValues) getArg(args, 2, ContentValues.class);
            if (callingPkg != null && values != null) {
                redirectValues(values);
            }
        } else if (methodName.equals("bulkInsert")) {
            String callingPkg = (String) getArg(args, 0, String.class);
            ContentValues[] valuesArray = (ContentValues[]) getArg(args, 2, ContentValues[].class);
            if (callingPkg != null && valuesArray != null) {
                for (ContentValues values : valuesArray) {
                    if (values != null) {
                        redirectValues(values);
                    }
                }
            }
        }
        return super.beforeInvoke(receiver, method, args);
    }

    @Override
    public Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult) throws Throwable {
        return super.afterInvoke(receiver, method, args, invokeResult);
    }
}
