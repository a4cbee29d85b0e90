/*
 * Callbacks reporting song generation success, or failure with a message.
 */
package com.zenmevel.bandinabox.core.observer;

public interface SongManagerObserver {
	void onSongGenerated();

	void onSongGenerateError(String message);
}
