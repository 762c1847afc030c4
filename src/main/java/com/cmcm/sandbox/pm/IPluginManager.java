/*
 * Defines the plugin manager's Binder contract and its hand-written transport: a Stub that a
 * server subclasses and a Proxy that clients receive. asInterface returns the Stub itself inside
 * its own process, otherwise a Proxy whose methods write the interface token and the arguments
 * into a Parcel and transact with a TRANSACTION_ code. onTransact switches on that code, checks
 * the token, reads the arguments back in the same order, calls the abstract method, then writes a
 * no-exception header and the result. Nullable objects travel as a 1 or 0 presence int before the
 * object, so both sides must keep identical codes and field order.
 */
package com.cmcm.sandbox.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the sandbox plugin manager.
 */
public interface IPluginManager extends IInterface {

    /**
     * The plugin string is written first and then the callback as a strong binder, so the
     * receiving side holds a live reference to the caller's callback object rather than a copy of
     * it; nothing but the exception header comes back.
     */
    public void registerCallback(String plugin, IPluginCallback callback) throws RemoteException;
    /**
     * Marshalled exactly like registerCallback, plugin string then the callback's binder, with a
     * null callback sent as a null binder; the reply holds only the exception header.
     */
    public void unregisterCallback(String plugin, IPluginCallback callback) throws RemoteException;

    /**
     * Three values cross the wire in parameter order, one string and two ints, and the Stub passes
     * them on positionally; the result is a bare int with no presence flag, so it can never be
     * null.
     */
    public int getStateFlags(String packageName, int flags, int userId) throws RemoteException;

    // Plugin Listener
    public boolean registerListener(IPluginListener listener) throws RemoteException ;
    /**
     * The listener crosses as a strong binder, like in registerListener, and the answer is an int
     * that the Proxy turns into true for any non-zero value.
     */
    public boolean unregisterListener(IPluginListener listener) throws RemoteException ;

    /**
     * Only the package string is sent; the reply int becomes true when it is non-zero, so for
     * example a server answer of 1 yields true and 0 yields false.
     */
    public boolean isPluginInstalled(String pkg) throws RemoteException;

    /**
     * Sends a single string and reads back one int, mapped to a boolean the same way as
     * isPluginInstalled but under its own transaction code.
     */
    public boolean isPluginEnabled(String pkg) throws RemoteException;

    /**
     * On the wire the int written after the plugin string is this userId; the PackageInfo comes
     * back behind a presence flag, so a null answer from the server reaches a Proxy caller as
     * null.
     */
    public PackageInfo getPackageInfo(String plugin, int userId) throws RemoteException;
    /**
     * Shares the string-then-int layout and the presence-flagged PackageInfo reply of
     * getPackageInfo, but has its own transaction code, so the server sees the two as distinct
     * calls.
     */
    public PackageInfo getPackageInfoForUser(String packageName, int userId) throws RemoteException;
    /**
     * The userId is the only argument; the answer is a typed list, and a null list written by the
     * server becomes null again on the Proxy side instead of an empty list.
     */
    public List<PackageInfo> getInstalledPackages(int userId) throws RemoteException;
    /**
     * Same layout as getInstalledPackages, one int in and a typed list out, rebuilt on the Proxy
     * side with ApplicationInfo.CREATOR.
     */
    public List<ApplicationInfo> getInstalledApplications(int userId) throws RemoteException;

    /**
     * The index is sent as one int and the name comes back as a plain Parcel string, which can
     * itself carry null, so no presence flag is used.
     */
    public String getPluginNameAt(int index) throws RemoteException;

    /**
     * The int argument is the only payload and the names come back as a string list; a null list
     * from the server arrives as null.
     */
    public List<String> getPluginNames(int userId) throws RemoteException;
    /**
     * Takes no argument besides the interface token and, unlike getPluginNames, carries no user
     * id; the reply is a string list.
     */
    public List<String> getAllPluginNames() throws RemoteException;

    /**
     * Returned as a bare int read straight from the reply after the exception header.
     */
    public int getPluginCount() throws RemoteException;

    /**
     * The package string precedes flags; a null ApplicationInfo is signalled by a 0 presence flag
     * and no object bytes.
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws RemoteException;

    /**
     * The ComponentName is nullable on the wire: a leading 0 means null, no component bytes
     * follow, and the Stub then reads flags directly.
     */
    public ActivityInfo getActivityInfo(ComponentName componentName, int flags) throws RemoteException;

    /**
     * All four query methods share one layout, a presence-flagged Intent, then the type string,
     * then flags, and each answers with a typed ResolveInfo list that may be null.
     */
    public List<ResolveInfo> queryIntentActivities(Intent template, String type, int flags) throws RemoteException;
    /**
     * Same argument layout and list reply as queryIntentActivities, distinguished only by its
     * transaction code.
     */
    public List<ResolveInfo> queryBroadcastReceivers(Intent template, String type, int flags) throws RemoteException;
    public List<ResolveInfo> queryServices(Intent template, String type, int flags) throws RemoteException;
    /**
     * Same wire format as the other query calls; its code constant is
     * TRANSACTION_QUERY_CONTENTPROVIDERS.
     */
    public List<ResolveInfo> queryContentProviders(Intent template, String type, int flags) throws RemoteException;

