/*
 * Starts PluginApplication as a cloned app's process would, with the account and power services
 * replaced by recording proxies. The media and settings authorities are served by one recording
 * provider. Each setup registers these fakes first, then installs the clone and starts the
 * sandbox. Only then does it attach a base context for the clone and run onCreate, so the fakes
 * are in place before the process starts. The proxies write into the instance lists calls and
 * accounts, and the provider into one static field cleared per test. The default crash handler is
 * saved first and restored after each test, so one set during onCreate doesn't outlive it.
 */
package com.cmcm.sandbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.IAccountManager;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.cmcm.multiaccount.testutil.ShadowSandboxJNI;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.cmcm.sandbox.report.ReportSession;
import com.cmcm.sandbox.report.SandboxPaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A cloned app's process: the app's own application runs in it and PluginApplication starts with a
 * base context naming the clone; its service hooks stand between the clone and the system services
 * (here recording fakes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSandboxJNI.class)
public class PluginApplicationTest {

    private static final String CLONE = "com.example.chat";

    /**
     * The account service as the hooks call it: it also lists accounts by type (the
     * getAccounts(type, opPackageName) of Android 6 and earlier).
     */
    public interface AccountLister {
        /**
         * Adding this interface to the account proxy lets it answer getAccounts(type, ...) with
         * args[0] as the type to filter on.
         */
        Account[] getAccounts(String type, String opPackageName);
    }

