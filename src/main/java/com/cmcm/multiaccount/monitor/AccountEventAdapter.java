/*
 * Turns the raw monitor callback into login and logout calls: subclasses implement onLogin and
 * onLogout, and onEvent casts the payload to AccountInfo and picks the method by event code.
 */
package com.cmcm.multiaccount.monitor;

public abstract class AccountEventAdapter implements MonitorListener {

    @Override
    public void onEvent(int event, Object o) {
        AccountInfo accountInfo = (AccountInfo) o;
        switch (event) {
            // Codes 1 and 2 are the values AccountMonitor sends for login and logout; any other
            // code is ignored.
            case 1: // login
                onLogin(accountInfo);
                break;

            case 2: // logout
                onLogout(accountInfo);
                break;

            default:
                break;
        }
    }

    public abstract void onLogin(AccountInfo accountInfo);

    public abstract void onLogout(AccountInfo accountInfo);
}
