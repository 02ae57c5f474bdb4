/*
 * Shows a settings row with a fixed cloud location line and an optional email line, using its own
 * layout. The email is kept in a field, so it can be set before the view exists and applied in
 * onCreateView, or pushed straight to the view once it exists.
 */
package com.mivavan.soundrecorder.ui.settings.preferences;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hootapps.soundrecorder.R;

public class GoogleDrivePreference extends Preference {

	private TextView locationTv, emailTv;
	
	private String email;
	
	
	public GoogleDrivePreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public GoogleDrivePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public GoogleDrivePreference(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context c){
		setLayoutResource(R.layout.preferene_google_drive);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);
		// Both text views are cached so that setEmail can update the row that is already on
		// screen.
		locationTv = (TextView) v.findViewById(R.id.tv2);
		emailTv = (TextView) v.findViewById(R.id.tv3);
		
		locationTv.setText(getContext().getString(R.string.cloud_path, getContext().getString(R.string.app_name)));
		setTextOrGone(emailTv, email);
		return v;
	}
	
	public void setEmail(String email){
		this.email = email;
		setTextOrGone(emailTv, email);
	}
	
	
	/**
	 * Does nothing while no view has been created; null or empty text hides the view with GONE, so
	 * no blank line takes up space.
	 */
	void setTextOrGone(TextView tv, String text){
		if(tv == null)
			return;
		if(TextUtils.isEmpty(text)){
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
		}
	}
	
}
