/*
 * A preference whose click target comes from a styled attribute: an http or https value is opened
 * through IntentUtil.openUrl, and any other value is taken as an activity component to start. init
 * reads the attribute, installs a click listener that wraps doOnClick and catches any Throwable,
 * and for the value "about" shows the app version as summary.
 */
package com.mivavan.soundrecorder.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.mivavan.soundrecorder.R;
import com.mivavan.soundrecorder.util.IntentUtil;

public class InfoPreference extends Preference {

    private String mUri;

    public InfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InfoPreference(Context context) {
        this(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.lib_info_preference);
        // Index 0 of the lib_info_preference styleable; mUri is null when the attribute is not
        // set.
        mUri = array.getString(0);
        // The TypedArray is recycled as soon as the value is read.
        array.recycle();
        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean ok = false;
                try {
                    // Any Throwable from doOnClick, such as an activity that cannot be found, is
                    // printed and the click reports false.
                    ok = doOnClick(preference);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return ok;
            }
        });

        if ("about".equals(mUri)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // A versionName of x gives the summary "V.x"; if the package lookup fails the
                // summary stays unset.
                setSummary("V." + info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean doOnClick(Preference preference) {
            Uri uri = Uri.parse(mUri);
            String scheme = uri.getScheme();
            // The check is case-sensitive, so a value starting with "HTTP:" goes down the
            // component path.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                ComponentName component;
                // A slash means the flattened "package/class" form, where "pkg/.Main" expands to
                // pkg.Main; without one, mUri is a full class name in this app's package.
                if (mUri.contains("/")) {
                    component = ComponentName.unflattenFromString(mUri);
                } else {
                    component = new ComponentName(getContext(), mUri);
                }
                Intent intent = new Intent();
                intent.setComponent(component);
                getContext().startActivity(intent);

            } else {
                IntentUtil.openUrl(getContext(), mUri);
            }
        // Returns false on both paths.
        return false;
    }
}
