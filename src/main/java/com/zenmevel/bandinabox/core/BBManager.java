/*
 * Central singleton that connects the app's managers and routes their events to the UI. initialize
 * builds the wake lock and clears old observers. It then sets up the file, style, server, sound
 * and song managers with one shared observer controller, and finally registers the caller's
 * observer. The controller's callbacks forward manager events to observers. A counter drives the
 * steps after a server connect: refresh the style list, then report the connection. enableSleep
 * counts references to the wake lock.
 */
package com.zenmevel.bandinabox.core;

import android.content.Context;
import android.os.PowerManager;
import android.view.inputmethod.InputMethodManager;

import com.zenmevel.bandinabox.core.observer.BBObserver;
import com.zenmevel.bandinabox.core.observer.BBObserverController;
import com.zenmevel.bandinabox.core.observer.ServerManagerObserver;
import com.zenmevel.bandinabox.core.observer.SongManagerObserver;
import com.zenmevel.bandinabox.core.observer.SoundManagerObserver;
import com.zenmevel.bandinabox.core.observer.StyleManagerObserver;
import com.zenmevel.bandinabox.core.util.Util;
import com.zenmevel.bandinabox.ui.MainActivity;

public class BBManager {

	private static BBManager				singleton = null;

	/* ***  Wake Lock  *** */
	private PowerManager.WakeLock			wakeLock;

	/* ***  Observers  *** */
	private BBObserverController 			observerController;

	private boolean							initialized = false;
	private int								wakeLockCount = 0;
	
	private static final int				POST_CONNECT_NONE = 0,
											POST_CONNECT_STYLE = 1,
											POST_CONNECT_FINISH = 2;
	private int								postConnect;
	
	private BBManager() {
		// Anonymous controller whose overrides turn manager events into observer notifications.
		// The style-list handlers also check whether a post-connect sequence is running, so its
		// outcome is reported as a server result.
		observerController = new BBObserverController() {
			
			@Override protected void onStyleListUpdated () {
				notifyStyleObserver(true, null);
				// In the post-connect sequence the style refresh is step one, so advancing here
				// moves the counter to POST_CONNECT_FINISH and reports the connection.
				if (BBManager.this.isPostServerConnect())
					BBManager.this.postServerConnect();
			}
			
			@Override protected void onStyleListUpdateCancelled() {
				if (BBManager.this.isPostServerConnect())
					BBManager.this.finishPostServerConnect(true, null);
			}
			
			// During post-connect an error drops the server and goes to server observers;
			// otherwise only style observers hear it.
			@Override public void onStyleListError(String error) {
				if (BBManager.this.isPostServerConnect())
					BBManager.this.finishPostServerConnect(true, error);
				else
					notifyStyleObserver(false, error);
			}

			@Override protected void onStyleListParseStart() {
				notifyStyleObserverStart();
			}

			@Override protected void onStyleListParseFinish() {
				notifyStyleObserverFinish();
			}

			@Override public void onServerDisconnected() {
				notifyServerObserver(false, null);
			}

			// Starts the post-connect sequence: postConnect goes from 0 to 1 and a style list
			// update is requested.
			@Override public void onServerConnected() {
				BBManager.this.postServerConnect();
			}

			@Override public void onSongGenerated() {
				notifySongObserver(true, null);
			}

			@Override public void onSongGenerateError(String error) {
				notifySongObserver(false, error);
			}

			@Override public void onSoundCurrentChord(int index) {
				notifySoundObserverCurrentChord(index);
			}

			@Override public void onSoundStart() {
				notifySoundObserverStart();
			}

			@Override public void onSoundStop() {
				notifySoundObserverStop();
			}

			@Override public void onSoundPause() {
				notifySoundObserverPause();
			}
			
			@Override public void onSoundError(String message) {
				notifySoundObserverError(message);
			}
		};
	}
	
	public static BBManager getSingleton() {
		if (singleton == null) {
			singleton = new BBManager();
		}
		return singleton;
	}
	
