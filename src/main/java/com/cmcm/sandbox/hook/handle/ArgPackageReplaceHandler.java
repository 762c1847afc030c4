/*
 * Rewrites one string argument of a hooked call before it goes on. When the string at the
 * configured index names a package that SandboxHelper.checkPackageInstalled accepts, it is
 * replaced with the host context's package name, and then the base handler runs.
 */
package com.cmcm.sandbox.hook.handle;

import android.content.Context;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.hook.HookedMethodHandler;

import java.lang.reflect.Method;

public class ArgPackageReplaceHandler extends HookedMethodHandler {

	private final int argIndex;

	public ArgPackageReplaceHandler(Context hostContext, int argIndex) {
		super(hostContext);
		this.argIndex = argIndex;
	}

	@Override
	protected Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
		if (args != null && args.length > argIndex && args[argIndex] != null && args[argIndex] instanceof String) {
			if (SandboxHelper.checkPackageInstalled((String) args[argIndex])) {
				args[argIndex] = context.getPackageName();
			}
		}
		return super.beforeInvoke(receiver, method, args);
	}

}
