/*
 * Stand-in for the maker's debug-mode helper in its SDK (com.brivalor.util), which is not served by
 * any registry. Debug mode is off, as in a release build, unless the run sets the JVM system
 * property "brivalor.debug" to true.
 */
package com.brivalor.util;

public final class Debug {

    public static final String PROPERTY_DEBUG_MODE = "brivalor.debug";

    private Debug() {
    }

    public static boolean isDebugMode() {
        return Boolean.getBoolean(PROPERTY_DEBUG_MODE);
    }

    /**
     * Names the current thread, so that a thread dump tells the app's workers apart.
     */
    public static void renameThread(String name) {
        Thread.currentThread().setName(name);
    }
}
