package com.mivavan.soundrecorder.tasker;

import android.content.Context;
import android.os.Bundle;

import c.e.a.BundleAssertions;
import c.e.a.Preconditions;
import c.e.c.AppVersion;

public final class PluginBundleValues {

    public static Bundle generateBundle(Context context, String action) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(action, "action");

        Bundle resultBundle = new Bundle();
        resultBundle.putInt("com.hootapps.soundrecorder.EXTRA_INT_VERSION_CODE", AppVersion.getVersionCode(context));
        resultBundle.putString("com.hootapps.soundrecorder.EXTRA_STRING_ACTION", action);

        return resultBundle;
    }

    public static String getAction(Bundle bundle) {
        return bundle.getString("com.hootapps.soundrecorder.EXTRA_STRING_ACTION");
    }

    public static boolean isBundleValid(Bundle bundle) {
        if (null == bundle) {
            return false;
        }

        try {
            BundleAssertions.assertString(bundle, "com.hootapps.soundrecorder.EXTRA_STRING_ACTION", false, false);
            BundleAssertions.assertKey(bundle, "com.hootapps.soundrecorder.EXTRA_INT_VERSION_CODE");
            BundleAssertions.assertVersion(bundle, 2);

            return true;
        } catch (AssertionError e) {
            (new Object[1])[0] = e;
            return false;
        }
    }
}
