/*
 * Callback with one method per cloud source the user can pick.
 */
package com.zenmevel.bandinabox.core;

public interface DownloadCallBack {
	
	void dropboxSelected();
	void googleDriveSelected();
}
