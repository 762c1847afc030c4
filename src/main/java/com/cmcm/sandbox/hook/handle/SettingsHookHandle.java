/*
 * Filters settings provider calls before the inherited authority redirect. For call, in a process
 * where SandboxJNI.isSystemSignatureProcess is true, PUT_secure and PUT_global return an empty
 * Bundle without calling super. In the same case, GET_secure for backup_enabled,
 * package_verifier_user_consent or package_verifier_enable returns a Bundle whose value is 0.
 * Inserts into /secure or /global paths, and one exact query for backup_enabled, return null
 * instead of calling super.
 */
package com.cmcm.sandbox.hook.handle;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.cmcm.sandbox.SandboxJNI;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SettingsHookHandle extends ContentProviderHookHandle.AuthorityRedirectHandler {

    private HashMap<String, String> cache = new HashMap<>();

    public SettingsHookHandle(Context hostContext, String authority, String targetAuthority) {
        super(hostContext, authority, targetAuthority);
    }

    @Override
    public Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        String method_name = method.getName();

        if (method_name.equals("call")) {
            String callMethod = (String) getArg(args, 1, String.class);
            // The call method comes from index 1 and the setting name from index 2. settingName is
            // compared with the constant on the left, so a null name matches nothing.
            String settingName = (String) getArg(args, 2, String.class);
            if (SandboxJNI.isSystemSignatureProcess()) {
                if (callMethod.equals("PUT_secure") || callMethod.equals("PUT_global")) {
                    //cannot modify
                    return new Bundle();
                } else if (callMethod.equals("GET_secure")) {
                    if ("backup_enabled".equals(settingName)) {
                        //always not backup enabled
                        Bundle bundle = new Bundle();
                        bundle.putString("value", "0");
                        return bundle;
                    } else if ("package_verifier_user_consent".equals(settingName)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", "0");
                        return bundle;
                    } else if ("package_verifier_enable".equals(settingName)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", "0");
                        return bundle;
                    }
                }
            }
        } else if (method_name.equals("insert")) {
            Uri url = (Uri) getArg(args, 1, Uri.class);
            ContentValues values = (ContentValues) getArg(args, 2, ContentValues.class);
            if (url != null && values != null) {
                if (url.getPath().startsWith("/secure") || url.getPath().startsWith("/global")) {
                    return null;
                }
            }
        } else if (method_name.equals("query")) {
            Uri url = (Uri) getArg(args, 1, Uri.class);
            String[] projection = (String[]) getArg(args, 2, String[].class);
            String where = (String) getArg(args, 3, String.class);
            String[] whereArgs = (String[]) getArg(args, 4, String[].class);
            // Matches only a projection of exactly {value}, the selection name=?, a single
            // argument backup_enabled, and a /secure path. Any other query, including a different
            // spelling of the selection, goes on to super.
            if (url != null && projection != null && where != null && whereArgs != null) {
                if (projection.length == 1 && projection[0].equals("value")) {
                        if (where.equals("name=?")) {
                        if (whereArgs.length == 1) {
                            if (url.getPath().startsWith("/secure")) {
                                    if (whereArgs[0].equals("backup_enabled")) {
                                    return null;
                                }
                            }
                        }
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