    /**
     * Only a nullable Intent is sent, with no type or flags, and the answer is a presence-flagged
     * ActivityInfo.
     */
    public ActivityInfo resolveActivity(Intent intent) throws RemoteException;
    /**
     * Sends the nullable Intent, then the resolved type string, then flags, and returns one
     * presence-flagged ResolveInfo rather than a list.
     */
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) throws RemoteException;
    /**
     * Uses the resolveIntent layout and reply shape but a separate transaction code.
     */
    public ResolveInfo resolveBroadcast(Intent broadcast, String type, int flags) throws RemoteException;
    /**
     * The Intent is sent and then written back into the reply after the ServiceInfo, so a Proxy
     * caller's own Intent object is refilled with whatever state the server left in it.
     */
    public ServiceInfo resolveServiceIntent(Intent intent) throws RemoteException;

    /**
     * Nullable ComponentName then flags, the same layout as getActivityInfo, but dispatched under
     * its own code; receivers are answered as ActivityInfo objects.
     */
    public ActivityInfo getReceiverInfo(ComponentName componentName, int flags) throws RemoteException;
    /**
     * The whole ServiceInfo is marshalled as the request, not just a name, and the result read
     * from the reply is a separate object from the argument on the Proxy side.
     */
    public ServiceInfo getServiceInfo(ServiceInfo service) throws RemoteException;
    /**
     * Takes only the authority string, with no flags, unlike getProviderByAuthority; the answer is
     * presence-flagged.
     */
    public ProviderInfo getProviderInfo(String auth) throws RemoteException;
    /**
     * Authority string then flags; a 0 presence flag in the reply stands for a null ProviderInfo.
     */
    public ProviderInfo getProviderByAuthority(String auth, int flags) throws RemoteException;
    /**
     * Nullable ComponentName then flags, in the same layout as getServiceInfoByName, answered with
     * a presence-flagged ProviderInfo.
     */
    public ProviderInfo getProviderInfoByName(ComponentName componentName, int flags) throws RemoteException;
    /**
     * The package string and flags go out; the providers come back as a typed list, null if the
     * server returned null.
     */
    public List<ProviderInfo> getProviders(String packageName, int flags) throws RemoteException;
    /**
     * Two plain strings, package then class, and a presence-flagged ActivityInfo back.
     */
    public ActivityInfo getActivityInfoByName(String packageName, String className) throws RemoteException;
    /**
     * Laid out like getActivityInfoByName, two strings then a presence-flagged ActivityInfo, under
     * its own code.
     */
    public ActivityInfo getActivityByAlias(String packageName, String alias) throws RemoteException;

    /**
     * The ServiceInfo goes over whole; what comes back, possibly null, is the server's return
     * value, not the argument.
     */
    public ServiceInfo getRunningService(ServiceInfo service) throws RemoteException;
    /**
     * Nullable ComponentName then flags; the reply is a presence-flagged ServiceInfo.
     */
    public ServiceInfo getServiceInfoByName(ComponentName componentName, int flags) throws RemoteException;

    // helpers
    public ActivityInfo getHomeActivity() throws RemoteException;
    /**
     * Each ComponentName carries its own presence int, part before whole, so either may be null
     * independently of the other.
     */
    public ActivityInfo findActivity(ComponentName part, ComponentName whole) throws RemoteException;
    /**
     * The meta Bundle is written back into the reply after the ActivityInfo when it was non-null,
     * and the Proxy reads it into the caller's own Bundle, so changes the server makes to it are
     * visible to a remote caller.
     */
    public ActivityInfo processActivity(ActivityInfo activityInfo, Bundle meta) throws RemoteException;

    /**
     * One int index in, a presence-flagged ServiceInfo out.
     */
    public ServiceInfo getServiceAt(int index) throws RemoteException;


    /**
     * Both ServiceInfo arguments are nullable on the wire, orig first and block second; the merged
     * result is a new object read from the reply.
     */
    public ServiceInfo mergeServiceInfo(ServiceInfo origService, ServiceInfo blockService) throws RemoteException;
    /**
     * Same two-nullable-argument layout as mergeServiceInfo, with ProviderInfo objects and its own
     * code.
     */
    public ProviderInfo mergeProviderInfo(ProviderInfo origProvider, ProviderInfo blockProvider) throws RemoteException;

    /**
     * Both ActivityInfo arguments are nullable and sent in order; nothing but the exception header
     * returns, so any effect stays on the server side.
     */
    public void replaceActivity(ActivityInfo activityInfo, ActivityInfo resultInfo) throws RemoteException;
    /**
     * Three nullable arguments, two ActivityInfo objects and an Intent, each behind its own
     * presence int; no result comes back and the Intent is not echoed.
     */
    public void forwardActivity(ActivityInfo activityInfo, ActivityInfo forwardInfo, Intent intent) throws RemoteException;
    /**
     * Two nullable ActivityInfo values in parameter order, with only the exception header in the
     * reply.
     */
    public void moveActivity(ActivityInfo activityInfo, ActivityInfo requestInfo) throws RemoteException;

    /**
     * Same wire layout as moveActivity and replaceActivity, two presence-flagged ActivityInfo
     * objects and a void reply.
     */
    public void updateActivity(ActivityInfo activityInfo, ActivityInfo requestInfo) throws RemoteException;
    /**
     * Sends one presence-flagged ActivityInfo and receives only the exception header.
     */
    public void removeActivity(ActivityInfo activityInfo) throws RemoteException;
    /**
     * Two presence-flagged ProviderInfo objects, orig first, and a void reply.
     */
    public void updateProvider(ProviderInfo origProvider, ProviderInfo blockProvider) throws RemoteException;
    /**
     * Two presence-flagged ServiceInfo objects, orig first, and a void reply.
     */
    public void updateService(ServiceInfo origService, ServiceInfo blockService) throws RemoteException;
    /**
     * Laid out like updateService, under a separate transaction code.
     */
    public void moveService(ServiceInfo origService, ServiceInfo blockService) throws RemoteException;

    /**
     * Like resolveServiceIntent, the Intent is echoed back after the result and read into the
     * caller's Intent object, so server-side edits to it propagate.
     */
    public ServiceInfo queryServiceIntent(Intent intent) throws RemoteException;
    /**
     * One nullable ServiceInfo in; on the Stub side the returned value replaces the local variable
     * before it is written, so the reply is the server's answer.
     */
    public ServiceInfo findService(ServiceInfo service) throws RemoteException;
    /**
     * The ActivityInfo is nullable on the wire; filters come back as a typed IntentFilter list.
     */
    public List<IntentFilter> getIntentFilters(ActivityInfo component) throws RemoteException;

    /**
     * Two strings then an int go out and a bare int comes back, so the result can never be null.
     */
    public int getPluginStatus(String plugin, String mode, int flags) throws RemoteException;
    /**
     * Package string then user int in, a bare int out.
     */
    public int getPluginUid(String packageName, int userId) throws RemoteException;
    /**
     * Same layout as getPluginUid under its own code.
     */
    public int getPluginPid(String packageName, int userId) throws RemoteException;
    /**
     * One string in, a bare int out.
     */
    public int getPluginVersion(String plugin) throws RemoteException;

    /**
     * String then flags in; the activities come back as a typed ActivityInfo list.
     */
    public List<ActivityInfo> getPluginActivities(String plugin, int flags) throws RemoteException;

    /**
     * Name string then flags; the PermissionInfo comes back behind a presence flag.
     */
    public PermissionInfo getPermissionInfo(String name, int flags) throws RemoteException;
    /**
     * Group string then flags in, a typed PermissionInfo list out.
     */
    public List<PermissionInfo> getPermissionsByGroup(String group, int flags) throws RemoteException;
    /**
     * Group string then flags in, one presence-flagged PermissionGroupInfo out.
     */
    public PermissionGroupInfo getPermissionGroup(String group, int flags) throws RemoteException;
    /**
     * Only flags are sent; the groups return as a typed list.
     */
    public List<PermissionGroupInfo> getPermissionGroups(int flags) throws RemoteException;
    /**
     * Three strings in fixed order, key, permission and calling package; nothing but the exception
     * header comes back.
     */
    public void grantPermission(String pluginKey, String permission, String callingPkg) throws RemoteException;

    /**
     * The string is passed through unchanged and only an exception header is returned.
     */
    public void deletePlugin(String name) throws RemoteException;
    /**
     * One string in, void reply.
     */
    public void stopPlugin(String plugin) throws RemoteException;
    /**
     * One string in, void reply, under its own code.
     */
    public void clearPluginCache(String plugin) throws RemoteException;
    /**
     * Plugin string then an int state; the reply carries only the exception header.
     */
    public void setPluginState(String plugin, int flags) throws RemoteException;

    /**
     * The Intent reply is presence-flagged, so a null launch intent survives the trip as null.
     */
    public Intent getLaunchIntent(String plugin) throws RemoteException;

    /**
     * One string in; the reply int becomes true when non-zero.
     */
    public boolean isPluginRunning(String plugin) throws RemoteException;
    /**
     * Same boolean encoding as isPluginRunning.
     */
    public boolean isPluginRegistered(String plugin) throws RemoteException;
    /**
     * Same boolean encoding as isPluginRunning, with its own code.
     */
    public boolean isPluginLoaded(String plugin) throws RemoteException;

    /**
     * No arguments; a non-zero reply int means true.
     */
    public boolean isReady() throws RemoteException;
    /**
     * Same shape as isReady under a separate code.
     */
    public boolean isStarted() throws RemoteException;

    /**
     * Two package strings in a fixed order, a bare int result out.
     */
    public int checkSignature(String pkg1, String pkg2) throws RemoteException ;
    /**
     * No arguments; the path comes back as a Parcel string, which may be null.
     */
    public String getPluginPath() throws RemoteException;
    /**
     * Takes an int uid rather than a plugin name; only the exception header returns.
     */
    public void killPlugin(int uid) throws RemoteException;
    /**
     * Both ints are written in parameter order, followed by a nullable Bundle, and the Stub hands
     * them on in that same order; the Bundle is not echoed back.
     */
    public void sendCommand(int dest, int cmd, Bundle data) throws RemoteException;
    /**
     * One string in and a void reply.
     */
    public void clearPluginData(String plugins) throws RemoteException;

    /**
     * Server-side base class: a subclass supplies every IPluginManager method, and once published
     * as a Binder it receives each incoming Parcel through onTransact, which turns it into one of
     * those calls.
     */
    public static abstract class Stub extends Binder implements IPluginManager {

        public Stub() {
            // Registers this object under the descriptor that queryLocalInterface looks up.
            // Without it, same-process callers would always be wrapped in a Proxy.
            this.attachInterface(this, "com.cmcm.sandbox.pm.IPluginManager");
        }

        /**
         * Returns null for a null binder, the local object for a same-process binder, and a Proxy
         * otherwise.
         */
        public static IPluginManager asInterface(IBinder obj) {
            // A null binder has nothing to wrap, so callers get null rather than a Proxy around
            // nothing.
            if (obj == null) {
                return null;
            }

            // Only a Binder in this process that registered this descriptor through
            // attachInterface answers here; a binder from another process answers null.
            IInterface iin = obj.queryLocalInterface("com.cmcm.sandbox.pm.IPluginManager");
            // Same-process case: the caller gets the Stub object itself, so calls run directly
            // without any Parcel marshalling or transaction codes.
            if (iin != null && iin instanceof IPluginManager) {
                return (IPluginManager)iin;
            }
            // Cross-process case: every call on the returned Proxy is marshalled and sent through
            // obj.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the binder object that gets handed to other processes.
            return this;
        }

        /**
         * Runs once per incoming call with data positioned at the interface token; each case must
         * read fields in the order its Proxy method wrote them and write the reply in the order
         * the Proxy reads it.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's descriptor query; it reads nothing from data and writes the
            // same descriptor string used everywhere else.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.cmcm.sandbox.pm.IPluginManager");
                return true;
            }
            // writeNoException comes before the value so the Proxy's readException finds a clean
            // header; the boolean then travels as 1 or 0.
            case TRANSACTION_IS_READY: {
                // enforceInterface throws a SecurityException if the caller's token does not match
                // this descriptor, before any argument is read.
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                boolean _ready = this.isReady();
                reply.writeNoException();
                reply.writeInt(_ready ? 1 : 0);
                return true;
            }
            case TRANSACTION_IS_STARTED: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                boolean _started = this.isStarted();
                reply.writeNoException();
                reply.writeInt(_started ? 1 : 0);
                return true;
            }
            // The int read here is the second value the Proxy writes, its userId argument, and it
            // goes positionally to getPackageInfo's second parameter.
            case TRANSACTION_GET_PACKAGE_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _name = data.readString();
                int _flags = data.readInt();
                PackageInfo _res = this.getPackageInfo(_name, _flags);
                reply.writeNoException();
                // A non-null result is sent as 1 followed by the object; null is sent as a lone 0,
                // which the Proxy turns back into null.
                if (_res != null) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, unlike the
                    // 0 the Proxy uses when writing arguments.
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Same reading order as the previous case, string then int, dispatched to
            // getPackageInfoForUser.
            case TRANSACTION_GET_PACKAGE_INFO_FOR_USER: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _name = data.readString();
                int _userId = data.readInt();
                PackageInfo _res = this.getPackageInfoForUser(_name, _userId);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // A boolean result goes back as 1 for true and 0 for false.
            case TRANSACTION_IS_PLUGIN_INSTALLED: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _name = data.readString();
                boolean _installed = this.isPluginInstalled(_name);
                reply.writeNoException();
                reply.writeInt(_installed ? 1 : 0);
                return true;
            }
            case TRANSACTION_GET_ACTIVITY_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                // A leading 0 means the caller passed null; no ComponentName bytes follow, so the
                // next read is already the flags int.
                ComponentName _name = (0 != data.readInt()) ? ComponentName.CREATOR.createFromParcel(data) : null;
                int _flags = data.readInt();
                ActivityInfo _res = this.getActivityInfo(_name, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Two strings read in the order package then class.
            case TRANSACTION_GET_ACTIVITY_INFO_BY_NAME: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _pkg = data.readString();
                String _class = data.readString();
                ActivityInfo _res = this.getActivityInfoByName(_pkg, _class);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Two strings, package then alias, as the Proxy writes them.
            case TRANSACTION_GET_ACTIVITY_BY_ALIAS: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _pkg = data.readString();
                String _alias = data.readString();
                ActivityInfo _res = this.getActivityByAlias(_pkg, _alias);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Same nullable ComponentName then flags layout as the activity lookup, routed to
            // getReceiverInfo.
            case TRANSACTION_GET_RECEIVER_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ComponentName _name = (0 != data.readInt()) ? ComponentName.CREATOR.createFromParcel(data) : null;
                int _flags = data.readInt();
                ActivityInfo _res = this.getReceiverInfo(_name, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Reads a nullable ComponentName and flags for a service lookup.
            case TRANSACTION_GET_SERVICE_INFO_BY_NAME: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ComponentName _name = (0 != data.readInt()) ? ComponentName.CREATOR.createFromParcel(data) : null;
                int _flags = data.readInt();
                ServiceInfo _res = this.getServiceInfoByName(_name, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Reads a nullable ComponentName and flags for a provider lookup.
            case TRANSACTION_GET_PROVIDER_INFO_BY_NAME: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ComponentName _name = (0 != data.readInt()) ? ComponentName.CREATOR.createFromParcel(data) : null;
                int _flags = data.readInt();
                ProviderInfo _res = this.getProviderInfoByName(_name, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // String and flags in, a list out.
            case TRANSACTION_GET_PROVIDERS: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _name = data.readString();
                int _flags = data.readInt();
                List<ProviderInfo> _res = this.getProviders(_name, _flags);
                reply.writeNoException();
                // writeTypedList writes -1 for a null list, which the Proxy's createTypedArrayList
                // turns back into null.
                reply.writeTypedList(_res);
                return true;
            }
            // Only a plugin string is read; the launch intent goes back presence-flagged.
            case TRANSACTION_GET_LAUNCH_INTENT: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                Intent _res = this.getLaunchIntent(_plugin);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    // Intent.PARCELABLE_WRITE_RETURN_VALUE is the same inherited Parcelable
                    // constant reached through Intent.
                    _res.writeToParcel(reply, Intent.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Three fields in order: presence-flagged Intent, type string, flags.
            case TRANSACTION_RESOLVE_INTENT: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                // If the presence int is 0 no Intent bytes follow and null is passed on; the type
                // string is read next either way.
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                String _type = data.readString();
                int _flags = data.readInt();
                ResolveInfo _res = this.resolveIntent(_intent, _type, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Same argument layout as resolve-intent, but the answer is a typed list instead of a
            // single ResolveInfo.
            case TRANSACTION_QUERY_INTENT_ACTIVITIES: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                String _type = data.readString();
                int _flags = data.readInt();
                List<ResolveInfo> _res = this.queryIntentActivities(_intent, _type, _flags);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // Same layout as the activity query, routed to queryBroadcastReceivers.
            case TRANSACTION_QUERY_BROADCAST_RECEIVERS: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                String _type = data.readString();
                int _flags = data.readInt();
                List<ResolveInfo> _res = this.queryBroadcastReceivers(_intent, _type, _flags);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // Single presence-flagged ResolveInfo reply, unlike the list-returning broadcast query
            // just above.
            case TRANSACTION_RESOLVE_BROADCAST: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                String _type = data.readString();
                int _flags = data.readInt();
                ResolveInfo _res = this.resolveBroadcast(_intent, _type, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Same layout as the other queries, routed to queryServices.
            case TRANSACTION_QUERY_SERVICES: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                String _type = data.readString();
                int _flags = data.readInt();
                List<ResolveInfo> _res = this.queryServices(_intent, _type, _flags);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // Same layout as the other queries, routed to queryContentProviders.
            case TRANSACTION_QUERY_CONTENTPROVIDERS: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                String _type = data.readString();
                int _flags = data.readInt();
                List<ResolveInfo> _res = this.queryContentProviders(_intent, _type, _flags);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // A single int argument and a typed list reply.
            case TRANSACTION_GET_INSTALLED_PACKAGES: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _userId = data.readInt();
                List<PackageInfo> _res = this.getInstalledPackages(_userId);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // A single int argument and a typed ApplicationInfo list reply.
            case TRANSACTION_GET_INSTALLED_APPLICATIONS: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _userId = data.readInt();
                List<ApplicationInfo> _res = this.getInstalledApplications(_userId);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // Name then flags, with a presence-flagged PermissionInfo back.
            case TRANSACTION_GET_PERMISSION_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _name = data.readString();
                int _flags = data.readInt();
                PermissionInfo _res = this.getPermissionInfo(_name, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Group string then flags, with a typed list back.
            case TRANSACTION_GET_PERMISSIONS_BY_GROUP: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _var = data.readString();
                int _flags = data.readInt();
                List<PermissionInfo> _res = this.getPermissionsByGroup(_var, _flags);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // Group string then flags, with a presence-flagged single result.
            case TRANSACTION_GET_PERMISSION_GROUP: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _var = data.readString();
                int _flags = data.readInt();
                PermissionGroupInfo _res = this.getPermissionGroup(_var, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Only flags are read; the list reply may be null, written as -1.
            case TRANSACTION_GET_PERMISSION_GROUPS: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _flags = data.readInt();
                List<PermissionGroupInfo> _res = this.getPermissionGroups(_flags);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // The two ints arrive in the order the Proxy wrote its flags and userId and are passed
            // on in that order, whatever the local names say.
            case TRANSACTION_GET_STATE_FLAGS:
            {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                int _flags = data.readInt();
                int _mode = data.readInt();
                int _res = this.getStateFlags(_plugin, _flags, _mode);
                reply.writeNoException();
                // The result is a bare int with no presence flag, so the Proxy reads it directly.
                reply.writeInt(_res);
                return true;
            }
            // Authority string then flags, with a presence-flagged ProviderInfo back.
            case TRANSACTION_GET_PROVIDER_BY_AUTHORITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _auth = data.readString();
                int _flags = data.readInt();
                ProviderInfo _res = this.getProviderByAuthority(_auth, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Reads the plugin string first, matching the Proxy, then the binder.
            case TRANSACTION_REGISTER_CALLBACK: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                // The binder is turned back into an IPluginCallback through its own stub's
                // asInterface before it is handed to the implementation.
                IPluginCallback callback = IPluginCallback.CallbackStub.asInterface(data.readStrongBinder());
                this.registerCallback(_plugin, callback);
                reply.writeNoException();
                return true;
            }
            // Rebuilds the callback from its binder in the same way as registration, then hands
            // plugin and callback on.
            case TRANSACTION_UNREGISTER_CALLBACK: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                IPluginCallback callback = IPluginCallback.CallbackStub.asInterface(data.readStrongBinder());
                this.unregisterCallback(_plugin, callback);
                reply.writeNoException();
                return true;
            }
            // Package string then flags for an application lookup.
            case TRANSACTION_GET_APPLICATION_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _pkg = data.readString();
                int _flags = data.readInt();
                ApplicationInfo _res = this.getApplicationInfo(_pkg, _flags);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Plugin string then a user int; the uid comes back as a bare int.
            case TRANSACTION_GET_PLUGIN_UID: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                int _user = data.readInt();
                int _uid = this.getPluginUid(_plugin, _user);
                reply.writeNoException();
                reply.writeInt(_uid);
                return true;
            }
            // Same layout as the uid case, routed to getPluginPid.
            case TRANSACTION_GET_PLUGIN_PID: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                int _user = data.readInt();
                int pid = this.getPluginPid(_plugin, _user);
                reply.writeNoException();
                reply.writeInt(pid);
                return true;
            }
            // Only the plugin string is read; the version goes back as a bare int.
            case TRANSACTION_GET_PLUGIN_VERSION: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                int _version = this.getPluginVersion(_plugin);
                reply.writeNoException();
                reply.writeInt(_version);
                return true;
            }
            // The string is handed on as received, and the reply holds only the exception header.
            case TRANSACTION_DELETE_PLUGIN: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugins = data.readString();
                this.deletePlugin(_plugins);
                reply.writeNoException();
                return true;
            }
            // Plugin string then flags; the activities go back as a typed list.
            case TRANSACTION_GET_PLUGIN_ACTIVITIES: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugins = data.readString();
                int _flags = data.readInt();
                List<ActivityInfo> _res = this.getPluginActivities(_plugins, _flags);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // Reads one nullable ActivityInfo and answers with a typed IntentFilter list.
            case TRANSACTION_GET_INTENT_FILTERS: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ActivityInfo _ai = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                List<IntentFilter> _res = this.getIntentFilters(_ai);
                reply.writeNoException();
                reply.writeTypedList(_res);
                return true;
            }
            // Two strings in the order the Proxy wrote them, with a bare int result.
            case TRANSACTION_CHECK_SIGNATURE: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _pkg1 = data.readString();
                String _pkg2 = data.readString();
                int _res = this.checkSignature(_pkg1, _pkg2);
                reply.writeNoException();
                reply.writeInt(_res);
                return true;
            }
            // No arguments follow the token; only the result is written.
            case TRANSACTION_GET_HOME_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ActivityInfo _res = this.getHomeActivity();
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Reads a nullable ActivityInfo and then a nullable Bundle, each behind its own
            // presence int.
            case TRANSACTION_PROCESS_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ActivityInfo _key = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                Bundle _bundle = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                ActivityInfo _res = this.processActivity(_key, _bundle);
                reply.writeNoException();
                // The result goes first and the bundle second, and the Proxy reads them in that
                // order, so both sides must keep this sequence.
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                // the bundle is sent back so the caller sees the changes made to it
                if (_bundle != null) {
                    reply.writeInt(1);
                    _bundle.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // A single nullable Intent in and a presence-flagged ActivityInfo out.
            case TRANSACTION_RESOLVE_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                ActivityInfo _res = this.resolveActivity(_intent);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Two nullable ComponentNames read in order, part before whole.
            case TRANSACTION_FIND_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ComponentName _part = (0 != data.readInt()) ? ComponentName.CREATOR.createFromParcel(data) : null;
                ComponentName _whole = (0 != data.readInt()) ? ComponentName.CREATOR.createFromParcel(data) : null;
                ActivityInfo _res = this.findActivity(_part, _whole);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Two nullable ServiceInfo objects read in order, orig before block.
            case TRANSACTION_MERGE_SERVICE_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ServiceInfo _origService = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) :null;
                ServiceInfo _blockService = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) :null;
                ServiceInfo _res = this.mergeServiceInfo(_origService, _blockService);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Two nullable ProviderInfo objects read in order, orig before block.
            case TRANSACTION_MERGE_PROVIDER_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ProviderInfo _origProvider = (0 != data.readInt()) ? ProviderInfo.CREATOR.createFromParcel(data) :null;
                ProviderInfo _blockProvider = (0 != data.readInt()) ? ProviderInfo.CREATOR.createFromParcel(data) :null;
                ProviderInfo _res = this.mergeProviderInfo(_origProvider, _blockProvider);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // One nullable ServiceInfo in, a presence-flagged ServiceInfo out.
            case TRANSACTION_GET_SERVICE_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ServiceInfo _service = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) : null;
                ServiceInfo _result = this.getServiceInfo(_service);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // One nullable Intent in; the reply carries the result and then the Intent again.
            case TRANSACTION_RESOLVE_SERVICE_INTENT: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                ServiceInfo _result = this.resolveServiceIntent(_intent);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                // The Intent is echoed after the result; the Proxy reads this second flag and
                // refills the caller's Intent object from it.
                if (_intent != null) {
                    reply.writeInt(1);
                    _intent.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // One nullable ServiceInfo in and a presence-flagged result out.
            case TRANSACTION_FIND_SERVICE: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ServiceInfo _service = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) : null;
                // The local variable is reused for the return value, so what gets written is
                // findService's answer, not the argument.
                _service = this.findService(_service);
                reply.writeNoException();
                if (_service != null) {
                    reply.writeInt(1);
                    _service.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }

            // Same pattern as the find-service case, with the argument variable reused for the
            // result.
            case TRANSACTION_GET_RUNNING_SERVICE: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ServiceInfo _service = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) : null;
                // After this assignment _service holds getRunningService's return value, possibly
                // null.
                _service = this.getRunningService(_service);
                reply.writeNoException();
                if (_service != null) {
                    reply.writeInt(1);
                    _service.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // A nullable Intent in, followed in the reply by the result and the Intent echo.
            case TRANSACTION_QUERY_SERVICE_INTENT: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                ServiceInfo _service = this.queryServiceIntent(_intent);
                reply.writeNoException();
                if (_service != null) {
                    reply.writeInt(1);
                    _service.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                // Echoes the Intent after the result, in the same order the Proxy reads it back
                // into the caller's Intent.
                if (_intent != null) {
                    reply.writeInt(1);
                    _intent.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }

            // A single int index in and a presence-flagged ServiceInfo out.
            case TRANSACTION_GET_SERVICE_AT: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _index = data.readInt();
                ServiceInfo _res = getServiceAt(_index);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Two strings then an int; the second string, held in _pkg, is passed as the mode
            // argument positionally.
            case TRANSACTION_GET_PLUGIN_STATUS:{
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                String _pkg = data.readString();
                int _flags = data.readInt();
                int _res = getPluginStatus(_plugin, _pkg, _flags);
                reply.writeNoException();
                reply.writeInt(_res);
                return true;
            }
            // One string in, the enabled flag back as 1 or 0.
            case TRANSACTION_IS_PLUGIN_ENABLED : {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                boolean _enabled = isPluginEnabled(_plugin);
                reply.writeNoException();
                reply.writeInt(_enabled ? 1 : 0);
                return true;
            }
            // The single string read here is passed as the authority argument.
            case TRANSACTION_GET_PROVIDER_INFO: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                ProviderInfo _res = getProviderInfo(_plugin);
                reply.writeNoException();
                if (_res != null) {
                    reply.writeInt(1);
                    _res.writeToParcel(reply, PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // The int read here is passed positionally as getPluginNames' userId.
            case TRANSACTION_GET_PLUGIN_NAMES: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _flags = data.readInt();
                List<String> _names = getPluginNames(_flags);
                reply.writeNoException();
                // writeStringList writes -1 for a null list, so the Proxy's createStringArrayList
                // rebuilds null.
                reply.writeStringList(_names);
                return true;
            }
            // An int index in; the name goes back as a Parcel string, which can carry null.
            case TRANSACTION_GET_PLUGIN_NAME_AT: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _index = data.readInt();
                String _res = getPluginNameAt(_index);
                reply.writeNoException();
                reply.writeString(_res);
                return true;
            }
            // One string in, a 1 or 0 result out.
            case TRANSACTION_IS_PLUGIN_RUNNING: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                boolean _running = isPluginRunning(_plugin);
                reply.writeNoException();
                reply.writeInt(_running ? 1 : 0);
                return true;
            }
            // One string in, a 1 or 0 result out.
            case TRANSACTION_IS_PLUGIN_LOADED: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                boolean _loaded = isPluginLoaded(_plugin);
                reply.writeNoException();
                reply.writeInt(_loaded ? 1 : 0);
                return true;
            }
            // One string in, a 1 or 0 result out.
            case TRANSACTION_IS_PLUGIN_REGISTERED: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                boolean _registered = isPluginRegistered(_plugin);
                reply.writeNoException();
                reply.writeInt(_registered ? 1 : 0);
                return true;
            }
            // The listener arrives as a binder and is rebuilt through its own stub's asInterface
            // before registration.
            case TRANSACTION_REGISTER_LISTENER: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                final IPluginListener _listener = IPluginListener.ListenerStub.asInterface(data.readStrongBinder());
                boolean _res = this.registerListener(_listener);
                reply.writeNoException();
                // The registration result goes back as 1 for true and 0 for false.
                reply.writeInt(_res ? 1 : 0);
                return true;
            }
            // Rebuilds the listener from its binder the same way as registration, and returns the
            // outcome as 1 or 0.
            case TRANSACTION_UNREGISTER_LISTENER: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                final IPluginListener _listener = IPluginListener.ListenerStub.asInterface(data.readStrongBinder());
                boolean _res = this.unregisterListener(_listener);
                reply.writeNoException();
                reply.writeInt(_res ? 1 : 0);
                return true;
            }
            // Two nullable ActivityInfo objects in; only the no-exception header is written back.
            case TRANSACTION_REPLACE_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ActivityInfo _activityInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                ActivityInfo _resultInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                replaceActivity(_activityInfo, _resultInfo);
                reply.writeNoException();
                return true;
            }
            // Two nullable ActivityInfo objects in, with a void reply.
            case TRANSACTION_UPDATE_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ActivityInfo _activityInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                ActivityInfo _requestInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                updateActivity(_activityInfo, _requestInfo);
                reply.writeNoException();
                return true;
            }
            // One nullable ActivityInfo in, with a void reply.
            case TRANSACTION_REMOVE_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ActivityInfo _activityInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                removeActivity(_activityInfo);
                reply.writeNoException();
                return true;
            }
            // Two nullable ActivityInfo objects in, with a void reply.
            case TRANSACTION_MOVE_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ActivityInfo _activityInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                ActivityInfo _requestInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                moveActivity(_activityInfo, _requestInfo);
                reply.writeNoException();
                return true;
            }
            // Two nullable ServiceInfo objects in, orig first, with a void reply.
            case TRANSACTION_UPDATE_SERVICE: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ServiceInfo _origService = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) :null;
                ServiceInfo _blockService = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) :null;
                updateService(_origService, _blockService);
                reply.writeNoException();
                return true;
            }
            // Same layout as the update-service case, routed to moveService.
            case TRANSACTION_MOVE_SERVICE: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ServiceInfo _origService = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) :null;
                ServiceInfo _blockService = (0 != data.readInt()) ? ServiceInfo.CREATOR.createFromParcel(data) :null;
                moveService(_origService, _blockService);
                reply.writeNoException();
                return true;
            }
            // Two nullable ProviderInfo objects in, orig first, with a void reply.
            case TRANSACTION_UPDATE_PROVIDER: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ProviderInfo _origProvider = (0 != data.readInt()) ? ProviderInfo.CREATOR.createFromParcel(data) :null;
                ProviderInfo _blockProvider = (0 != data.readInt()) ? ProviderInfo.CREATOR.createFromParcel(data) :null;
                updateProvider(_origProvider, _blockProvider);
                reply.writeNoException();
                return true;
            }
            // Three strings in the fixed order key, permission, calling package.
            case TRANSACTION_GRANT_PERMISSION: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _pluginKey = data.readString();
                String _permission = data.readString();
                String _callingPkg = data.readString();
                this.grantPermission(_pluginKey, _permission, _callingPkg);
                reply.writeNoException();
                return true;
            }
            // Three presence-flagged values, two ActivityInfo objects and then an Intent; the
            // Intent is not echoed back.
            case TRANSACTION_FORWARD_ACTIVITY: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                ActivityInfo _activityInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) :null;
                ActivityInfo _forwardInfo = (0 != data.readInt()) ? ActivityInfo.CREATOR.createFromParcel(data) :null;
                Intent _intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) :null;
                this.forwardActivity(_activityInfo, _forwardInfo, _intent);
                reply.writeNoException();
                return true;
            }
            // No arguments; the count goes back as a bare int.
            case TRANSACTION_GET_PLUGIN_COUNT: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _count = this.getPluginCount();
                reply.writeNoException();
                reply.writeInt(_count);
                return true;
            }
            // No arguments; the path goes back as a Parcel string.
            case TRANSACTION_GET_PLUGIN_PATH: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _path = this.getPluginPath();
                reply.writeNoException();
                reply.writeString(_path);
                return true;
            }
            // One string in, a void reply.
            case TRANSACTION_CLEAR_PLUGIN_DATA: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                clearPluginData(_plugin);
                reply.writeNoException();
                return true;
            }
            // One string in, a void reply.
            case TRANSACTION_STOP_PLUGIN: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                stopPlugin(_plugin);
                reply.writeNoException();
                return true;
            }
            // Plugin string then an int state, with a void reply.
            case TRANSACTION_SET_PLUGIN_STATE: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                int _state = data.readInt();
                setPluginState(_plugin,_state);
                reply.writeNoException();
                return true;
            }

            // One string in, a void reply.
            case TRANSACTION_CLEAR_PLUGIN_CACHE:{
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                String _plugin = data.readString();
                clearPluginCache(_plugin);
                reply.writeNoException();
                return true;
            }
            // One int uid in, a void reply.
            case TRANSACTION_KILL_PLUGIN:{
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _uid = data.readInt();
                killPlugin(_uid);
                reply.writeNoException();
                return true;
            }
            // Two ints and then a nullable Bundle, read in the order the Proxy wrote them.
            case TRANSACTION_SEND_COMMAND: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                int _type = data.readInt();
                int _command = data.readInt();
                Bundle _data = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                // The first int read is the Proxy's first written value and goes on as
                // sendCommand's first argument, so the positional order survives whatever the
                // local names say.
                sendCommand(_type,_command,_data);
                reply.writeNoException();
                return true;
            }
            // No arguments; the names go back as a string list.
            case TRANSACTION_GET_ALL_PLUGIN_NAMES: {
                data.enforceInterface("com.cmcm.sandbox.pm.IPluginManager");
                List<String> _names = getAllPluginNames();
                reply.writeNoException();
                reply.writeStringList(_names);
                return true;
            }
            default:
                // Unmatched codes fall through to Binder.onTransact, which handles the framework's
                // own codes and returns false for any code it does not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPluginManager {
            /**
             * The remote binder that every call is sent through, set once by the constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this Proxy onward sends the original
                // remote reference rather than the Proxy object.
                return mRemote;
            }


            @Override
            public boolean isReady() throws RemoteException {
                // Parcel.obtain takes parcels from a pool; the finally block recycles both even if
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // The initial false is never what a caller receives: either the reply is read or
                // an exception leaves the method.
                boolean result = false;
                try {
                    // The token must come first, since the Stub's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Flags 0 make this a two-way call that blocks until the server has filled the
                    // reply.
                    mRemote.transact(TRANSACTION_IS_READY, _data, _reply, 0);
                    // Rethrows any exception the server recorded; it runs before the value is read
                    // because the header precedes the value in the reply.
                    _reply.readException();
                    // Any non-zero int counts as true, so a reply of 1 yields true and 0 yields
                    // false.
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean isStarted() throws RemoteException {
                // Same sequence as isReady: token, transact, exception header, then one int read
                // as a boolean.
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    mRemote.transact(TRANSACTION_IS_STARTED, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public PackageInfo getPackageInfo(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PackageInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The string is written before the int because the Stub reads them in that
                    // order.
                    _data.writeString(packageName);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_GET_PACKAGE_INFO, _data, _reply, 0);
                    _reply.readException();
                    // A leading 0 means the server returned null, so no PackageInfo is read and
                    // null is returned.
                    result = (0 != _reply.readInt()) ? PackageInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public PackageInfo getPackageInfoForUser(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PackageInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(packageName);
                    _data.writeInt(userId);
                    // Differs from getPackageInfo only in this transaction code; arguments and
                    // reply layout are the same.
                    mRemote.transact(TRANSACTION_GET_PACKAGE_INFO_FOR_USER, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? PackageInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public boolean isPluginInstalled(String packageName) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_IS_PLUGIN_INSTALLED, _data, _reply, 0);
                    _reply.readException();
                    // A reply of 0 gives false; any other value gives true.
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ActivityInfo getActivityInfo(ComponentName component, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ActivityInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // A null component is sent as a lone 0, so the Stub skips the ComponentName
                    // and reads flags next.
                    if (component != null) {
                        _data.writeInt(1);
                        // Arguments are written with flags 0, whereas the Stub writes replies with
                        // the return-value flag.
                        component.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_ACTIVITY_INFO, _data, _reply, 0);
                    _reply.readException();
                    // If the server returned null, the presence int is 0 and nothing further is
                    // read.
                    result = (0 != _reply.readInt()) ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ActivityInfo getActivityInfoByName(String packageName, String className) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ActivityInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Package name goes before class name, matching the Stub's read order.
                    _data.writeString(packageName);
                    _data.writeString(className);
                    mRemote.transact(TRANSACTION_GET_ACTIVITY_INFO_BY_NAME, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ActivityInfo getActivityByAlias(String packageName, String alias) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ActivityInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Package name goes before alias, matching the Stub's read order.
                    _data.writeString(packageName);
                    _data.writeString(alias);
                    mRemote.transact(TRANSACTION_GET_ACTIVITY_BY_ALIAS, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ActivityInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Same nullable ComponentName encoding as getActivityInfo.
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_RECEIVER_INFO, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ServiceInfo getServiceInfoByName(ComponentName component, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ServiceInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // A null component travels as a single 0 with no component data.
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_SERVICE_INFO_BY_NAME, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ProviderInfo getProviderInfoByName(ComponentName component, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ProviderInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // A null component travels as a single 0 with no component data.
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PROVIDER_INFO_BY_NAME, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ProviderInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<ProviderInfo> getProviders(String packageName, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<ProviderInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PROVIDERS, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList returns null when the server wrote a null list, so
                    // callers can get null rather than an empty list.
                    result = _reply.createTypedArrayList(ProviderInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public Intent getLaunchIntent(String packageName) throws RemoteException {
                Intent result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_GET_LAUNCH_INTENT, _data, _reply, 0);
                    _reply.readException();
                    // A 0 presence flag becomes a null Intent for the caller.
                    result = (0 != _reply.readInt()) ? Intent.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ResolveInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // A null intent is sent as 0; the type string and flags are still written
                    // after it, so the Stub's read order holds.
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_RESOLVE_INTENT, _data, _reply, 0);
                    _reply.readException();
                    // Only one ResolveInfo comes back, behind a presence flag.
                    result = (0 != _reply.readInt()) ? ResolveInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<ResolveInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Intent presence flag, intent, type, flags: the order shared by all the query
                    // calls.
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_QUERY_INTENT_ACTIVITIES, _data, _reply, 0);
                    _reply.readException();
                    // The list is rebuilt with ResolveInfo.CREATOR and may be null.
                    result = _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<ResolveInfo> queryBroadcastReceivers(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<ResolveInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    // Same marshalling as queryIntentActivities, sent under the
                    // broadcast-receivers code.
                    mRemote.transact(TRANSACTION_QUERY_BROADCAST_RECEIVERS, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ResolveInfo resolveBroadcast(Intent broadcast, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ResolveInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // A null broadcast is encoded as 0 and the Stub passes null on.
                    if (broadcast != null) {
                        _data.writeInt(1);
                        broadcast.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_RESOLVE_BROADCAST, _data, _reply, 0);
                    _reply.readException();
                    // A single presence-flagged ResolveInfo is read, not a list.
                    result = (0 != _reply.readInt()) ? ResolveInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<ResolveInfo> queryServices(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<ResolveInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    // Same marshalling as the other queries, sent under the services code.
                    mRemote.transact(TRANSACTION_QUERY_SERVICES, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public List<ResolveInfo> queryContentProviders(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<ResolveInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    // Same marshalling as the other queries, sent under the content-providers
                    // code.
                    mRemote.transact(TRANSACTION_QUERY_CONTENTPROVIDERS, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<PackageInfo> getInstalledPackages(int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<PackageInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The user id is the only argument after the token.
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_GET_INSTALLED_PACKAGES, _data, _reply, 0);
                    _reply.readException();
                    // The typed list may be null if the server wrote none.
                    result = _reply.createTypedArrayList(PackageInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<ApplicationInfo> getInstalledApplications(int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<ApplicationInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_GET_INSTALLED_APPLICATIONS, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilt with ApplicationInfo.CREATOR; null when the server wrote a null
                    // list.
                    result = _reply.createTypedArrayList(ApplicationInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public PermissionInfo getPermissionInfo(String name, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PermissionInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The name string goes before flags.
                    _data.writeString(name);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PERMISSION_INFO, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? PermissionInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<PermissionInfo> getPermissionsByGroup(String group, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<PermissionInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(group);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PERMISSIONS_BY_GROUP, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilt with PermissionInfo.CREATOR; may be null.
                    result = _reply.createTypedArrayList(PermissionInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public PermissionGroupInfo getPermissionGroup(String name, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PermissionGroupInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(name);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PERMISSION_GROUP, _data, _reply, 0);
                    _reply.readException();
                    // A 0 presence flag yields null.
                    result = (0 != _reply.readInt()) ? PermissionGroupInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<PermissionGroupInfo> getPermissionGroups(int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<PermissionGroupInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PERMISSION_GROUPS, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilt with PermissionGroupInfo.CREATOR; may be null.
                    result = _reply.createTypedArrayList(PermissionGroupInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public int getStateFlags(String packageName, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // String, flags, then userId: the Stub reads two ints after the string in this
                    // order.
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_GET_STATE_FLAGS, _data, _reply, 0);
                    _reply.readException();
                    // A bare int, read without a presence flag.
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ProviderInfo getProviderByAuthority(String auth, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ProviderInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(auth);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PROVIDER_BY_AUTHORITY, _data, _reply, 0);
                    _reply.readException();
                    // A 0 presence flag yields null.
                    result = (0 != _reply.readInt()) ? ProviderInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void registerCallback(String plugin, IPluginCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    // The callback's binder is sent rather than the object itself; a null callback
                    // becomes a null binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_REGISTER_CALLBACK, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(String plugin, IPluginCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    // Sends the same binder as registration so the server receives the same
                    // callback identity.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_UNREGISTER_CALLBACK, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ApplicationInfo getApplicationInfo(String plugin, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ApplicationInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_APPLICATION_INFO, _data, _reply, 0);
                    _reply.readException();
                    // A 0 presence flag yields null.
                    result = (0 != _reply.readInt()) ? ApplicationInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public int getPluginUid(String plugin, int user) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // -1 is only a starting value; a normal return carries the int read from the
                // reply, and a failure throws instead.
                int result = -1;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    _data.writeInt(user);
                    mRemote.transact(TRANSACTION_GET_PLUGIN_UID, _data, _reply, 0);
                    _reply.readException();
                    // The uid is a bare int written by the Stub after the header.
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public int getPluginPid(String plugin, int user) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // The 0 start value is replaced on every normal return; exceptions propagate past
                // it.
                int result = 0;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    _data.writeInt(user);
                    mRemote.transact(TRANSACTION_GET_PLUGIN_PID, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public int getPluginVersion(String plugin) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // The -1 start value is replaced on every normal return; exceptions propagate past
                // it.
                int result = -1;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    mRemote.transact(TRANSACTION_GET_PLUGIN_VERSION, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void deletePlugin(String plugins) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The string is sent as is; the reply has only the exception header.
                    _data.writeString(plugins);
                    mRemote.transact(TRANSACTION_DELETE_PLUGIN, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<ActivityInfo> getPluginActivities(String plugin, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<ActivityInfo> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PLUGIN_ACTIVITIES, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilt with ActivityInfo.CREATOR; may be null.
                    result = _reply.createTypedArrayList(ActivityInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<IntentFilter> getIntentFilters(ActivityInfo component) throws RemoteException {
                List<IntentFilter> result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // A null ActivityInfo is sent as a lone 0.
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_GET_INTENT_FILTERS, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilt with IntentFilter.CREATOR; may be null.
                    result = _reply.createTypedArrayList(IntentFilter.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public int checkSignature(String pkg1, String pkg2) throws RemoteException {
                // The -1 start value is replaced on every normal return; exceptions propagate past
                // it.
                int result = -1;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // pkg1 is written before pkg2 and the Stub reads them in that order.
                    _data.writeString(pkg1);
                    _data.writeString(pkg2);
                    mRemote.transact(TRANSACTION_CHECK_SIGNATURE, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ActivityInfo getHomeActivity() throws RemoteException {
                ActivityInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // No arguments follow the token.
                    mRemote.transact(TRANSACTION_GET_HOME_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ActivityInfo processActivity(ActivityInfo key, Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ActivityInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The ActivityInfo goes first and the Bundle second, each behind its own
                    // presence int.
                    if (key != null) {
                        _data.writeInt(1);
                        key.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_PROCESS_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                    // The ActivityInfo result must be read before the bundle flag, the order in
                    // which the Stub wrote them.
                    result = (0 != _reply.readInt()) ?ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                    // The Stub writes 1 here only when it received a non-null bundle, which
                    // happens only when this side sent one.
                    if (0 != _reply.readInt()) {
                        // Replaces the contents of the caller's own Bundle with the server's copy,
                        // so server-side edits reach the caller.
                        bundle.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ActivityInfo resolveActivity(Intent intent) throws RemoteException {
                ActivityInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // A null Intent is sent as a lone 0.
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_RESOLVE_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ActivityInfo findActivity(ComponentName part, ComponentName whole) throws RemoteException {
                ActivityInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // part and whole each get their own presence int, part first.
                    if (part != null) {
                        _data.writeInt(1);
                        part.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (whole != null) {
                        _data.writeInt(1);
                        whole.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_FIND_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                    // A 0 presence flag yields null.
                    result = (0 != _reply.readInt()) ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public ServiceInfo mergeServiceInfo(ServiceInfo origService, ServiceInfo blockService) throws RemoteException {
                ServiceInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // origService goes first and blockService second, both nullable.
                    if (origService != null) {
                        _data.writeInt(1);
                        origService.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (blockService != null) {
                        _data.writeInt(1);
                        blockService.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_MERGE_SERVICE_INFO, _data, _reply, 0);
                    _reply.readException();
                    // The merged ServiceInfo is a new object read from the reply.
                    result = (0 != _reply.readInt()) ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public ProviderInfo mergeProviderInfo(ProviderInfo origProvider, ProviderInfo blockProvider) throws RemoteException {
                ProviderInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // origProvider goes first and blockProvider second, both nullable.
                    if (origProvider != null) {
                        _data.writeInt(1);
                        origProvider.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (blockProvider != null) {
                        _data.writeInt(1);
                        blockProvider.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_MERGE_PROVIDER_INFO, _data, _reply, 0);
                    _reply.readException();
                    // The merged ProviderInfo is a new object read from the reply.
                    result = (0 != _reply.readInt()) ? ProviderInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public ServiceInfo getServiceInfo(ServiceInfo service) throws RemoteException {
                ServiceInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The whole ServiceInfo is marshalled as the request.
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_GET_SERVICE_INFO, _data, _reply, 0);
                    _reply.readException();
                    // The answer is a separate ServiceInfo read from the reply, or null.
                    result = (0 != _reply.readInt()) ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public ServiceInfo resolveServiceIntent(Intent intent) throws RemoteException {
                ServiceInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_RESOLVE_SERVICE_INTENT, _data, _reply, 0);
                    _reply.readException();
                    // The ServiceInfo result is read before the echoed Intent, matching the Stub's
                    // write order.
                    result = (0 != _reply.readInt()) ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                    // The Stub echoes the Intent only when it received one; its contents then
                    // overwrite the caller's Intent object.
                    if (0 != _reply.readInt())
                        intent.readFromParcel(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ServiceInfo findService(ServiceInfo service) throws RemoteException {
                ServiceInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_FIND_SERVICE, _data, _reply, 0);
                    _reply.readException();
                    // A separate object from the argument, or null when the presence int is 0.
                    result = (0 != _reply.readInt()) ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ServiceInfo getRunningService(ServiceInfo service) throws RemoteException {
                ServiceInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_GET_RUNNING_SERVICE, _data, _reply, 0);
                    _reply.readException();
                    // A separate object from the argument, or null when the presence int is 0.
                    result = (0 != _reply.readInt()) ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ServiceInfo queryServiceIntent(Intent intent) throws RemoteException {
                ServiceInfo result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_QUERY_SERVICE_INTENT, _data, _reply, 0);
                    _reply.readException();
                    // The ServiceInfo result is read before the echoed Intent, matching the Stub.
                    result = (0 != _reply.readInt()) ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                    if (0 != _reply.readInt()) {
                        // Refills the caller's Intent with the server's version of it.
                        intent.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ServiceInfo getServiceAt(int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ServiceInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The index is the only argument.
                    _data.writeInt(index);
                    mRemote.transact(TRANSACTION_GET_SERVICE_AT, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public int getPluginStatus(String plugin, String pkg, int flags) throws RemoteException {
                // The -1 start value is replaced on every normal return; exceptions propagate past
                // it.
                int result = -1;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Two strings then an int, the order the Stub reads them in.
                    _data.writeString(plugin);
                    _data.writeString(pkg);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_GET_PLUGIN_STATUS, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean isPluginEnabled(String pkg) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(pkg);
                    mRemote.transact(TRANSACTION_IS_PLUGIN_ENABLED, _data, _reply, 0);
                    _reply.readException();
                    // Non-zero means enabled.
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public ProviderInfo getProviderInfo(String pkg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ProviderInfo result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The single string sent here is the authority parameter on the Stub side.
                    _data.writeString(pkg);
                    mRemote.transact(TRANSACTION_GET_PROVIDER_INFO, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? ProviderInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List<String> getPluginNames(int user) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<String> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The user id is the only argument.
                    _data.writeInt(user);
                    mRemote.transact(TRANSACTION_GET_PLUGIN_NAMES, _data, _reply, 0);
                    _reply.readException();
                    // createStringArrayList returns null when the server wrote a null list.
                    result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public String getPluginNameAt(int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeInt(index);
                    mRemote.transact(TRANSACTION_GET_PLUGIN_NAME_AT, _data, _reply, 0);
                    _reply.readException();
                    // readString can return null if the server wrote null.
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean isPluginRunning(String plugin) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    mRemote.transact(TRANSACTION_IS_PLUGIN_RUNNING, _data, _reply, 0);
                    _reply.readException();
                    // Non-zero means running.
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean isPluginLoaded(String plugin) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    mRemote.transact(TRANSACTION_IS_PLUGIN_LOADED, _data, _reply, 0);
                    _reply.readException();
                    // Non-zero means loaded.
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;

            }

            @Override
            public boolean isPluginRegistered(String plugin) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    _data.writeString(plugin);
                    mRemote.transact(TRANSACTION_IS_PLUGIN_REGISTERED, _data, _reply, 0);
                    _reply.readException();
                    // Non-zero means registered.
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean registerListener(IPluginListener listener) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The listener's binder is sent; null is passed through as a null binder.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_REGISTER_LISTENER, _data, _reply, 0);
                    _reply.readException();
                    // The server's registration outcome, 1 or 0, mapped to a boolean.
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean unregisterListener(IPluginListener listener) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Sends the same binder as registration so the server can identify the
                    // listener.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_UNREGISTER_LISTENER, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void replaceActivity(ActivityInfo activityInfo, ActivityInfo resultInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Both ActivityInfo arguments are nullable and written in parameter order.
                    if (activityInfo != null) {
                        _data.writeInt(1);
                        activityInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (resultInfo != null) {
                        _data.writeInt(1);
                        resultInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_REPLACE_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateActivity(ActivityInfo activityInfo, ActivityInfo requestInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Both ActivityInfo arguments are nullable and written in parameter order.
                    if (activityInfo != null) {
                        _data.writeInt(1);
                        activityInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (requestInfo != null) {
                        _data.writeInt(1);
                        requestInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_UPDATE_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeActivity(ActivityInfo activityInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The single ActivityInfo is nullable.
                    if (activityInfo != null) {
                        _data.writeInt(1);
                        activityInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_REMOVE_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void moveActivity(ActivityInfo activityInfo, ActivityInfo requestInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Both ActivityInfo arguments are nullable and written in parameter order.
                    if (activityInfo != null) {
                        _data.writeInt(1);
                        activityInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (requestInfo != null) {
                        _data.writeInt(1);
                        requestInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_MOVE_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateService(ServiceInfo origService, ServiceInfo blockService) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // origService before blockService, both nullable.
                    if (origService != null) {
                        _data.writeInt(1);
                        origService.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (blockService != null) {
                        _data.writeInt(1);
                        blockService.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_UPDATE_SERVICE, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void moveService(ServiceInfo origService, ServiceInfo blockService) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // origService before blockService, both nullable.
                    if (origService != null) {
                        _data.writeInt(1);
                        origService.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (blockService != null) {
                        _data.writeInt(1);
                        blockService.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_MOVE_SERVICE, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateProvider(ProviderInfo origProvider, ProviderInfo blockProvider) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // origProvider before blockProvider, both nullable.
                    if (origProvider != null) {
                        _data.writeInt(1);
                        origProvider.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (blockProvider != null) {
                        _data.writeInt(1);
                        blockProvider.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_UPDATE_PROVIDER, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void grantPermission(String key, String perm, String pkg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // key, then permission, then calling package, matching the Stub's read order.
                    _data.writeString(key);
                    _data.writeString(perm);
                    _data.writeString(pkg);
                    mRemote.transact(TRANSACTION_GRANT_PERMISSION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forwardActivity(ActivityInfo activityInfo, ActivityInfo forwardInfo, Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Three presence-flagged values written in parameter order; the Intent is not
                    // read back.
                    if (activityInfo != null) {
                        _data.writeInt(1);
                        activityInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (forwardInfo != null) {
                        _data.writeInt(1);
                        forwardInfo.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_FORWARD_ACTIVITY, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPluginCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int count = 0;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    mRemote.transact(TRANSACTION_GET_PLUGIN_COUNT, _data, _reply, 0);
                    _reply.readException();
                    // A bare int read after the header.
                    count = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return count;
            }

            @Override
            public String getPluginPath() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String path = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    mRemote.transact(TRANSACTION_GET_PLUGIN_PATH, _data, _reply, 0);
                    _reply.readException();
                    // A Parcel string, which may be null.
                    path = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return path;
            }

            @Override
            public void clearPluginData(String plugin) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // One string and a void reply.
                    _data.writeString(plugin);
                    mRemote.transact(TRANSACTION_CLEAR_PLUGIN_DATA, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopPlugin(String plugin) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // One string and a void reply.
                    _data.writeString(plugin);
                    mRemote.transact(TRANSACTION_STOP_PLUGIN, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setPluginState(String pkg, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // Package string then the int state.
                    _data.writeString(pkg);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_SET_PLUGIN_STATE, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearPluginCache(String plugin) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // One string and a void reply.
                    _data.writeString(plugin);
                    mRemote.transact(TRANSACTION_CLEAR_PLUGIN_CACHE, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void killPlugin(int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // The uid int is the only argument.
                    _data.writeInt(uid);
                    mRemote.transact(TRANSACTION_KILL_PLUGIN, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendCommand(int cmd, int type, Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    // cmd is written first and type second; the Stub reads them back in that order
                    // and passes them positionally.
                    _data.writeInt(cmd);
                    _data.writeInt(type);
                    // A null bundle is sent as a lone 0.
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_SEND_COMMAND, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getAllPluginNames() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<String> result = null;
                try {
                    _data.writeInterfaceToken("com.cmcm.sandbox.pm.IPluginManager");
                    mRemote.transact(TRANSACTION_GET_ALL_PLUGIN_NAMES, _data, _reply, 0);
                    _reply.readException();
                    // createStringArrayList returns null when the server wrote a null list.
                    result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

        }


        /**
         * Codes count up from FIRST_CALL_TRANSACTION and are shared by Proxy and Stub, so a new
         * call should take the next free offset at the end; shifting existing offsets would send
         * older peers to the wrong case.
         */
        static private final int TRANSACTION_IS_READY = IBinder.FIRST_CALL_TRANSACTION + 0;
        static private final int TRANSACTION_IS_STARTED = IBinder.FIRST_CALL_TRANSACTION + 1;
        static private final int TRANSACTION_GET_PACKAGE_INFO = IBinder.FIRST_CALL_TRANSACTION + 2;
        static private final int TRANSACTION_GET_PACKAGE_INFO_FOR_USER = IBinder.FIRST_CALL_TRANSACTION + 3;
        static private final int TRANSACTION_IS_PLUGIN_INSTALLED = IBinder.FIRST_CALL_TRANSACTION + 4;
        static private final int TRANSACTION_GET_ACTIVITY_INFO = IBinder.FIRST_CALL_TRANSACTION + 5;
        static private final int TRANSACTION_GET_ACTIVITY_INFO_BY_NAME = IBinder.FIRST_CALL_TRANSACTION + 6;
        static private final int TRANSACTION_GET_ACTIVITY_BY_ALIAS = IBinder.FIRST_CALL_TRANSACTION + 7;
        static private final int TRANSACTION_GET_RECEIVER_INFO = IBinder.FIRST_CALL_TRANSACTION + 8;
        static private final int TRANSACTION_GET_SERVICE_INFO_BY_NAME = IBinder.FIRST_CALL_TRANSACTION + 9;
        static private final int TRANSACTION_GET_PROVIDER_INFO_BY_NAME = IBinder.FIRST_CALL_TRANSACTION + 10;
        static private final int TRANSACTION_GET_PROVIDERS = IBinder.FIRST_CALL_TRANSACTION + 11;
        static private final int TRANSACTION_GET_LAUNCH_INTENT = IBinder.FIRST_CALL_TRANSACTION + 12;
        static private final int TRANSACTION_RESOLVE_INTENT = IBinder.FIRST_CALL_TRANSACTION + 13;
        static private final int TRANSACTION_QUERY_INTENT_ACTIVITIES = IBinder.FIRST_CALL_TRANSACTION + 14;
        static private final int TRANSACTION_QUERY_BROADCAST_RECEIVERS = IBinder.FIRST_CALL_TRANSACTION + 15;
        static private final int TRANSACTION_RESOLVE_BROADCAST = IBinder.FIRST_CALL_TRANSACTION + 16;
        static private final int TRANSACTION_QUERY_SERVICES = IBinder.FIRST_CALL_TRANSACTION + 17;
        static private final int TRANSACTION_QUERY_CONTENTPROVIDERS = IBinder.FIRST_CALL_TRANSACTION + 18;
        static private final int TRANSACTION_GET_INSTALLED_PACKAGES = IBinder.FIRST_CALL_TRANSACTION + 19;
        static private final int TRANSACTION_GET_INSTALLED_APPLICATIONS = IBinder.FIRST_CALL_TRANSACTION + 20;
        static private final int TRANSACTION_GET_PERMISSION_INFO = IBinder.FIRST_CALL_TRANSACTION + 21;
        static private final int TRANSACTION_GET_PERMISSIONS_BY_GROUP = IBinder.FIRST_CALL_TRANSACTION + 22;
        static private final int TRANSACTION_GET_PERMISSION_GROUP = IBinder.FIRST_CALL_TRANSACTION + 23;
        static private final int TRANSACTION_GET_PERMISSION_GROUPS = IBinder.FIRST_CALL_TRANSACTION + 24;
        static private final int TRANSACTION_GET_STATE_FLAGS = IBinder.FIRST_CALL_TRANSACTION + 25;
        static private final int TRANSACTION_GET_PROVIDER_BY_AUTHORITY = IBinder.FIRST_CALL_TRANSACTION + 26;
        static private final int TRANSACTION_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 27;
        static private final int TRANSACTION_UNREGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 28;
        static private final int TRANSACTION_GET_APPLICATION_INFO = IBinder.FIRST_CALL_TRANSACTION + 29;
        static private final int TRANSACTION_GET_PLUGIN_UID = IBinder.FIRST_CALL_TRANSACTION + 30;
        static private final int TRANSACTION_GET_PLUGIN_PID = IBinder.FIRST_CALL_TRANSACTION + 31;
        static private final int TRANSACTION_GET_PLUGIN_VERSION = IBinder.FIRST_CALL_TRANSACTION + 32;
        static private final int TRANSACTION_DELETE_PLUGIN = IBinder.FIRST_CALL_TRANSACTION + 33;
        static private final int TRANSACTION_GET_PLUGIN_ACTIVITIES = IBinder.FIRST_CALL_TRANSACTION + 34;
        static private final int TRANSACTION_GET_INTENT_FILTERS = IBinder.FIRST_CALL_TRANSACTION + 35;
        static private final int TRANSACTION_CHECK_SIGNATURE = IBinder.FIRST_CALL_TRANSACTION + 36;
        static private final int TRANSACTION_GET_HOME_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 37;
        static private final int TRANSACTION_PROCESS_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 38;
        static private final int TRANSACTION_RESOLVE_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 39;
        static private final int TRANSACTION_FIND_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 40;
        static private final int TRANSACTION_MERGE_SERVICE_INFO = IBinder.FIRST_CALL_TRANSACTION + 41;
        static private final int TRANSACTION_MERGE_PROVIDER_INFO = IBinder.FIRST_CALL_TRANSACTION + 42;
        static private final int TRANSACTION_GET_SERVICE_INFO = IBinder.FIRST_CALL_TRANSACTION + 43;
        static private final int TRANSACTION_RESOLVE_SERVICE_INTENT = IBinder.FIRST_CALL_TRANSACTION + 44;
        static private final int TRANSACTION_FIND_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 45;
        static private final int TRANSACTION_GET_RUNNING_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 46;
        static private final int TRANSACTION_QUERY_SERVICE_INTENT = IBinder.FIRST_CALL_TRANSACTION + 47;
        static private final int TRANSACTION_GET_SERVICE_AT = IBinder.FIRST_CALL_TRANSACTION + 48;
        static private final int TRANSACTION_GET_PLUGIN_STATUS = IBinder.FIRST_CALL_TRANSACTION + 49;
        static private final int TRANSACTION_IS_PLUGIN_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 50;
        static private final int TRANSACTION_GET_PROVIDER_INFO = IBinder.FIRST_CALL_TRANSACTION + 51;
        static private final int TRANSACTION_GET_PLUGIN_NAMES = IBinder.FIRST_CALL_TRANSACTION + 52;
        static private final int TRANSACTION_GET_PLUGIN_NAME_AT = IBinder.FIRST_CALL_TRANSACTION + 53;
        static private final int TRANSACTION_IS_PLUGIN_RUNNING = IBinder.FIRST_CALL_TRANSACTION + 54;
        static private final int TRANSACTION_IS_PLUGIN_LOADED = IBinder.FIRST_CALL_TRANSACTION + 55;
        static private final int TRANSACTION_IS_PLUGIN_REGISTERED = IBinder.FIRST_CALL_TRANSACTION + 56;
        static private final int TRANSACTION_REGISTER_LISTENER = IBinder.FIRST_CALL_TRANSACTION + 57;
        static private final int TRANSACTION_UNREGISTER_LISTENER = IBinder.FIRST_CALL_TRANSACTION + 58;
        static private final int TRANSACTION_REPLACE_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 59;
        static private final int TRANSACTION_UPDATE_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 60;
        static private final int TRANSACTION_REMOVE_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 61;
        static private final int TRANSACTION_MOVE_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 62;
        static private final int TRANSACTION_UPDATE_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 63;
        static private final int TRANSACTION_MOVE_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 64;
        static private final int TRANSACTION_UPDATE_PROVIDER = IBinder.FIRST_CALL_TRANSACTION + 65;
        static private final int TRANSACTION_GRANT_PERMISSION = IBinder.FIRST_CALL_TRANSACTION + 66;
        static private final int TRANSACTION_FORWARD_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 67;
        static private final int TRANSACTION_GET_PLUGIN_COUNT = IBinder.FIRST_CALL_TRANSACTION + 68;
        static private final int TRANSACTION_GET_PLUGIN_PATH = IBinder.FIRST_CALL_TRANSACTION + 69;
        static private final int TRANSACTION_CLEAR_PLUGIN_DATA = IBinder.FIRST_CALL_TRANSACTION + 70;
        static private final int TRANSACTION_STOP_PLUGIN = IBinder.FIRST_CALL_TRANSACTION + 71;
        static private final int TRANSACTION_SET_PLUGIN_STATE = IBinder.FIRST_CALL_TRANSACTION + 72;
        static private final int TRANSACTION_CLEAR_PLUGIN_CACHE = IBinder.FIRST_CALL_TRANSACTION + 73;
        static private final int TRANSACTION_KILL_PLUGIN = IBinder.FIRST_CALL_TRANSACTION + 74;
        static private final int TRANSACTION_SEND_COMMAND = IBinder.FIRST_CALL_TRANSACTION + 75;
        /**
         * The highest offset in use is 76, so a new call would take FIRST_CALL_TRANSACTION + 77.
         */
        static private final int TRANSACTION_GET_ALL_PLUGIN_NAMES = IBinder.FIRST_CALL_TRANSACTION + 76;

        /**
         * A local alias so the onTransact cases can pass the return-value flag without qualifying
         * it as Parcelable each time.
         */
        static private final int PARCELABLE_WRITE_RETURN_VALUE = android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE;
    }

}
