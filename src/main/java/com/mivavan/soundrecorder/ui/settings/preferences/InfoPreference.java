/*
 * Settings row whose click action is chosen by a "uri" attribute read from XML. An http or https
 * value opens that URL. The literal value "about" opens the app's market page and also makes the
 * summary show the installed version name. Any other value is treated as an activity component to
 * launch.
 */
package com.mivavan.soundrecorder.ui.settings.preferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.mivavan.soundrecorder.R;
import com.mivavan.soundrecorder.util.IntentUtil;

public class InfoPreference extends Preference {
	
	private String mUri;

	public InfoPreference(Context context) {
		this(context, null);
	}
	
	public InfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lib_info_preference);
		mUri = a.getString(R.styleable.lib_info_preference_uri);
		a.recycle();
		
		// Any exception thrown while handling the click, such as no matching activity, is printed
		// and swallowed instead of crashing the settings screen.
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					return doOnClick(preference);
				}catch(Throwable t){
					t.printStackTrace();
				}
				return false;
			}
		});
		
		if (mUri.equals("about")) {
			try {
				setSummary("V." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected boolean doOnClick(Preference p){
		Uri uri = Uri.parse(mUri);
		String scheme = uri.getScheme();
		if("http".equals(scheme) || "https".equals(scheme)){
			IntentUtil.openUrl(getContext(), mUri);
		} else {
			if (mUri.equals("about")) { 
				IntentUtil.startMarketAppActivity(getContext());
			} else {
				ComponentName componentName;
				// A value containing "/" is read as a flattened "package/class" name; otherwise it
				// is treated as a class name inside this app's own package.
				if(mUri.contains("/"))
					componentName = ComponentName.unflattenFromString(mUri);
				else
					componentName = new ComponentName(getContext(), mUri);
				Intent i = new Intent();
				i.setComponent(componentName);
				getContext().startActivity(i);
			}
		}
		return false;
	}
}
