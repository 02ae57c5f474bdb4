/*
 * Contract for views updated with a sound level through setSound.
 */
package com.mivavan.soundrecorder.ui.views.sound;

public interface Soundable {
	public void setSound(float sound);
}
