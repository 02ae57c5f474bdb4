// Stand-in for com.twofortyfouram:android-assertion 1.x (not served; 2.0.0 changed these signatures),
// which the Tasker/Locale plug-in SDK and its spackle library call: each check throws AssertionError
// when it fails.
package com.twofortyfouram.assertion;

public final class Assertions {

    public static void assertNotNull(Object object, String name) {
        if (object == null) {
            throw new AssertionError(name + " must not be null");
        }
    }

    public static void assertNotEmpty(String string, String name) {
        if (string == null || string.length() == 0) {
            throw new AssertionError(name + " must not be empty");
        }
    }

    public static void assertInRangeInclusive(int value, int min, int max, String name) {
        if (value < min || value > max) {
            throw new AssertionError(name + " " + value + " is not in [" + min + ", " + max + "]");
        }
    }
}
