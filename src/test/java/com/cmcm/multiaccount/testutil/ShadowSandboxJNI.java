package com.cmcm.multiaccount.testutil;

import com.cmcm.sandbox.SandboxJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native path-redirection library that SandboxJNI loads (not rebuilt): a path
 * under a registered folder is moved under that folder's redirect; any other path stays.
 */
@Implements(SandboxJNI.class)
public class ShadowSandboxJNI {

    /**
     * Static, so it lasts across tests; the Resetter clears it between them.
     */
    private static final Map<String, String> redirects = new HashMap<String, String>();

    @Implementation
    protected static boolean addRedirectPath(String path, String redirectPath) {
        // Registering the same folder again replaces its redirect.
        redirects.put(path, redirectPath);
        // Always reports success.
        return true;
    }

    @Implementation
    protected static String redirectPath(String path) {
        String best = null;
        for (String folder : redirects.keySet()) {
            // Matches the folder itself or a path below it: "/a" matches "/a/b" but not "/ab". The
            // longest matching folder wins, so the map's order does not matter.
            if ((path.equals(folder) || path.startsWith(folder + "/"))
                    && (best == null || folder.length() > best.length())) {
                best = folder;
            }
        }
        // With "/a" to "/x" and "/a/b" to "/y", "/a/b/c" becomes "/y/c"; a path under no folder
        // comes back unchanged.
        return best == null ? path : redirects.get(best) + path.substring(best.length());
    }

    @Resetter
    public static void reset() {
        redirects.clear();
    }
}
