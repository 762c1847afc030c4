/*
 * Shows one alarm dialog built on BaseDialog's view hooks, closed by its right button or the back
 * key. The single instance is created lazily from the application context and AppGuideManager's
 * handler; createView wires the listeners, and destroyView unhooks them and drops the view.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;

import mobi.multiaccount.app.R;

public class AlarmDialog extends BaseDialog {

    private static final String TAG = Logger.classTag(AlarmDialog.class);
    private static AlarmDialog instance = null;

    /**
     * synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static AlarmDialog getInstance() {
        if (instance == null) {
            instance = new AlarmDialog(SystemUtils.getAppContext(), AppGuideManager.getHandler());
        }
        return instance;
    }

    private AlarmDialog(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void createView() {
        view = LayoutInflater.from(context).inflate(R.layout.activity_alarm_dialog, null);
        view.findViewById(R.id.alarm_dialog_right_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });

        // Lets the view take focus so it receives key events such as back.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }

                // Returns true for every key, so all key events stop here.
                return true;
            }
        });

    }

    @Override
    protected void destroyView() {
        // Listeners are cleared before the view is dropped so the view no longer refers back to
        // this dialog.
        view.setOnKeyListener(null);
        view.findViewById(R.id.alarm_dialog_right_button).setOnClickListener(null);
        view = null;
    }

    @Override
    protected void onVisibilityChanged() {
        if(isShowing()){
            Logger.debug(TAG, "is showing");
        }else{
            Logger.debug(TAG, "is dismissed");
        }
    }

}
