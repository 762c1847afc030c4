/*
 * Watches the system account list and reports logins and logouts, per app, to registered
 * listeners. start registers with AccountManager, marks the sandbox package's account type as
 * watched and seeds accountsByType with the accounts already present; addPackage widens the set of
 * watched types. On each update the listener builds the current list of watched accounts, fires
 * event 1 for accounts not yet cached under their type and event 2 for cached ones that vanished,
 * then replaces the cache with the new list. Accounts of the sandbox auth type are unwrapped
 * through SandboxHelper and reported under their restored type and name.
 */
package com.cmcm.multiaccount.monitor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.util.Log;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AccountMonitor implements Monitor {
    private final static boolean DEBUG = Logger.debugEnabled;
    private static final String TAG = "AccountMonitor";

    private OnAccountsUpdateListener accountsListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            List<AccountInfo> accountInfoList = new ArrayList<AccountInfo>();
            for (Account account : accounts) {
                // Only accounts whose type is a value in packageTypes are considered; accounts of
                // unwatched types are dropped here.
                if (packageTypes.containsValue(account.type)) {
                    String type = account.type;
                    String name = account.name;
                    
                    // Sandbox-wrapped accounts are replaced by their restored type and name, and
                    // skipped if the restored type is not itself watched.
                    if (account.type.equals("com.cmcm.sandbox.auth")) {
                    	Account acc = SandboxHelper.restoreAccount(account);
                    	type = acc.type;
                    	name = acc.name;
                    	
                    	if (!packageTypes.containsValue(type)) {
                    		continue;
                    	}
                    }
                    
                    // The app name comes from the restored type but the rank from the account's
                    // own type, so a wrapped account gets the wrapper type's rank; since equals
                    // compares rank, it differs from a direct account with the same type and name.
                    AccountInfo accountInfo = new AccountInfo(getAccountLabel(type), type, name, getAccountRank(account.type));
                    accountInfoList.add(accountInfo);
                }
            }

            // check for login
            for (AccountInfo accountInfo : accountInfoList) {
                // Example: the cache for type T holds [a] and the update yields [a, b]; b is not
                // in the cached list, so listeners under b's app name get event 1, while a fires
                // nothing. getAccountList also creates an empty cache entry for a type seen for
                // the first time.
                List<AccountInfo> accountInfos = getAccountList(accountInfo.getType());
                if (!accountInfos.contains(accountInfo)) {
                    if (DEBUG) Log.d(TAG, "LOGIN: " + accountInfo.getType() + ", " + accountInfo.getName());
                    
                    synchronized (this) {                     	
                    	// Listeners are looked up by the app name stored in the account, the value
                    	// getAccountLabel returned, so addListener must be called with that same
                    	// key.
                    	List<MonitorListener> listenerList = listenersByPackage.get(accountInfo.getAppName());
	                    if (listenerList != null) {
	                        for (MonitorListener listener : listenerList) {
	                            // 1: login event
	                            listener.onEvent(1, accountInfo);
	                        }
	                    }
	                    
                    }
                }
            }

            // check for logout
            Set<String> accountTypes = accountsByType.keySet();
            // Any cached account absent from the new list is a logout: with cache [a, b] and
            // update [a], b fires event 2.
            for (String accountType : accountTypes) {
                List<AccountInfo> accountInfos = accountsByType.get(accountType);
                for (AccountInfo accountInfo : accountInfos) {
                    if (!accountInfoList.contains(accountInfo)) {
                        if (DEBUG) Log.d(TAG, "LOGOUT: " + accountInfo.getType() + ", " + accountInfo.getName());
                        
                        synchronized (this) { 
	                        List<MonitorListener> listenerList = listenersByPackage.get(accountInfo.getAppName());
	                        if (listenerList != null) {
	                            for (MonitorListener listener : listenerList) {
	                                // 2: logout event
	                                listener.onEvent(2, accountInfo);
	                            }
	                        }
	                        
                        }
                    }
                }
            }

            // The cache is rebuilt only after both passes because the logout pass needs the
            // previous contents; types with no accounts left are not re-created.
            accountsByType.clear();

	        for (AccountInfo accountInfo : accountInfoList) {
	            getAccountList(accountInfo.getType()).add(accountInfo);
	        }	        
        }
    };

    private AccountManager accountManager;

    // account type --> list of appInfo
    private HashMap<String, List<AccountInfo>> accountsByType;
    // packageName --> accountTypes
    private HashMap<String, String> packageTypes;
    // packageName --> listener
    private HashMap<String, List<MonitorListener>> listenersByPackage;

    /**
     * Set by start and cleared by stop; only isRunning reads it.
     */
    private boolean started;

    /**
     * Only creates empty maps; nothing is watched and no AccountManager listener is registered
     * until start.
     */
    public AccountMonitor() {
        accountManager = AccountManager.get(SystemUtils.getAppContext());

        accountsByType = new HashMap<String, List<AccountInfo>>();
        packageTypes = new HashMap<String, String>();
        listenersByPackage = new HashMap<String, List<MonitorListener>>();
    }

    @Override
    public void start() {
        // A null handler makes AccountManager deliver updates on the main thread, and false skips
        // an immediate callback, which is why the cache is seeded by hand below.
        accountManager.addOnAccountsUpdatedListener(accountsListener, null, false);

        // Registers the sandbox package's account type so that accounts of that type pass the
        // watched-type filter here and in the listener.
        packageTypes.put("com.cmcm.sandbox", getAccountTypeFor("com.cmcm.sandbox"));
  
        accountsByType.clear();
        // Unlike the listener, this seed loop does not re-check the restored type, so a wrapped
        // account is cached under its restored type whether or not that type is watched.
        for (Account account : accountManager.getAccounts()) {
            if (packageTypes.containsValue(account.type)) {
                String type = account.type;
                String name = account.name;
                
                if (account.type.equals("com.cmcm.sandbox.auth")) {
                	Account acc = SandboxHelper.restoreAccount(account);
                	type = acc.type;
                	name = acc.name;
                }                
                
                AccountInfo accountInfo = new AccountInfo(getAccountLabel(type), type, name, getAccountRank(account.type));
                List<AccountInfo> accountInfos = getAccountList(type);
                accountInfos.add(accountInfo);
            }
        }

        started = true;
    }

    @Override
    public void stop() {
        // Unregisters and forgets every watched type; listeners stay registered, and
        // accountsByType is cleared and re-seeded at the next start.
        accountManager.removeOnAccountsUpdatedListener(accountsListener);
        packageTypes.clear();

        started = false;
    }

    @Override
    public void addListener(String appName, MonitorListener listener) {
        // Creates the list on first use for an app name; the same listener added twice is stored
        // twice and then called twice per event.
        synchronized (this) { 
        	List<MonitorListener> listenerList = listenersByPackage.get(appName);
	        if (listenerList == null) {
	            listenerList = new ArrayList<MonitorListener>();
	        }
	
	        listenerList.add(listener);
	        listenersByPackage.put(appName, listenerList);
        }
    }

    @Override
    public void removeListener(String appName, MonitorListener listener) {
        synchronized (this) { 
        	// Removing under an unknown app name does nothing, and an emptied list stays in the
        	// map.
        	List<MonitorListener> listenerList = listenersByPackage.get(appName);
	        if (listenerList != null) {
	            listenerList.remove(listener);
	        }
        }
    }

    @Override
    public void addPackage(Object pkg) {
        String packageName = (String) pkg;
        // A package already watched is ignored, so its accounts are not cached a second time.
        if (packageTypes.containsKey(packageName)) return;

        String accountType = getAccountTypeFor(packageName);
        packageTypes.put(packageName, accountType);
        // Seeds the cache with accounts already of this type so the next update does not report
        // them as new logins.
        for (Account account : accountManager.getAccountsByType(accountType)) {
            AccountInfo accountInfo = new AccountInfo(getAccountLabel(account.type), account.type, account.name, getAccountRank(account.type));
            List<AccountInfo> accountInfos = getAccountList(accountType);
            accountInfos.add(accountInfo);
        }
        
        // Sandbox-wrapped accounts whose restored type is this package's type are cached too, with
        // the wrapper type's rank, matching how the listener builds them so equals treats them as
        // the same account.
        for (Account acc : accountManager.getAccountsByType("com.cmcm.sandbox.auth")) {
        	Account account = SandboxHelper.restoreAccount(acc);
        	
        	if (account.type.equals(accountType)) {
            	AccountInfo accountInfo = new AccountInfo(getAccountLabel(accountType), accountType, account.name, getAccountRank(acc.type));
                List<AccountInfo> accountInfos = getAccountList(accountType);
                accountInfos.add(accountInfo);        		
        	}
        }
    }

    @Override
    public void removePackage(Object pkg) {
        String packageName = (String) pkg;
        // Drops the package and every cached account of its type; the type is looked up again from
        // the package name rather than taken from the removed map value.
        if (!packageTypes.containsKey(packageName)) return;

        packageTypes.remove(packageName);
        String accountType = getAccountTypeFor(packageName);
        accountsByType.remove(accountType);
    }

    @Override
    public boolean isRunning() {
        return started;
    }

    @Override
    public List<String> getMonitoredPackages() {
        List<String> pkgs = new ArrayList<String>();
        for (String key : packageTypes.keySet()) {
            if (!key.equals("com.cmcm.sandbox")) {
                pkgs.add(key);
            }
        }

        return pkgs;
    }

    /**
     * Returns the cached list for a type, creating and storing an empty one on first access, so
     * callers can add to it directly.
     */
    private List<AccountInfo> getAccountList(String acountType) {
        List<AccountInfo> accountInfos = accountsByType.get(acountType);
        if (accountInfos == null) {
            accountInfos = new ArrayList<AccountInfo>();
            accountsByType.put(acountType, accountInfos);
        }

        return accountInfos;
    }

    private String getAccountTypeFor(String packageName) {
        return AccountHelper.getAuthType(packageName);
    }

    private String getAccountLabel(String accountType) {
        return AccountHelper.getPackageByAuthType(accountType);
    }
    
    private int getAccountRank(String accountType) {
    	return AccountHelper.getAccountKind(accountType);
    }
}
