/*
 * Shows a floating lock screen over a given package with the app's name and icon, an unlock view
 * driven by AppLockViewController, and a menu offering a forgotten-password route. The constructor
 * builds everything. show and hide toggle the window around the shown flag and notify the
 * controller each time. A successful unlock, the back key and the password route all hide the
 * window after a delay; the first and last do so through the window AppLockWindowManager holds for
 * the package.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.cmcm.multiaccount.ui.view.AppLockViewController;
import com.cmcm.multiaccount.ui.widget.FeedbackImageView;
import com.cmcm.multiaccount.ui.widget.FloatingWindow;
import com.cmcm.multiaccount.ui.widget.ToolbarMenuPopup;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.ResourceHelper;
import com.cmcm.multiaccount.utils.SystemUtils;

import mobi.multiaccount.app.R;

public class AppLockWindow
        implements ToolbarMenuPopup.OnMenuItemClickListener
{
    private ToolbarMenuPopup popupMenu;
    private String packageName;
    private Handler handler;
    private FloatingWindow window;
    private View contentView;
    /**
     * True between a completed show and hide; read by isShowing.
     */
    private boolean shown;

    private AppLockViewController applockView = null;

    public AppLockWindow(String packageName, Handler handler)
    {
        this.packageName = packageName;
        this.handler = handler;
        this.window = new FloatingWindow(SystemUtils.getAppContext());
        this.contentView = LayoutInflater.from(SystemUtils.getAppContext()).inflate(R.layout.window_applock, null);
        this.window.setView(this.contentView);
        // Back sends the user home, then hides this window 500 ms later.
        this.window.setOnBackListener(new FloatingWindow.OnBackListener()
        {
            @Override
            public void onBack()
            {
                SystemUtils.goHome();
                AppLockWindow.this.handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        AppLockWindow.this.hide();
                    }
                }
                        , 500L);
            }
        });

        // Only a successful unlock acts; failure and cancel leave the window as it is.
        applockView = new AppLockViewController(contentView, new AppLockViewController.Callback() {
            @Override
            public void onUnlocked() {
                AppLockWindow.this.handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // Looks up the manager's window for the package rather than this instance,
                        // and hides it only if it is still showing.
                        AppLockWindow lockWindow = AppLockWindowManager.getInstance().getWindow(packageName);
                        if ((lockWindow != null) && (lockWindow.isShowing()))
                            lockWindow.hide();
                    }
                }, 500L);
            }

            @Override
            public void onUnlockFailed() {

            }

            @Override
            public void onUnlockCancelled() {

            }
        });

        applockView.init();



        setupMenu();
        TextView appName = (TextView)this.contentView.findViewById(R.id.window_applock_name);
        String label = SystemUtils.getAppLabel(packageName);
        // An empty label keeps the layout's own text instead of the formatted title.
        if (!TextUtils.isEmpty(label)) {
            appName.setText(String.format(ResourceHelper.getString(R.string.applock_window_title), label));
        }
        FeedbackImageView icon = (FeedbackImageView)this.contentView.findViewById(R.id.window_applock_icon);
        // The icon is fetched at 60 dp, converted to pixels for the current display.
        Bitmap iconBitmap = PackageHelper.getAppIconBitmap(packageName, DisplayUtils.dpToPx(CMApplication.getAppContext(), 60.0F));
        icon.setImageBitmap(iconBitmap);


    }

    private void setupMenu()
    {
        // Without inflated content no menu is built and popupMenu stays null, which makes hide do
        // nothing.
        if (this.contentView != null) {
            View localView = LayoutInflater.from(SystemUtils.getAppContext()).inflate(R.layout.menu_applock_toolbar, null);
            localView.measure(0, 0);
            this.popupMenu = new ToolbarMenuPopup((ViewGroup)localView);
            this.popupMenu.setOnMenuItemClickListener(this);
            // Popup x is button width minus 3 dp minus menu width; at density 2, a 96 px button
            // and a 200 px menu give 96 − 6 − 200 = −110.
            final float offsetX = DisplayUtils.dpToPx(SystemUtils.getAppContext(), 3.0F);
            final float offsetY = DisplayUtils.dpToPx(SystemUtils.getAppContext(), -10.0F);
            final float menuWidth = localView.getMeasuredWidth();
            final View menuButton = this.contentView.findViewById(R.id.cmx_toolbar_applock_menu);
            menuButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View paramView)
                {
                    if (AppLockWindow.this.popupMenu.isShowing())
                        AppLockWindow.this.popupMenu.dismiss();
                    else
                        AppLockWindow.this.popupMenu.showAt(menuButton, (int) (menuButton.getWidth() - offsetX - menuWidth), (int)offsetY);
                }
            });
        }
    }

    public void show()
    {
        if (!this.shown) {

            // The controller is notified before the window appears; hide likewise notifies it
            // before the window goes.
            applockView.onWindowShown();

            this.window.show();
            this.shown = true;
        }
    }

    public void hide()
    {
        // Acts only if shown and both menu and window exist; otherwise the flag is left unchanged.
        if ((this.shown) && (this.popupMenu != null) && (this.window != null))
        {
            applockView.onWindowHidden();
            this.popupMenu.dismiss();
            this.window.hide();
            this.shown = false;
        }
    }

    public boolean isShowing() {
        return this.shown;
    }

    @Override
    public void onMenuItemClicked(View paramView) {
        // Stays null unless the chosen item needs an activity started.
        Intent localIntent = null;
        switch (paramView.getId()) {
            case R.id.menu_forgot_password:
                // Without a security question nothing is started and the window stays shown.
                if (AppPreferences.isSafeQuestionSet())
                {
                    localIntent = new Intent(SystemUtils.getAppContext(), AppLockSafeQuestionActivity.class);
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    localIntent.putExtra("key_jump_from_window", true);
                    localIntent.putExtra("key_appclone_package_name", packageName);
                    localIntent.putExtra("title", ResourceHelper.getString(R.string.al_change_security_question));
                    // Marks the security-question screen as a password reset for this package.
                    localIntent.putExtra("password_reset", true);
                }

                // Null here means no question is set: nothing starts and no hide is scheduled.
                if (localIntent == null)
                    break;
                try
                {
                    /* open the security question page */
                    SystemUtils.getAppContext().startActivity(localIntent);
                }
                finally
                {
                    // Inside finally, so the hide is scheduled 1000 ms later even if startActivity
                    // throws.
                    this.handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            AppLockWindow lockWindow = AppLockWindowManager.getInstance().getWindow(packageName);
                            if ((lockWindow != null) && (lockWindow.isShowing()))
                                lockWindow.hide();
                        }
                    }
                            , 1000L);
                }
                break;
            default:
                break;
        }
    }
}
