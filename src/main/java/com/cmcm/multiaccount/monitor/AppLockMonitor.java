/*
 * Tracks which app is in the foreground by polling every checkDelayMs on a background
 * HandlerThread, and tells listeners registered for a monitored package when it enters, stays in
 * or leaves the foreground. getForegroundPackage resolves the top package and, when the host app
 * itself is on top, asks SandboxPackageManager for the app running inside it, setting sandboxed as
 * a side effect. The handler compares each result with currentPkg and wasSandboxed to pick
 * ON_ENTER, ON_CURRENT or ON_LEAVE; enter and current events fire only for sandboxed runs, leave
 * only when the old package ran sandboxed. start and stop toggle stopped under its own lock, which
 * also guards the package and listener collections.
 */
package com.cmcm.multiaccount.monitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLockMonitor implements Monitor {

    private final static boolean DEBUG = Logger.debugEnabled;
    private static final String TAG = "AppLockMonitor";

    /**
     * Message code for one poll; the handler reschedules it at the end of each run, so a single
     * message circulates while the monitor runs.
     */
    private final int msgCheck = 1;
    /**
     * Polling interval in milliseconds; a foreground change is seen roughly this long after it
     * happens, and ON_CURRENT repeats at this rate while a monitored app stays on top.
     */
    private final int checkDelayMs = 150;

    // package names being monitored
    private List<String> monitoredPkgs;
    /**
     * Package seen on the previous poll; null after stop, which sends the handler through its
     * start-up branch.
     */
    private String currentPkg;

    private Handler handler;
    private HandlerThread monitorThread;

    private HashMap<String, List<MonitorListener>> listeners;

    private Context context;

    /**
     * Written by getForegroundPackage: true when the last result was resolved inside the sandbox,
     * false when it was a package other than the host.
     */
    private boolean sandboxed;
    /**
     * Value of sandboxed when the current package's state was last recorded; leave events fire
     * only if it is true, so leaving an unsandboxed copy stays silent.
     */
    private boolean wasSandboxed;
    /**
     * Set once a launcher poll has been ignored; only the non-monitored branch clears it, so it
     * stays true until that branch runs again.
     */
    private boolean skippedLauncher;
    /**
     * Starts true so the first start call proceeds; also the lock for all state shared with the
     * poll thread.
     */
    private AtomicBoolean stopped = new AtomicBoolean(true);
    /**
     * Marks that the one start-up poll has been discarded; reset by stop.
     */
    private boolean firstCheck;

    public AppLockMonitor() {
        // The context must be set before getForegroundPackage runs at the end; if that call finds
        // a package, the start-up branch is bypassed and the first poll compares against it
        // directly.
        context = SystemUtils.getAppContext();
        monitoredPkgs = new ArrayList<String>();
        listeners = new HashMap<String, List<MonitorListener>>();

        // in case when clone app is already in the top of foreground
        currentPkg = getForegroundPackage();
    }

    @Override
    public void start() {
        // Holding the stopped lock makes start, stop and each poll exclusive of one another; a
        // second start while running only logs.
        synchronized (stopped) {
            if (!stopped.get()) {
                if (DEBUG) Log.d(TAG, "startMonitor: already started");
                return;
            }

            if (DEBUG) Log.d(TAG, "start app lock monitor");

            stopped.set(false);

            // A fresh thread is made on every start because stop quits the previous one.
            monitorThread = new HandlerThread("AppLockMonitorThread");
            monitorThread.start();

            handler = new Handler(monitorThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // A message dispatched after stop returns here without rescheduling, which
                    // ends the polling loop.
                    synchronized (stopped) {
                        if (stopped.get()) {
                            if (DEBUG) Log.d(TAG, "skip message handling as monitor has been stopped");
                            return;
                        }

                        switch (msg.what) {
                            case msgCheck:
                                // A null result, such as the host on top with no sandboxed
                                // activity, changes no state and just waits for the next poll.
                                String pkg = getForegroundPackage();
                                if (pkg != null) {
                                    // Start-up branch: the first non-null result after a
                                    // stop-reset is discarded and the second becomes currentPkg;
                                    // if it is monitored and sandboxed, ON_ENTER fires with an
                                    // empty source package.
                                    if (currentPkg == null) {
                                        // skip the very first poll
                                        if (!firstCheck) {
                                            firstCheck = true;
                                            // break leaves only the switch; the reschedule at the
                                            // end still runs, so polling continues.
                                            break;
                                        }
                                        currentPkg = pkg;
                                        wasSandboxed = sandboxed;
                                        if (monitoredPkgs.contains(pkg)) {
                                            // trigger when starting clone app
                                        	synchronized (this) {                                    	
                        		                if (DEBUG) Log.d(TAG, "ON_ENTER " + pkg);
                        		
                        		                List<MonitorListener> listenerList = listeners.get(pkg);
                        		                if (listenerList != null) {
                        		                	if (sandboxed) {
                    		                            for (MonitorListener listener : listenerList) {
                    		                                listener.onEvent(MonitorListener.ON_ENTER, new String[]{pkg, ""});
                    		                            }
                        		                	}
                        		                }                                    		
                                        	}
                                        }
                                        break;
                                    }
                                    // in clone app currently
                                    if (monitoredPkgs.contains(pkg)) {
                                        // Foreground app is monitored: the same package as before
                                        // means a repeat poll or a switch between sandboxed and
                                        // unsandboxed copies, while a different package means a
                                        // move away from currentPkg.
                                        synchronized (this) {
                                        	if (currentPkg.equals(pkg)) {
                                        		// Example: the sandboxed copy of P stays on top, so
                                        		// sandboxed and wasSandboxed are both true and P's
                                        		// listeners get ON_CURRENT every poll; if the plain
                                        		// P comes to the front instead, the two differ and
                                        		// the else branch runs.
                                        		if (sandboxed == wasSandboxed) {
		                                            // refresh current package
		                                            if (DEBUG) Log.d(TAG, "ON_CURRENT: " + pkg);
		
		                                            List<MonitorListener> listenerList = listeners.get(pkg);
		                                            if (listenerList != null) {
		                                           		if (sandboxed) {
		                                                    for (MonitorListener listener : listenerList) {
		                                                        listener.onEvent(MonitorListener.ON_CURRENT, pkg);
		                                                    }
		                                           		}
		                                            }
                                        		} else {
		                                            if (DEBUG) Log.d(TAG, "ON_ENTER: " + pkg);

		                                            // The same package with a changed sandbox state
		                                            // counts as an entry from itself and fires only when
		                                            // the new state is sandboxed; wasSandboxed is then
		                                            // synced so the next poll counts as current.
		                                            List<MonitorListener> listenerList = listeners.get(pkg);
		                                            if (listenerList != null) {
		                                            	if (sandboxed) {
			                                                for (MonitorListener listener : listenerList) {
			                                                    listener.onEvent(MonitorListener.ON_ENTER, new String[]{pkg, pkg});
			                                                }
		                                            	}	
		                                            }
		                                            
		                                            wasSandboxed = sandboxed;
                                        		}
                                        	} else {
                                            	//finish last clone app
                                            	if (monitoredPkgs.contains(currentPkg)) {
                                                	if (DEBUG) Log.d(TAG, "ON_LEAVE: from " + currentPkg + " to " + pkg);

                                                	// Leaving a monitored package notifies its own
                                                	// listeners with the new package as destination, but
                                                	// only if it ran sandboxed.
                                                	List<MonitorListener> listenerList = listeners.get(currentPkg);
                                                	if (listenerList != null) {
                                                		if (wasSandboxed) {
                                                			for (MonitorListener listener : listenerList) {
		                                                    	listener.onEvent(MonitorListener.ON_LEAVE, new String[]{currentPkg, pkg});
		                                                	}
                                                		}
                                                	}
                                            	}

                                            	// new clone app up
                                            	if (DEBUG)
                                                	Log.d(TAG, "ON_ENTER: from " + currentPkg + " to " + pkg);
                                            	// The new monitored package then gets ON_ENTER with
                                            	// the previous package as source, again only when it
                                            	// runs sandboxed.
                                            	List<MonitorListener> listenerList = listeners.get(pkg);
                                            	if (listenerList != null) {
                                            		if (sandboxed) {
		                                            	for (MonitorListener listener : listenerList) {
		                                                	listener.onEvent(MonitorListener.ON_ENTER, new String[]{pkg, currentPkg});
		                                            	}
                                            		}
                                            	}
                                            	wasSandboxed = sandboxed;
                                        	}
                                        }
                                    } else if (monitoredPkgs.contains(currentPkg)) {
                                        // skip the launcher once to avoid a false leave event
                                        if (SystemUtils.isLauncherPackage(pkg) && !skippedLauncher) {
                                            if (DEBUG) Log.d(TAG, "Skip Launcher once to avoid false alarm");
                                            // The first launcher poll after a monitored app is
                                            // ignored and currentPkg kept, so a leave fires only
                                            // if the next poll shows the launcher again or another
                                            // unmonitored app; returning to the monitored app in
                                            // between gives ON_CURRENT instead.
                                            skippedLauncher = true;
                                            break;
                                        } else {
                                            skippedLauncher = false;
                                        }

                                        // finish last original app
                                        if (DEBUG) Log.d(TAG, "ON_LEAVE: from " + currentPkg + " to " + pkg);

                                        // Leaving a monitored app for an unmonitored one notifies
                                        // the old package's listeners if it ran sandboxed;
                                        // wasSandboxed is not changed here.
                                        List<MonitorListener> listenerList = listeners.get(currentPkg);
                                        if (listenerList != null) {
                                        	if (wasSandboxed) {
	                                            for (MonitorListener listener : listenerList) {
	                                                listener.onEvent(MonitorListener.ON_LEAVE, new String[]{currentPkg, pkg});
	                                            }
                                        	}
                                        }
                                    }
                                    // Every non-null result becomes currentPkg, so moves between
                                    // two unmonitored apps are tracked without events.
                                    currentPkg = pkg;
                                }
                                break;
                        }

                        // loop as data polling
                        handler.sendEmptyMessageDelayed(msgCheck, checkDelayMs);
                    }
                }
            };

            // Starts the polling loop; each run schedules the next.
            handler.sendEmptyMessage(msgCheck);
        }
    }

    @Override
    public void stop() {
        synchronized (stopped) {
            if (stopped.get()) {
                if (DEBUG) Log.d(TAG, "stopMonitor: already stopped");
                return;
            }

            if (DEBUG) Log.d(TAG, "stop app monitor");

            // Set before the thread quits so that a poll already dispatched returns without
            // rescheduling; holding the lock also waits out a poll in progress.
            stopped.set(true);

            // Clearing currentPkg and firstCheck makes the next start go through the start-up
            // branch and discard its first poll again.
            currentPkg = null;
            firstCheck = false;

            // quit drops pending messages; the next start builds a new thread and handler.
            monitorThread.quit();
            monitorThread = null;

            // Packages and listeners are forgotten on stop, so callers must add them again for the
            // next run.
            monitoredPkgs.clear();
            listeners.clear();
        }
    }

    @Override
    public void addListener(String appName, MonitorListener listener) {
        synchronized (stopped) {
            // Creates the list on first use; a listener added twice is called twice per event.
            List<MonitorListener> listenerList = listeners.get(appName);
            if (listenerList == null) {
                listenerList = new ArrayList<MonitorListener>();
            }

            listenerList.add(listener);
            listeners.put(appName, listenerList);
        }
    }

    @Override
    public void removeListener(String appName, MonitorListener listener) {
        synchronized (stopped) {
            List<MonitorListener> listenerList = listeners.get(appName);
            if (listenerList != null) {
                listenerList.remove(listener);
            }
        }
    }

    @Override
    public void addPackage(Object pkg) {
        synchronized (stopped) {
            String packageName = (String) pkg;
            // Keeps monitoredPkgs free of duplicates, so the single removal in removePackage is
            // enough.
            if (!monitoredPkgs.contains(packageName)) monitoredPkgs.add(packageName);
        }
    }

    @Override
    public void removePackage(Object pkg) {
        synchronized (stopped) {
            String packageName = (String) pkg;
            monitoredPkgs.remove(packageName);
        }
    }

    @Override
    public boolean isRunning() {
        // Reads the flag without the lock; the AtomicBoolean still gives the latest value.
        return !stopped.get();
    }

    @Override
    public List<String> getMonitoredPackages() {
        synchronized (stopped) {
            // Returns a copy, or an empty list while stopped, so callers cannot change the
            // monitored set through it.
            return stopped.get() ? new ArrayList<String>() : new ArrayList<String>(monitoredPkgs);
        }
    }

    @SuppressLint("NewApi")
    private String getForegroundPackage() {
        String currentApp = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Before Lollipop and on Marshmallow the top task comes from getRunningTasks; other
        // versions scan running processes instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
                if (runningTaskInfo != null) {
                    currentApp = runningTaskInfo.topActivity.getPackageName();
                }
            }
        } else {
            List<RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            if (processInfoList == null || processInfoList.size() == 0) {
                return currentApp;
            }
            // processState is read by reflection; if the lookup fails the field stays null, getInt
            // then throws inside the catch below, no process matches and the result stays null.
            Field processState = null;
            try {
                processState = RunningAppProcessInfo.class.getDeclaredField("processState");
                if (processState != null) {
                    processState.setAccessible(true);
                }
            } catch (Exception e) {

            }
            for (RunningAppProcessInfo process : processInfoList) {
                // Only processes of foreground importance with an unknown importance reason are
                // checked, and the first one passing the state check below wins.
                if (process.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.importanceReasonCode == RunningAppProcessInfo.REASON_UNKNOWN) {
                    Integer rawValue = null;
                    try {
                        rawValue = processState.getInt(process);
                    } catch (Exception e) {
                    }
                    if (rawValue != null) {
                        if (rawValue == 2) { //当处于2时，表示在最上层，此时的进程Package即前台Package
                            currentApp = process.processName;
                            break;
                        }
                    }

                }
            }
        }

        if (currentApp != null) {
            // Drops a process-name suffix, turning "com.example.app:remote" into
            // "com.example.app".
            if (currentApp.contains(":")) {
                currentApp = currentApp.split(":")[0];
            }

            // When the host app is on top, the real app is whatever the sandbox reports at its
            // top: null means a clone is still launching and the poll yields nothing, a different
            // package is returned as sandboxed, and a report of the host itself keeps the host
            // name and leaves sandboxed as it was.
            if (!TextUtils.isEmpty(currentApp) && currentApp.equals(context.getPackageName())) {
            	try {
            		ActivityInfo aInfo = SandboxPackageManager.getInstance().getTopRunningActivityInfo();
            		
            		if (aInfo == null) {
            			if (DEBUG) {
            				Log.d(TAG, "activity info is null, launching clone app...");
            			}
            			currentApp = null;
            		}
            		else if (!aInfo.packageName.equals(currentApp)) {
                		if (DEBUG) Log.d(TAG, "real package name is " + aInfo.packageName);

                		currentApp = aInfo.packageName;
                    	sandboxed = true;
                	}
            	}
            	catch (RemoteException ex) {
            		// On a RemoteException the host package is returned with sandboxed unchanged.
            		Log.e(TAG, "RemoteException when getTopRunningActivityInfo");
            	}               
            }
            else {
            	// Any package other than the host is an unsandboxed foreground app.
            	sandboxed = false;
            }
        }
        return currentApp;
    }
}
