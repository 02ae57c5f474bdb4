// Stand-in for com.twofortyfouram:android-assertion 1.x (not served): the Bundle checks that the
// Tasker/Locale plug-in SDK and the app's PluginBundleValues call; each throws AssertionError when it
// fails.
package com.twofortyfouram.assertion;

import android.os.Bundle;

import java.io.Serializable;

public final class BundleAssertions {

    public static void assertHasString(Bundle bundle, String key, boolean isNullAllowed, boolean isEmptyAllowed) {
        if (!bundle.containsKey(key)) {
            throw new AssertionError("Required extra " + key + " is missing");
        }
        String value = bundle.getString(key);
        if (value == null ? !isNullAllowed : value.length() == 0 && !isEmptyAllowed) {
            throw new AssertionError("Extra " + key + " must not be null or empty");
        }
    }

    public static void assertHasInt(Bundle bundle, String key) {
        if (!(bundle.get(key) instanceof Integer)) {
            throw new AssertionError("Required int extra " + key + " is missing");
        }
    }

    public static void assertKeyCount(Bundle bundle, int count) {
        if (bundle.keySet().size() != count) {
            throw new AssertionError("Bundle holds " + bundle.keySet().size() + " keys, not " + count);
        }
    }

    /**
     * Every value must survive being stored by the host: null, a Serializable or a Bundle of such.
     */
    public static void assertSerializable(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                assertSerializable((Bundle) value);
            } else if (value != null && !(value instanceof Serializable)) {
                throw new AssertionError("Extra " + key + " is not serializable");
            }
        }
    }
}