    /**
     * Robolectric creates the provider itself, so it reports through a static field the test can
     * read by class. The media and settings registrations share that one field. Every operation
     * other than insert does nothing.
     */
    public static class RecordingProvider extends ContentProvider {
        /**
         * Holds only the most recent insert; null means nothing reached the provider since setup.
         */
        static ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return uri; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Each entry is {method name, argument array}, in call order. The wake-lock test reads element
     * [1][3], the package argument.
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * The fake account store: addAccountExplicitly appends, duplicates included, and getAccounts
     * filters it by exact type.
     */
    private final List<Account> accounts = new ArrayList<>();
    private Application app;
    private Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Builds one dynamic proxy implementing type plus any extra interfaces, and registers it under
     * name. The extra interfaces let the one handler answer methods the main interface lacks.
     */
    private <T> void fakeService(String name, Class<T> type, Class<?>... more) {
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        Object fake = Proxy.newProxyInstance(type.getClassLoader(), types, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.add(new Object[]{method.getName(), args});
                // Hands back List.add's result, which is true for an ArrayList, as the boolean the
                // interface returns.
                if (method.getName().equals("addAccountExplicitly")) {
                    return accounts.add((Account) args[0]);
                }
                if (method.getName().equals("getAccounts")) {
                    List<Account> ofType = new ArrayList<>();
                    for (Account account : accounts) {
                        // A type that matches no stored account, for example "com.other", gives an
                        // empty array, not null.
                        if (account.type.equals(args[0])) {
                            ofType.add(account);
                        }
                    }
                    return ofType.toArray(new Account[0]);
                }
                // Every other method gets null. One returning a primitive would fail with a
                // NullPointerException when the proxy unboxes it.
                return null;
            }
        });
        // Registered under the same name the tests later look up through
        // ServiceManager.getService.
        ShadowServiceManager.addBinderService(name, (Class) type, (android.os.IInterface) fake);
    }

    @Before
    public void startClonedProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        fakeService("account", IAccountManager.class, AccountLister.class);
        fakeService("power", IPowerManager.class);
        // Both authorities map to the same provider class, so one static field sees inserts for
        // either.
        Robolectric.setupContentProvider(RecordingProvider.class, "media");
        Robolectric.setupContentProvider(RecordingProvider.class, "settings");
        // Cleared after both registrations so an insert from an earlier test can't be mistaken for
        // this one's.
        RecordingProvider.inserted = null;
        TestHost.installApp(CLONE);
        TestHost.startSandbox();

        PluginApplication plugin = new PluginApplication();
        // createPackageContext for CLONE needs the package installed by TestHost above; otherwise
        // it throws NameNotFoundException.
        plugin.attachBaseContext(app.createPackageContext(CLONE, 0));
        plugin.onCreate();
        // Runs whatever onCreate posted to the main looper before any test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Test
    public void accountsOfTheCloneAreKeptUnderTheSandboxType() throws Exception {
        IAccountManager service = IAccountManager.Stub.asInterface(ServiceManager.getService("account"));

        // ("bob", "com.example") must be stored as the joined name under the sandbox type
        // "com.cmcm.sandbox.auth". accounts.get(0) is the raw record the fake kept.
        service.addAccountExplicitly(new Account("bob", "com.example"), "secret", null, app.getPackageName());
        assertEquals(new Account(com.cmcm.helper.SandboxHelper.joinWithSeparator("bob", "com.example"),
                "com.cmcm.sandbox.auth"), accounts.get(0));

        // The fake returns null for getAccountsAsUser, so these non-null answers have to be built
        // between the caller and the fake from the stored sandbox-type account. Listing
        // "com.example" gives back the original account; "com.other" gives none.
        assertArrayEquals(new Account[]{new Account("bob", "com.example")},
                service.getAccountsAsUser("com.example", 0, app.getPackageName()));
        assertArrayEquals(new Account[0], service.getAccountsAsUser("com.other", 0, app.getPackageName()));
    }

    @Test
    public void aCloneWakeLockIsAskedForUnderTheAppsOwnPackage() throws Exception {
        // Installing CLONE in the sandbox makes it a clone package. The second call names a
        // package that isn't installed, and is expected to pass through unchanged.
        SandboxPackageManager.getInstance().installPackage(CLONE, 0);
        IPowerManager power = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));

        power.acquireWakeLock(new Binder(), PowerManager.PARTIAL_WAKE_LOCK, "sync", CLONE, null, null, 0, null);
        power.acquireWakeLock(new Binder(), PowerManager.PARTIAL_WAKE_LOCK, "sync", "com.example.other", null, null, 0, null);

        // The clone's own package name must arrive replaced by the host's, while the other package
        // name arrives as given.
        assertEquals(app.getPackageName(), ((Object[]) calls.get(0)[1])[3]);
        assertEquals("com.example.other", ((Object[]) calls.get(1)[1])[3]);
    }

    @Test
    public void mediaInsertedByTheCloneIsStoredInTheSandboxFolder() throws Exception {
        // Taken from the activity thread rather than the provider object, so the insert goes the
        // way the clone's own calls would.
        IContentProvider media = ActivityThread.currentActivityThread()
                .acquireExistingProvider(app, "media", UserHandle.myUserId(), true);
        String root = SandboxPaths.getExternalRoot().getPath();
        ContentValues values = new ContentValues();
        // The expected stored path keeps the part after root, "/DCIM/a.jpg", and swaps root for
        // the clone's sandbox sdcard path.
        values.put("_data", root + "/DCIM/a.jpg");

        media.insert(app.getAttributionSource(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, null);

        assertEquals(SandboxPaths.getPluginSdcardPath(app, root) + "/DCIM/a.jpg",
                RecordingProvider.inserted.getAsString("_data"));
    }

    @Test
    public void theProcessReportsTheCloneAndBindsTheAppsSandbox() {
        assertEquals(CLONE, ReportSession.getPackageName());
        // Takes the first service started from the application, which must be
        // PluginManagerService, started while the process came up.
        assertEquals(new ComponentName(app, PluginManagerService.class),
                shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void aSecureSettingInsertedByTheCloneIsAnsweredWithNull() throws Exception {
        IContentProvider settings = ActivityThread.currentActivityThread()
                .acquireExistingProvider(app, "settings", UserHandle.myUserId(), true);
        ContentValues values = new ContentValues();
        values.put("name", "backup_enabled");

        // Settings.Secure.CONTENT_URI uses the "settings" authority registered above. A null
        // result with the static field still null shows the value never reached the provider.
        assertNull(settings.insert(app.getAttributionSource(), Settings.Secure.CONTENT_URI, values, null));
        assertNull(RecordingProvider.inserted);
    }
}
