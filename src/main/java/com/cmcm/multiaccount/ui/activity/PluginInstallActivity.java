/*
 * Drives the install screen for one package: starts the plugin install unless it is already done,
 * then animates a circular progress bar from a Timer. When progress passes 100, the handler
 * broadcasts completion, records preferences, starts the monitoring service, adds a shortcut and
 * plays the success animation. installDone is set by onCreate or by the install receiver and is
 * read by the timer task, which slows the bar toward 100 until it becomes true. releaseResources
 * stops the receiver and the timer, and runs on cancel and on destroy.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.multiaccount.app.R;

public class PluginInstallActivity extends Activity {
    public static final String TAG = Logger.classTag(PluginInstallActivity.class);

    private RelativeLayout installingLayout;
    private RelativeLayout cancelLayout;
    private TextView installingText;
    private TextView appNameText;
    private ProgressBar progressBar;
    private ImageView appIcon;
    private ImageView successBackground;
    private ImageView clonedMark;
    private TextView installedText;
    private RelativeLayout installedLayout;
    private ImageView installSuccessNotification;
    private Button startButton;

    private String packageName;
    private String appLabel;
    private boolean privateApp = false;

    /**
     * Runs the progress task on its own thread every 20 ms. It is cancelled when progress passes
     * 100 or in releaseResources, and a cancelled Timer cannot be scheduled again.
     */
    private Timer progressTimer = new Timer();
    /**
     * Set by onCreate when the plugin is already installed, or by installReceiver on the main
     * thread; read on the timer thread to decide whether the bar keeps slowing down.
     */
    private boolean installDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_install);

        // Every preference, broadcast and service extra in this screen is keyed by this name from
        // the caller's extra.
        packageName = getIntent().getStringExtra("key_appclone_package_name");

        appLabel = PackageHelper.getAppLabel(this, packageName);

        Intent intent = getIntent();
        // Read only from the intent and false by default. It picks the private strings, the
        // service extra and whether the screen closes itself at the end.
        if (null != intent && intent.hasExtra("extra_private_app")) {
            privateApp = intent.getBooleanExtra("extra_private_app", false);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        filter.addAction("action_plugin_installed");
        // With a data scheme set, only broadcasts with a package: URI match; the one sent in
        // onInstallFinished also reaches this receiver.
        filter.addDataScheme("package");
        registerReceiver(installReceiver, filter);

        startButton = (Button) findViewById(R.id.btn_start);
        installingLayout = (RelativeLayout) findViewById(R.id.layout_installing);
        cancelLayout = (RelativeLayout) findViewById(R.id.layout_cancel);
        appNameText = (TextView) findViewById(R.id.txt_app_name);
        appIcon = (ImageView) findViewById(R.id.img_app_icon);
        successBackground = (ImageView) findViewById(R.id.img_success_bg);
        clonedMark = (ImageView) findViewById(R.id.img_cloned_mark);
        installingText = (TextView) findViewById(R.id.txt_installing);
        installedText = (TextView) findViewById(R.id.txt_installed);
        progressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
        installedLayout = (RelativeLayout) findViewById(R.id.layout_installed);
        installSuccessNotification = (ImageView) findViewById(R.id.img_install_success_notification);

        installedLayout.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        clonedMark.setVisibility(View.INVISIBLE);


        // A device locale whose country is CN gets the localized notification image; every other
        // country gets the default one.
        String country = getResources().getConfiguration().locale.getCountry();
        if (country.equals("CN")) {
            installSuccessNotification.setImageResource(R.drawable.install_success_notification_cn);
        } else {
            installSuccessNotification.setImageResource(R.drawable.install_success_notification);
        }

        appNameText.setText(appLabel);
        appIcon.setBackground(PackageHelper.getAppIcon(packageName));

        if (privateApp) {
            installingText.setText(String.format(getString(R.string.private_plugin_installing), appLabel));
            installedText.setText(String.format(getString(R.string.private_plugin_installed), appLabel));
        } else {
            installingText.setText(String.format(getString(R.string.plugin_installing), appLabel));
            installedText.setText(String.format(getString(R.string.plugin_installed), appLabel));
        }

        installedText.setVisibility(View.INVISIBLE);

        // The secondary progress at 100 draws the full track, and the primary progress grows over
        // it from 0.
        progressBar.setSecondaryProgress(100);
        progressBar.setProgress(0);

        // Stops the timer before finishing, so the end-of-progress message is not sent and
        // onInstallFinished does not run unless that message was already queued.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseResources();
                Logger.debug(TAG, "cancel installing...");
                PluginInstallActivity.this.finish();
            }
        });
        // If the plugin already exists, installDone is true from the start, so the bar runs at a
        // steady 0.5 per tick and ends after about 200 ticks, around 4 seconds.
        if (!PackageHelper.isPluginInstalled(packageName)) {
            PackageHelper.installPlugin(packageName);
        } else {
            AppPreferences.setNeedInstallAppShortcut(packageName, true);
            installDone = true;
        }

        // Fields persist across ticks. While the install is not done, each time progress passes
        // threshold, the threshold moves halfway to 100 (50, 75, 87.5…) and the target speed
        // halves. So progress moves closer and closer to 100 without passing it until installDone
        // turns true.
        final TimerTask progressTask = new TimerTask() {
            double speed = 0.5;
            double speedStep;
            double nextSpeed;
            double threshold = 50;
            double progress = 0;
            boolean boosted = false;

            @Override
            public void run() {
                // The timer runs off the main thread, so the view update is posted to the UI
                // thread. The value shown is the one from before this tick's increment.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress((int)progress);
                    }
                });

                // Once boosted, speed falls by speedStep each tick until it reaches nextSpeed.
                // Before that, speed and threshold are reset to 0.5 and 50.
                if (boosted) {
                    double nowSpeed = speed;
                    nowSpeed = nowSpeed - speedStep;
                    if (nowSpeed < nextSpeed) {
                        nowSpeed = nextSpeed;
                    }
                    speed = nowSpeed;
                } else {
                    speed = 0.5;
                    threshold = 50;
                }

                if (installDone) {
                    // When the install is done, the speed goes back to 0.5 each tick, which undoes
                    // the slowdown from the boosted branch above.
                    speed = 0.5;
                } else {
                    if (progress > threshold) {
                        boosted = true;
                        // Example: threshold 50 gives 100 - 50/2 = 75, with nextSpeed 0.25 and
                        // speedStep 0.0125, so the slowdown takes 20 ticks, about 400 ms.
                        threshold = 100 - (100 - threshold) / 2;
                        nextSpeed = speed / 2;
                        speedStep = (speed - nextSpeed) / 20;

                        Logger.debug(TAG, "---------------------------");
                        Logger.debug(TAG, "threshold=" + threshold);
                        Logger.debug(TAG, "speed=" + speed);
                        Logger.debug(TAG, "nextSpeed=" + nextSpeed);
                        Logger.debug(TAG, "speedStep=" + speedStep);
                        Logger.debug(TAG, "---------------------------");
                    }
                }
                progress += speed;

                // Cancelling stops further runs. Message 0 reaches the main-thread handler 333 ms
                // later and starts the completion step.
                if (progress > 100) {
                    progressTimer.cancel();
                    handler.sendEmptyMessageDelayed(0, 333);
                }
            }
        };

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.progress_fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The timer starts only after the progress bar's fade-in ends, so progress does
                // not advance while the bar is still appearing.
                progressTimer.scheduleAtFixedRate(progressTask, 0, 20);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        progressBar.startAnimation(fadeIn);
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Can run twice, once on cancel and again in onDestroy. Setting installReceiver to null stops
     * a second unregisterReceiver call, which would throw IllegalArgumentException. Cancelling the
     * Timer again has no effect.
     */
    private void releaseResources() {
        if (null != installReceiver) {
            unregisterReceiver(installReceiver);
            installReceiver = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "package action = " + action);
            Uri data = intent.getData();
            String pkgName = data.getHost();
            Logger.debug(TAG, "package name = " + pkgName);

            // Only the two install actions for this screen's package set installDone; other
            // broadcasts are ignored after logging.
            if (!(action.equals("com.cmcm.doirplugin.PACKAGE_ADDED") || action.equals("action_plugin_installed"))) return;
            if (!pkgName.equals(packageName)) return;

            installDone = true;
        }
    };

    /**
     * Handles a companion package: it does nothing for an empty name or a package already enabled,
     * installs the plugin only if missing, and marks it enabled. It then broadcasts
     * "plugin_installed without_cancel" so PackageListActivity drops that package's row.
     */
    private void installPlugin(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) return;
        if (AppPreferences.isAppEnabled(pkgName)) return;

        if (!PackageHelper.isPluginInstalled(pkgName)) {
            PackageHelper.installPlugin(pkgName);
        }
        AppPreferences.setAppEnabled(pkgName, true);
        AppPreferences.setAssociate(packageName, false);
        AppPreferences.putString("key_display_associate_app", packageName);

        Intent intent = new Intent("plugin_installed without_cancel");
        intent.setData(Uri.parse("package://" + pkgName));
        sendBroadcast(intent);
    }

    /**
     * A null or empty list is a no-op; otherwise each name goes through installPlugin's own
     * checks.
     */
    private void installPlugins(List<String> pkgList) {
        if (pkgList == null || pkgList.isEmpty()) return;

        for (String pkg : pkgList) {
            installPlugin(pkg);
        }
    }

    /**
     * Runs from handler message 0 after the completion broadcast. It enables the package, then its
     * replacement and helper packages from AppManager's maps. installPlugin skips a missing
     * replacement through the empty check, and installPlugins skips a missing list through the
     * null check. Then come the PACKAGE_ADDED broadcast, the monitoring service, the shortcut, the
     * preferences and the success animation.
     */
    private void onInstallFinished() {
        Logger.debug(TAG, "handleFakeInstallFinished");
        AppPreferences.setAppEnabled(packageName, true);
        installPlugin(AppManager.pkgReplacements.get(packageName));
        installPlugins(AppManager.helperPackages.get(packageName));

        Intent intent = new Intent("com.cmcm.doirplugin.PACKAGE_ADDED");
        intent.setData(Uri.parse("package://" + packageName));
        sendBroadcast(intent);

        // The service gets one of two extras depending on whether AppManager counts the package as
        // private, so a package is added as an applock target or as an app target, never both.
        Intent addMonitorIntent = new Intent(this, SecondaryAccountService.class);
        if (AppManager.getInstance().isPrivateApp(packageName)) {
            addMonitorIntent.putExtra("add_applock_monitor_target", packageName);
        } else {
            addMonitorIntent.putExtra("add_app_monitor_target", packageName);
        }
        startService(addMonitorIntent);

        // 添加对应的“app shortcut”属性
        Logger.debug(TAG, "add app shortcut for " + packageName + " automatically when enable clone feature.");
        HomeActivity.addAppShortcut(packageName);
        AppPreferences.setCloneFeatureEnabled(true);

        // Fades the progress bar out over 999 ms; fill-after keeps it hidden once the fade ends.
        AlphaAnimation fadeOutDisappearAlphaAnimation = new AlphaAnimation(1.0f, 0f);
        fadeOutDisappearAlphaAnimation.setDuration(999);
        fadeOutDisappearAlphaAnimation.setFillAfter(true);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(333);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setFillBefore(true);

        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(666);
        fadeOutAnimation.setFillAfter(true);

        // Grows the cloned mark from nothing to full size about its own center in 333 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(333);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setFillBefore(true);

        // Slides the start button up from 70 dp below its place to its final position in 333 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, DisplayUtils.dpToPx(PluginInstallActivity.this, 70), 0);
        translateAnimation.setDuration(333);
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillBefore(true);

        final AnimationSet scaleAndFadeInAnimationSet = new AnimationSet(true);
        scaleAndFadeInAnimationSet.addAnimation(scaleAnimation);
        scaleAndFadeInAnimationSet.addAnimation(fadeInAnimation);

        final AnimationSet translateAndFadeInAnimationSet = new AnimationSet(true);
        translateAndFadeInAnimationSet.addAnimation(translateAnimation);
        translateAndFadeInAnimationSet.addAnimation(fadeInAnimation);

        // Launches the package. On the first launch it also marks the second account as activated
        // and broadcasts RefreshApp with the package name, then closes this screen.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageHelper.launch(packageName, null, true, 1);
                if (!AppPreferences.isSecondAccountActivated(packageName)) {
                    AppPreferences.setSecondAccountActivated(packageName, true);
                    Intent refreshAppIntent = new Intent("com.secondaccount.intent.action.RefreshApp");
                    refreshAppIntent.putExtra("key_appclone_package_name", packageName);
                    PluginInstallActivity.this.sendBroadcast(refreshAppIntent);
                }

                PluginInstallActivity.this.finish();
            }
        });

        // The first install only pops in the cloned mark and, 666 ms after that, either closes
        // (private) or swaps the installing layout for the installed layout and button. Later
        // installs instead cross-fade the progress bar, success background and texts before
        // showing the mark and button.
        if (AppPreferences.getBoolean("key_first_plugin_installed", true)) {
            // The flag is cleared before the animation runs, so only one install ever takes the
            // first-time branch.
            AppPreferences.putBoolean("key_first_plugin_installed", false);

            scaleAndFadeInAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 私密应用安装完成直接关闭直接关闭
                            if (privateApp) {
                                // Message 1 finishes the activity, so private apps show no start
                                // button.
                                handler.sendEmptyMessageDelayed(1, 333);
                            } else {
                                installingLayout.setVisibility(View.INVISIBLE);
                                installedLayout.setVisibility(View.VISIBLE);
                                startButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 666);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            clonedMark.startAnimation(scaleAndFadeInAnimationSet);
            clonedMark.setVisibility(View.VISIBLE);
        } else {
            successBackground.setVisibility(View.VISIBLE);
            progressBar.startAnimation(fadeOutDisappearAlphaAnimation);
            successBackground.startAnimation(fadeInAnimation);

            // When the cancel area and installing text have faded out after 666 ms, the installed
            // text, the mark and then either the start button or the automatic close follow.
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    installedText.startAnimation(fadeInAnimation);
                    installedText.setVisibility(View.VISIBLE);
                    clonedMark.startAnimation(scaleAndFadeInAnimationSet);
                    clonedMark.setVisibility(View.VISIBLE);
                    if (privateApp) {
                        handler.sendEmptyMessageDelayed(1, 333);
                    } else {
                        startButton.startAnimation(translateAndFadeInAnimationSet);
                        startButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            cancelLayout.startAnimation(fadeOutAnimation);
            installingText.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Created as a field while the activity is being built on the main thread, so both messages
     * run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // progress reached the end
                case 0:
                    // Tells PackageListActivity, if still registered, to remove this package's row
                    // before onInstallFinished sends its own broadcasts.
                    Intent intent = new Intent("plugin_installed without_cancel");
                    intent.setData(Uri.parse("package://" + packageName));
                    sendBroadcast(intent);
                    onInstallFinished();
                    break;
                // private app installed, close the screen
                case 1:
                    PluginInstallActivity.this.finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
