package com.cmcm.sandbox.stub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.helper.SandboxHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sandbox engine's stub activities, which run a cloned app's own activities in
 * the app's process (the engine can't be had). It takes a clone's tagged launch intent
 * (SandboxHelper.encodeTaggedIntent), runs none of the clone's code and shows which clone runs:
 * its label and icon. While it is resumed the clone's activity that the tag names is the one on
 * top; a force-stop of the clone finishes it.
 */
public class ProxyStubActivity extends Activity {

    private static final Map<String, ProxyStubActivity> RUNNING = new HashMap<String, ProxyStubActivity>();

    private static volatile ComponentName resumed;

    private ComponentName clone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent origin = SandboxHelper.decodeTaggedIntent(getIntent());
        clone = origin != null ? origin.getComponent() : null;
        if (clone == null) {
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(clone.getPackageName(), 0);
            view.setText(info.loadLabel(pm));
            view.setCompoundDrawablesWithIntrinsicBounds(null, info.loadIcon(pm), null, null);
        } catch (PackageManager.NameNotFoundException e) {
            view.setText(clone.getPackageName());
        }
        setContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        synchronized (RUNNING) {
            RUNNING.put(clone.getPackageName(), this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = clone;
    }

    @Override
    protected void onPause() {
        if (clone != null && clone.equals(resumed)) {
            resumed = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (clone != null) {
            synchronized (RUNNING) {
                if (RUNNING.get(clone.getPackageName()) == this) {
                    RUNNING.remove(clone.getPackageName());
                }
            }
        }
        super.onDestroy();
    }

    /**
     * The clone's activity on top, or null when no clone's stub is resumed.
     */
    public static ComponentName getTopComponent() {
        return resumed;
    }

    private static ProxyStubActivity find(String packageName) {
        synchronized (RUNNING) {
            return RUNNING.get(packageName);
        }
    }

    /**
     * Whether a stub runs the clone and is not finishing.
     */
    public static boolean isRunning(String packageName) {
        ProxyStubActivity activity = find(packageName);
        return activity != null && !activity.isFinishing();
    }

    /**
     * Finishes the stub that runs the clone, if there is one.
     */
    public static void stop(String packageName) {
        ProxyStubActivity activity = find(packageName);
        if (activity != null) {
            activity.finish();
        }
    }
}
