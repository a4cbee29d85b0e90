/*
 * Callbacks for server connection changes; a disconnect carries a message.
 */
package com.zenmevel.bandinabox.core.observer;

public interface ServerManagerObserver {
	void onServerConnected();
	
	void onServerDisconnected(String message);
}
