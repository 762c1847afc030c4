/*
 * A timing trigger that calls its listener with its name and task actions on every system
 * connectivity-change broadcast. startListener registers the receiver and stopListener removes it.
 * It also supplies the prefix and postfix used for its save-mark keys.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class NetConnectionTimingTrigger extends BaseTimingTrigger {

    private ConnectionChangedReceiver mConnectionChangedReceiver;

    public NetConnectionTimingTrigger(Context context, String name) {
        super(context, name);
    }

    @Override
    protected void startListener() {
        // Each call registers a new receiver and stopListener unregisters only the latest one, so
        // start and stop calls must alternate.
        mConnectionChangedReceiver = new ConnectionChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(mConnectionChangedReceiver, filter);
    }

    @Override
    protected void stopListener() {
        if (mConnectionChangedReceiver != null) {
            // The receiver is nulled after unregistering so a repeated stop skips
            // unregisterReceiver. Calling that on a receiver that is no longer registered throws
            // IllegalArgumentException.
            mContext.unregisterReceiver(mConnectionChangedReceiver);
            mConnectionChangedReceiver = null;
        }
    }

    @Override
    protected String getSaveMarkPrefix() {
        return "key_need_";
    }

    @Override
    protected String getSaveMarkPostfix() {
        return "_when_net_work";
    }

    private class ConnectionChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This fires on any connectivity change, whether connecting or disconnecting. The
            // listener is given no network state.
            if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                if (mOnTimingTriggerListener != null) {
                    mOnTimingTriggerListener.onTrigger(mName, mTaskActionList);
                }
            }
        }
    }
}
