/*
 * Hooks an intent receiver at the binder transaction level, keying its handler by transaction code
 * instead of by method name.
 */
package com.cmcm.cmsandbox.hook.IIntentReceiver;

import android.content.Context;

import com.cmcm.cmsandbox.hook.BnObjectHook;

public class IIntentReceiverHook extends BnObjectHook {
    public IIntentReceiverHook(Context context) {
        super(context);
    }

    @Override
    protected void registerTransactionHandlers() {
        // 1 is the binder transaction code of performReceive
        transactionHandlers.put(1,
                new performReceive(context));
    }
}
