/*
 * Looks up the device accounts that belong to a given app, using a fixed map from package name to
 * account type. Sandbox-type accounts are first unwrapped with SandboxHelper.restoreAccount, so a
 * cloned account is matched by its restored type and name. getAccountInfos also records whether
 * each match came from a sandbox wrapper (kind 2) or is native (kind 1). It sets a preference flag
 * when an info reports rank 1. The remaining helpers reverse the map and shorten account names for
 * display.
 */
package com.cmcm.multiaccount.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.monitor.AccountInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountHelper {

    /**
     * Maps package name to account type. Each value is distinct, so getPackageByAuthType finds at
     * most one package.
     */
    private static HashMap<String, String> authTypes = new HashMap<String, String>();

    static {
        authTypes.put("com.facebook.katana", "com.facebook.auth.login");
        authTypes.put("com.twitter.android", "com.twitter.android.auth.login");
        authTypes.put("com.tencent.mm", "com.tencent.mm.account");
        authTypes.put("com.cmcm.sandbox", "com.cmcm.sandbox.auth");
        authTypes.put("com.google.android.gms", "com.google");
    }

    /**
     * A package missing from authTypes gets an empty list without querying AccountManager.
     * Duplicate names are kept, so a native account and a sandbox account with the same restored
     * name both appear.
     */
    public static List<String> getAccountNames(String packageName) {
        List<String> accountNameList = new ArrayList<String>();
        String authType = getAuthType(packageName);
        if (null == authType) {
            return accountNameList;
        }

        Account[] accounts = AccountManager.get(SystemUtils.getAppContext()).getAccounts();
        for (Account account : accounts) {
            String type = account.type;
            String name = account.name;
            if (account.type.equals("com.cmcm.sandbox.auth")) {
                Account sandboxAccount = SandboxHelper.restoreAccount(account);
                type = sandboxAccount.type;
                name = sandboxAccount.name;
            }
            if (type.equals(authType)) {
                accountNameList.add(name);
            }
        }

        return accountNameList;
    }

    public static int getAccountCount(String packageName) {
        return getAccountNames(packageName).size();
    }

    public static List<AccountInfo> getAccountInfos(String packageName) {
        List<AccountInfo> accountInfoList = new ArrayList<AccountInfo>();
        String authType = getAuthType(packageName);
        if (null == authType) {
            return accountInfoList;
        }

        Account[] accounts = AccountManager.get(SystemUtils.getAppContext()).getAccounts();
        for (Account account : accounts) {
            String type = account.type;
            String name = account.name;
            if (account.type.equals("com.cmcm.sandbox.auth")) {
                Account sandboxAccount = SandboxHelper.restoreAccount(account);
                type = sandboxAccount.type;
                name = sandboxAccount.name;
            }
            if (type.equals(authType)) {
                AccountInfo ai = new AccountInfo(packageName, type, name,
                        getAccountKind(account.type));
                accountInfoList.add(ai);
                // Only rank 1 sets the flag; nothing here clears it.
                if (1 == ai.getRank()) {
                    AppPreferences.setAccountInfoAccessible(packageName, true);
                }
            }
        }

        return accountInfoList;
    }

    public static String getAuthType(String packageName) {
        return authTypes.get(packageName);
    }

    /**
     * Scans the map entries in turn and returns null when no value equals authType.
     */
    public static String getPackageByAuthType(String authType) {
        String packageName = null;
        Set<Map.Entry<String, String>> set = authTypes.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(authType)) {
                packageName = entry.getKey();
                break;
            }
        }
        return packageName;
    }

    /**
     * Returns 2 for a sandbox-wrapped account and 1 for any other type; a null type throws
     * NullPointerException.
     */
    public static int getAccountKind(String accountType) {
        if (accountType.equals("com.cmcm.sandbox.auth")) {
            return 2;
        } else {
            return 1;
        }
    }

    public static String getAccountLocalPart(String email) {
        if (null != email && email.contains("@")) {
            return email.substring(0, email.indexOf('@'));
        }

        return email;
    }

    public static String getShortName(String accountName) {
        if (!TextUtils.isEmpty(accountName)) {
            int nameLength = 0;
            if (accountName.contains("@")) {
                accountName = AccountHelper.getAccountLocalPart(accountName);
                if (accountName.length() > 2) {
                    accountName = accountName.substring(0, 2);
                }
            } else {
                nameLength = accountName.length();
                if (nameLength > 0) {
                    char c = accountName.charAt(0);
                    if (c >= 0x20 && c <= 0x7e) {
                        // 英语
                        if (nameLength > 3) {
                            // 取最后三个字符
                            accountName = accountName.substring(nameLength - 3, nameLength);
                        }
                    } else {
                        // 中文名
                        // 取第一个字符
                        accountName = accountName.substring(0, 1);
                    }
                }
            }
        }

        return accountName;
    }
}
