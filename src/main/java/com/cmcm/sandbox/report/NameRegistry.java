package com.cmcm.sandbox.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of registered names.
 */
public class NameRegistry {

    private static List<String> registeredNames = new ArrayList<>();

    public static Class hostClass = null;

    /**
     * Adds each name at most once; contains is a linear scan and the list is not synchronized.
     */
    public static void registerName(String fileName) {
        // Register name once for any given name
        if (!registeredNames.contains(fileName)) {
            registeredNames.add(fileName);
        }
    }
}
