/*
 * Settings row that draws a live sound-level wave and a hint. Sound levels and resets are passed
 * on to the wave view only once the row is bound; calls made before binding are ignored. The hint
 * is shown only while the shared recorder is neither idle nor in calibrate mode.
 */
package com.mivavan.soundrecorder.ui.settings.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.ui.views.amplywave.ForegroundAmplyWave;
import com.hootapps.soundrecorder.R;

public class SoundWavePreference extends Preference {

	
	private TextView hintTv;
	private ForegroundAmplyWave amplyWave;
	
	public SoundWavePreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SoundWavePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SoundWavePreference(Context context) {
		super(context);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		hintTv = (TextView) view.findViewById(R.id.hint);
		amplyWave  = (ForegroundAmplyWave) view.findViewById(R.id.amply);
		updateHint();
	}
	
	public void reset(){
		if(amplyWave != null)
			amplyWave.reset();
	}
	
	public void setSound(float sound){
		if(amplyWave != null)
			amplyWave.setSound(sound);
	}
	
	public void updateHint(){
		if(hintTv != null){
			Recorder recorder = PhoneRecorder.getInstance(getContext());
			// INVISIBLE, rather than GONE, keeps the hint's space reserved, so the row keeps its
			// height as the recorder state changes.
			hintTv.setVisibility(recorder.isIdle() || recorder.isCalibrateMode() ? View.INVISIBLE : View.VISIBLE);
		}
	}

}