	/**
	 * Can run more than once. The wake lock is built only on the first call, while observers are
	 * cleared and added again on every call.
	 */
	public void initialize(BBObserver observer) {
		Util.msg("Initializer", "Start");
		if (wakeLock == null)
			this.initWakeLock();
		Util.msg("Initializer", "WakeLock is initialized");

		/* clear old observers */
		observerController.clearSongObserver();
		observerController.clearStyleObserver();
		observerController.clearServerObserver();
		observerController.clearSoundObserver();
		Util.msg("Initializer", "Observers are cleared");
		
		FileManager.getSingleton().initialize();
		Util.msg("Initializer", "FileManager is initialized");

		StyleManager.getSingleton().initialize(observerController);
		Util.msg("Initializer", "StyleManager is initialized");

		ServerManager.getSingleton().initialize(observerController);
		Util.msg("Initializer", "ServerManager is initialized");

		SoundManager.getSingleton().initialize(observerController);
		Util.msg("Initializer", "SoundManager is initialized");

		SongManager.getSingleton().initialize(observerController);
		Util.msg("Initializer", "SongManager is initialized");
		
		/* Now, add observers */
		observerController.addObserver((StyleManagerObserver)observer);
		observerController.addObserver((SongManagerObserver)observer);
		observerController.addObserver((SoundManagerObserver)observer);
		observerController.addObserver((ServerManagerObserver)observer);
		Util.msg("Initializer", "Observers are initialized");
		
		if (!initialized)
			initialized = true;
		
		Util.msg("Initializer", "Finish");
	}

	private void initWakeLock() {
		PowerManager	pm;
		
		pm = (PowerManager)MainActivity.getActivity().getSystemService(Context.POWER_SERVICE);
		// Needs the activity to be available; the lock keeps the screen fully on while it is held.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DoNotDimScreen");
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public BBObserverController getObserverController() {
		return observerController;
	}
	
	/**
	 * Stops playback, then restores default preferences and resets the style, server and skin
	 * managers; songs stay untouched, as eraseSongs handles those.
	 */
	public void reset() {
		SoundManager.getSingleton().stop();
		Preferences.reset();
		StyleManager.getSingleton().reset();
		ServerManager.getSingleton().reset();
		SkinManager.getSingleton().reset();
	}

	public void eraseSongs() {
		SoundManager.getSingleton().stop();
		SongManager.getSingleton().reset();
	}

	public void hideKeyboard() {
		MainActivity activity = MainActivity.getActivity();
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(activity.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Calls must be paired and must follow initialize, which sets wakeLock. true counts up and
	 * acquires the lock only on the step from 0 to 1; false counts down and releases it only on
	 * the step from 1 to 0. Example: true, true, false leaves the lock held with a count of 1.
	 */
	public void enableSleep(boolean enable) {
		
		if (enable) {
			if (wakeLockCount++ == 0)
				wakeLock.acquire();
		} else {
			if (--wakeLockCount == 0)
				wakeLock.release();
		}
	}

	private boolean isPostServerConnect() {
		return (postConnect != POST_CONNECT_NONE);
	}
	
	/**
	 * Each call adds one to postConnect: 1 requests a style list update, 2 ends the sequence, and
	 * any other value does nothing.
	 */
	private void postServerConnect() {
		postConnect++;
		
		switch (postConnect) {
		case POST_CONNECT_STYLE:
			StyleManager.getSingleton().updateStyleList();
			break;

		case POST_CONNECT_FINISH:
			finishPostServerConnect(false, null);
			break;

		default:
			break;
		}
	}

	/**
	 * Resets the counter first, so later style events are handled normally. disconnect true drops
	 * the server and reports failure with message; false reports a successful connection.
	 */
	private void finishPostServerConnect(boolean disconnect, String message) {
		postConnect = POST_CONNECT_NONE;
		if (disconnect) 
			ServerManager.getSingleton().resetServer(false);
		observerController.notifyServerObserver(!disconnect, message);
	}

}
