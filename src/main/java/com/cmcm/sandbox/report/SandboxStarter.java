/*
 * Installs crash handling for the process. A default handler either forwards to the previously
 * installed handler or ends the process. In a plugin process, a ThreadGroup is also inserted just
 * below the root group, so every existing thread group reports uncaught exceptions through it. The
 * insertion rewrites ThreadGroup's "groups" and "parent" fields through ReflectFieldReader. On a
 * crash the group tags the exception message with process and package, logs the trace and exits.
 * Because start installs the fallback handler before isolateThreads runs, savedHandler captures
 * that handler.
 */
package com.cmcm.sandbox.report;

import android.content.Context;

import com.cmcm.helper.Logger;
import com.cmcm.sandbox.reflect.ReflectFieldReader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Register self as uncaught exception handler.
 */
public class SandboxStarter {
    /**
     * Default handler captured when isolateThreads runs; CrashGroup forwards to it before exiting.
     */
    private static Thread.UncaughtExceptionHandler savedHandler = null;

    /**
     * Default handler that was set before installDefaultHandler replaced it, or null if there was
     * none.
     */
    private static Thread.UncaughtExceptionHandler initialHandler = null;

    /**
     * Installs the default crash handler, and in a cloned app's process also moves its threads
     * under the crash group.
     */
    public static void start() {
        installDefaultHandler();
        if (ReportSession.isPluginProcess()) {
            isolateThreads();
        }
    }

    public static void installDefaultHandler() {
        initialHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FallbackHandler());
    }

    private static class FallbackHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Outside a plugin process, crashes go to the original handler. A plugin process, or
            // any process with no original handler, logs the crash and exits with status 0.
            if (initialHandler != null && !ReportSession.isPluginProcess()) {
                initialHandler.uncaughtException(t, e);
            } else {
                Logger.d("CMXBOX", "==========exit plugin process due to crash===========");
                System.exit(0);
            }
        }
    }

    public static void isolateThreads() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();

        ThreadGroup root = findRootGroup(Thread.currentThread().getThreadGroup());
        CrashGroup crashGroup = new CrashGroup(root);
        // Move everything over to new handler group.
        try {
            // Reads root's child-group list reflectively; if the field is not a List, the
            // resulting ClassCastException is caught below.
            List<ThreadGroup> rootList = (List<ThreadGroup>) ReflectFieldReader.readField(root, "groups");
            synchronized (rootList) {
                List<ThreadGroup> rest = new ArrayList<>(rootList);
                // The new group already registered itself as a child of root while being
                // constructed, so it is removed from the copy to keep it from becoming its own
                // child.
                rest.remove(crashGroup);

                // Each former top-level group gets crashGroup as its parent, so exceptions a group
                // leaves unhandled climb to CrashGroup before reaching root.
                for (ThreadGroup g: rest) {
                    ReflectFieldReader.writeField(g, "parent", crashGroup);
                }
                ReflectFieldReader.writeField(crashGroup, "groups", rest);

                List<ThreadGroup> newRootList = new ArrayList<>(1);
                newRootList.add(crashGroup);
                // Root is left with crashGroup as its only child.
                ReflectFieldReader.writeField(root, "groups", newRootList);
            }
        } catch (IllegalAccessException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks getParent until it returns null and returns the last group reached, which is the
     * topmost; a null input gives null.
     */
    private static ThreadGroup findRootGroup(ThreadGroup group) {
        ThreadGroup parent;
        ThreadGroup root = null;
        while (group != null) {
            parent = group.getParent();
            root = group;
            group = parent;
        }
        return root;
    }

    private static class CrashGroup extends ThreadGroup {

        private ThreadGroup parentGroup;

        public CrashGroup(ThreadGroup groupParent) {
            super(groupParent, "CMXBOX");
            this.parentGroup = groupParent;
        }

        private void appendProcessInfo(Throwable ex) {
            try {
                // Example: message "boom" becomes "boom(process=<name>; package=<pkg>)", and a
                // null message becomes "unk(...)". Any reflection failure is printed and leaves
                // the exception unchanged.
                String old = (String) ReflectFieldReader.readField(ex, "detailMessage");
                if (old == null) {
                    old = "unk";
                }
                old += "(process=" + ReportSession.getProcessName((Context) null)
                        + "; package=" + ReportSession.getPackageName()
                        + ")";
                ReflectFieldReader.writeField(ex, "detailMessage", old);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Show crash info.
            long threadId = t.getId();
            String name = t.getName();
            int pid = android.os.Process.myPid();
            StringWriter out = new StringWriter();

            appendProcessInfo(e);
            e.printStackTrace(new PrintWriter(out));
            String ex = out.toString();
            Logger.d("CMXBOX", String.format("==========crash(pid=%d, tid=%d, name=%s)========\n%s",
                    pid, threadId, name, ex));

            // When start ran first, this is the FallbackHandler, which exits on its own in a
            // plugin process; the exit(0) below covers a null handler or one that returns.
            if (SandboxStarter.savedHandler != null) {
                SandboxStarter.savedHandler.uncaughtException(t, e);
            }
            System.exit(0);
        }
    }
}
