/*
 * Defines the two-key Bundle that stores one plugin action: generateBundle writes it, getAction
 * reads the action back, and isBundleValid checks the same shape.
 */
package com.mivavan.soundrecorder.tasker;

import android.content.Context;
import android.os.Bundle;

import com.twofortyfouram.assertion.BundleAssertions;
import com.twofortyfouram.assertion.Assertions;
import com.twofortyfouram.spackle.AppBuildInfo;

public final class PluginBundleValues {

    public static Bundle generateBundle(Context context, String action) {
        Assertions.assertNotNull(context, "context");
        Assertions.assertNotNull(action, "action");

        Bundle resultBundle = new Bundle();
        // The version code is stored alongside the action because isBundleValid requires this int.
        resultBundle.putInt("com.hootapps.soundrecorder.EXTRA_INT_VERSION_CODE", AppBuildInfo.getVersionCode(context));
        resultBundle.putString("com.hootapps.soundrecorder.EXTRA_STRING_ACTION", action);

        return resultBundle;
    }

    public static String getAction(Bundle bundle) {
        // Returns null when the key is absent; callers treat that as the record action.
        return bundle.getString("com.hootapps.soundrecorder.EXTRA_STRING_ACTION");
    }

    public static boolean isBundleValid(Bundle bundle) {
        if (null == bundle) {
            return false;
        }

        try {
            BundleAssertions.assertHasString(bundle, "com.hootapps.soundrecorder.EXTRA_STRING_ACTION", false, false);
            BundleAssertions.assertHasInt(bundle, "com.hootapps.soundrecorder.EXTRA_INT_VERSION_CODE");
            // Exactly two keys are allowed, so a bundle with any extra entry is rejected.
            BundleAssertions.assertKeyCount(bundle, 2);

            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
