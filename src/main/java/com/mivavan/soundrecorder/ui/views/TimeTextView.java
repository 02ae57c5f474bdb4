/*
 * A text view that shows a recording time formatted by StringUtil, with the localized paused label
 * in brackets when paused. A time of zero shows an empty text, so a view built from XML starts
 * blank.
 */
package com.mivavan.soundrecorder.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.util.StringUtil;
import com.hootapps.soundrecorder.R;

public class TimeTextView extends AppCompatTextView {

    public TimeTextView(Context context) {
        super(context);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The recorder's paused flag is only passed along; with a time of 0 the text is blank
        // either way.
        PhoneRecorder recorder = (PhoneRecorder) PhoneRecorder.getInstance(getContext());
        setTime(0, recorder.isPaused());
    }

    public void setTime(long time, boolean paused) {
        String timeStr = "";
        // Zero gives an empty string. For example, 75 while paused gives the formatted 75 followed
        // by the paused label in brackets.
        if (time == 0) {
            timeStr = "";
        } else {
            if (paused) {
                timeStr = String.format("%s (%s)",
                        StringUtil.secondToTimeString(getContext(), time),
                        getContext().getString(R.string.paused));
            } else {
                timeStr = StringUtil.secondToTimeString(getContext(), time);
            }
        }

        setText(timeStr);
    }
}
