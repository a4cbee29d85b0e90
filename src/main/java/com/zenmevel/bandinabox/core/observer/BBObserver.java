/*
 * Combines the four manager observer interfaces into one listener type.
 */
package com.zenmevel.bandinabox.core.observer;

public interface BBObserver extends ServerManagerObserver,
		StyleManagerObserver, SongManagerObserver, SoundManagerObserver {
}
