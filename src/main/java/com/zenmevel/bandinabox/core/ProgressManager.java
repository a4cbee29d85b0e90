/*
 * Keeps at most one progress dialog open and passes a user cancel on to the listener given in
 * initialize.
 */
package com.zenmevel.bandinabox.core;

import com.zenmevel.bandinabox.ui.util.ProgressDialog;

public class ProgressManager implements ProgressDialog.ProgressListener {

	/*********************  Singleton  ***********************/
	static ProgressManager					singleton = null;

	/*********************  Progress And Threads  ***********************/
	ProgressDialog 					dialog;
	ProgressManager.ProgressListener 	listener;

	public static ProgressManager getSingleton() {
		if (singleton == null)
			singleton = new ProgressManager();
		return singleton;
	}

	ProgressManager() {}

	protected synchronized void initialize(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Creates a dialog only when none is open, so repeated show calls reuse it; hide clears the
	 * reference so the next show builds a new one.
	 */
	public synchronized void show() {
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.show();
		}
	}

	public synchronized void hide() {
		if (dialog != null) {
			dialog.getHandler().hideProgress();
			dialog = null;
		}
	}

	/**
	 * Needs a shown dialog; after hide, dialog is null and this call throws NullPointerException.
	 */
	public void setText(String text) {
		dialog.getHandler().updateText(text);
	}

	public void setProgress(int progress) {
		dialog.getHandler().updateProgress(progress);
	}

	// Progress Listener methods

	/* (non-Javadoc)
	 * @see com.zenmevel.bandinabox.ui.util.ProgressDialog.ProgressListener#onProgressCancel()
	 */
	@Override
	public void onProgressCancel() {
		// The text changes before the listener runs; initialize must have set listener.
		dialog.getHandler().updateText("Cancelling...");
		listener.onProgressCancel();
	}

	/*********************  ProgressListener methods  ***********************/
	public interface ProgressListener {
		void 	onProgressCancel();
	}
}
