/*
 * Settings row holding a seek bar and its own summary text. Values set before the row's view is
 * bound are held as pending, then applied and cleared on the next bind. Once the row is bound,
 * setters write straight to the widgets. A pending value of -1, or a null summary, means there is
 * nothing to apply.
 */
package com.mivavan.soundrecorder.ui.settings.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hootapps.soundrecorder.R;

public class SeekbarPreference extends Preference{
	
	private SeekBar seekBar;
	private TextView summaryTv;
	private int pendingMaxValue = -1, pendingProgressValue = -1;
	private String pendingSummary;
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
	
	public SeekbarPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SeekbarPreference(Context context) {
		super(context);
	}

	/**
	 * Before binding there is no seek bar, so the maximum is reported as Integer.MAX_VALUE here
	 * and the progress as 0 below.
	 */
	public int getMax() {
		return seekBar != null ? seekBar.getMax() : Integer.MAX_VALUE;
	}
	
	public int getProgress(){
		return seekBar == null ? 0 : seekBar.getProgress();
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		if(view == null)
			return;
		
		// The views are looked up again on every bind because the row's view can be recreated, and
		// the listener is reattached to the new seek bar.
		seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		summaryTv = (TextView) view.findViewById(R.id.summary);
		if(onSeekBarChangeListener != null)
			seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		// The maximum is applied before the progress so that a pending progress above the seek
		// bar's current maximum is not clamped to it.
		if(pendingMaxValue != -1){
			seekBar.setMax(pendingMaxValue);
			pendingMaxValue = -1;
		}
		
		if(pendingProgressValue != -1){
			seekBar.setProgress(pendingProgressValue);
			pendingProgressValue = -1;
		}
		
		if(pendingSummary != null){
			summaryTv.setText(pendingSummary);
			pendingSummary = null;
		}
	}
	
	/**
	 * When the seek bar is bound, the value is applied at once and the pending slot is reset to
	 * -1, so a later bind does not apply the value again.
	 */
	public void setMax(int max){
		if(seekBar != null){
			seekBar.setMax(max);
			max = -1;
		}
		pendingMaxValue = max;
	}
	
	public void setOnSeekBarChangeListener(
			SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
		this.onSeekBarChangeListener = onSeekBarChangeListener;
		if(seekBar!= null)
			seekBar.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
	}
	
	public void setProgress(int progress){
		if(seekBar != null){
			seekBar.setProgress(progress);
			progress = -1;
		}
		this.pendingProgressValue = progress;
	}
	
	public void setSecondaryProgress(int progress){
		if(seekBar != null) 
			seekBar.setSecondaryProgress(progress);
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		if(summaryTv != null){
			summaryTv.setText(summary);
			summary = null;
		}
		this.pendingSummary = summary == null ? null : summary.toString();
	}

}
