/*
 * Callbacks for playback start, stop, pause, current chord and errors.
 */
package com.zenmevel.bandinabox.core.observer;

public interface SoundManagerObserver {
	
	void onSoundStart();
	
	void onSoundStop();
	
	void onSoundPause();
	
	void onSoundCurrentChord(int bar);
	
	void onSoundError(String message); 
}
