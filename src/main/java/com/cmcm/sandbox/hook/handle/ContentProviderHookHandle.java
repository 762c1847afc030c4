/*
 * Routes hooked content-provider calls to one handler chosen by authority: media, downloads and
 * settings get their own subclasses, and any other authority gets the generic
 * AuthorityRedirectHandler. That single handler is registered under every provider method name
 * listed, so all of those methods share its authority fields. The generic redirect finds the first
 * Uri argument. If that Uri's authority differs from the target, it rebuilds the Uri under the
 * target authority, keeps the original authority in a TargetAuthority query parameter, and then
 * calls the superclass.
 */
package com.cmcm.sandbox.hook.handle;

import android.content.Context;
import android.net.Uri;

import com.cmcm.sandbox.hook.BaseHookHandle;

import java.lang.reflect.Method;

public class ContentProviderHookHandle extends BaseHookHandle {

	private AuthorityRedirectHandler delegate;

	public ContentProviderHookHandle(Context hostContext, String authority, String targetAuthority) {
		super(hostContext);
		// This runs in the constructor after super, so the inherited context and handlers map are
		// already in place when the delegate is built.
		registerHandlers(authority, targetAuthority);
	}

    private void registerHandlers(String authority, String targetAuthority) {
        if ("media".equals(authority)) {
            delegate = new MediaHookHandle(context, authority, targetAuthority);
        } else if ("downloads".equals(authority)) {
            delegate = new DownloadsHookHandle(context, authority, targetAuthority);
        } else if("settings".equals(authority)) {
            delegate = new SettingsHookHandle(context, authority, targetAuthority);
        } else {
            delegate = new AuthorityRedirectHandler(context, authority, targetAuthority);
        }
        // The same delegate instance serves each of these method names, and a name not listed here
        // gets no handler from this class.
        handlers.put("query", delegate);
        handlers.put("getType", delegate);
        handlers.put("insert", delegate);
        handlers.put("bulkInsert", delegate);
        handlers.put("delete", delegate);
        handlers.put("update", delegate);
        handlers.put("openFile", delegate);
        handlers.put("openAssetFile", delegate);
        handlers.put("applyBatch", delegate);
        handlers.put("call", delegate);
        handlers.put("createCancellationSignal", delegate);
        handlers.put("canonicalize", delegate);
        handlers.put("uncanonicalize", delegate);
        handlers.put("getStreamTypes", delegate);
        handlers.put("openTypedAssetFile", delegate);
    }

	@Override
	protected void onSetup() {
	}

	public static class AuthorityRedirectHandler extends ReplaceCallingPackageHookedMethodHandler {

		protected String authority;
		protected String targetAuthority;

		public AuthorityRedirectHandler(Context hostContext, String authority, String targetAuthority) {
			super(hostContext);
			this.authority = authority;
			this.targetAuthority = targetAuthority;
		}

		/**
		 * Returns the index of the first Uri among the arguments, or -1 when args is null, empty
		 * or holds no Uri. For example, (String, Uri, ContentValues) gives 1.
		 */
		protected int findUriArgIndex(Object[] args) {
			if (args != null && args.length > 0) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof Uri) {
						return i;
					}
				}
			}
			return -1;
		}

		@Override
		protected Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
			int uriArgIndex = findUriArgIndex(args);
			if (uriArgIndex != -1) {
				Uri uri = (Uri) getArg(args, uriArgIndex, Uri.class);
				if (uri != null) {
					String originAuthority = uri.getAuthority();
					// Point the Uri at the target authority and keep the original one as a query parameter
					if (targetAuthority != null && !targetAuthority.equals(originAuthority)) {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme(uri.getScheme());
                        builder.authority(targetAuthority);
                        builder.path(uri.getPath());
                        builder.encodedQuery(uri.getEncodedQuery());
                        builder.appendQueryParameter("TargetAuthority", originAuthority);
                        builder.fragment(uri.getFragment());
                        args[uriArgIndex] = builder.build();
					}
				}
			}
			return super.beforeInvoke(receiver, method, args);
		}

		@Override
		protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult) throws Throwable {
            return super.afterInvoke(receiver, method, args, invokeResult);
		}
    }
}
