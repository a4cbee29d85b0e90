/*
 * Callbacks for style list update outcomes, cancellation, and parse start and finish.
 */
package com.zenmevel.bandinabox.core.observer;

public interface StyleManagerObserver {

	void onStyleListUpdated();
	
	void onStyleListUpdateCancelled();

	void onStyleListUpdateError(String message);
	
	void onStyleListParseStart();
	
	void onStyleListParseFinish();
}
