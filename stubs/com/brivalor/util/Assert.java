/*
 * Stand-in for the maker's assertion helper in its SDK (com.brivalor.util), which is not served by
 * any registry. As in a release build, a failed assertion is logged and the app goes on.
 */
package com.brivalor.util;

public final class Assert {

    private static final String TAG = "Assert";

    private Assert() {
    }

    public static void fail() {
        fail(TAG, "Assertion failed");
    }

    public static void fail(String message) {
        fail(TAG, message);
    }

    public static void fail(Throwable tr) {
        android.util.Log.e(TAG, "Assertion failed", tr);
    }

    public static void fail(String tag, String message) {
        android.util.Log.e(tag, "Assertion failed: " + message);
    }

    public static void fail(String tag, Throwable tr) {
        android.util.Log.e(tag, "Assertion failed", tr);
    }

    public static void failUnhandledValue(String tag, Object value) {
        fail(tag, "Unhandled value: " + value);
    }

    public static void assertTrue(boolean condition) {
        assertTrue("Expected true", condition);
    }

    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            fail(message);
        }
    }

    public static void assertNull(Object object) {
        if (object != null) {
            fail("Expected null: " + object);
        }
    }

    public static void assertNotNull(Object object) {
        assertNotNull("Expected not null", object);
    }

    public static void assertNotNull(String message, Object object) {
        if (object == null) {
            fail(message);
        }
    }

    public static void assertEquals(Object expected, Object actual) {
        if (expected == null ? actual != null : !expected.equals(actual)) {
            fail("Expected " + expected + " but was " + actual);
        }
    }
}
