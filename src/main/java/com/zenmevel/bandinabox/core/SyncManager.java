/*
 * Runs one server sync at a time: fetching the song file list, or downloading or uploading one
 * song or a queue of songs. The synchronized start methods refuse to run unless syncType is
 * SYNC_NONE. When they start a sync, they store the caller's Handler and, for a queue, the list of
 * songs. The listener callbacks move through the queue one song at a time. When the sync ends,
 * finishRequest resets the shared state and posts one Message to the stored Handler: what is the
 * SYNC_ kind, arg1 is the TYPE_ result and obj is an error text or null.
 */
package com.zenmevel.bandinabox.core;

import android.os.Handler;
import android.os.Message;

import com.zenmevel.bandinabox.core.file.ServerFileList;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.core.srv.SongDownloader;
import com.zenmevel.bandinabox.core.srv.SongUploader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyncManager {
	// const
	static public final int TYPE_OK = 0;
	/**
	 * Result codes, sent to the Handler in Message.arg1.
	 */
	static public final int TYPE_ERROR = 1;
	static public final int TYPE_CANCEL = 2;

	// sync process
	static public final int SYNC_NONE = 0;
	/**
	 * Sync kinds, used both as syncType and as Message.what; SYNC_NONE means idle.
	 */
	static public final int SYNC_FILELIST = 1;
	static public final int SYNC_DOWNLOAD = 2;
	static public final int SYNC_UPLOAD = 3;

	// singleton
	private static SyncManager singleton = null;

	// file list
	private ServerFileList fileList = null;

	// downloader
	private SongDownloader songDownloader = null;

	// uploader
	private SongUploader songUploader = null;

	// song list (download/upload list)
	private ArrayList<SongFile> songList = null;

	// handler
	Handler handler = null;

	// state
	int syncType;

	// downloader
	SongDownloader.DownloadListener dwnFileListener = new SongDownloader.DownloadListener() {

		@Override
		public String downloadText(int n, int progressType) {
			String ret;
			// Returns null for any other progress type. With a queue it appends the position, e.g.
			// n=0 of 3 songs gives "Downloading song... (1 of 3)".
			switch (progressType) {
			case SongDownloader.CURRENT_SONG:
				ret = "Downloading song...";
				break;

			case SongDownloader.CURRENT_AUDIO:
				ret = "Downloading audio...";
				break;

			default:
				return null;
			}
			if (songList != null) {
				ret += String.format(" (%d of %d)", n + 1, songList.size());
			}
			return ret;
		}

		// For a single-song download songList is null, so the first finish ends the sync with
		// TYPE_OK.
		@Override
		public void downloadFinished(int n) {
			// check queue
			if (songList != null) {
				// n is the index just finished; moving to the next one, e.g. 3 songs and n=1 gives
				// n=2, and the last-item flag is true because size == n + 1.
				n++;
				if (n < songList.size()) {
					// download it
					boolean res = songDownloader.download(songList.get(n), n,
							songList.size() == n + 1);

					// error?
					if (!res) {
						// If the next download fails to start, the whole queue ends with an error
						// and the remaining songs are skipped.
						finishRequest(SYNC_DOWNLOAD, TYPE_ERROR, "Unable to download song");
					}
					// The sync stays open; the next callback from the downloader continues or ends
					// it.
					return;
				}
			}
			// done (no error)
			finishRequest(SYNC_DOWNLOAD, TYPE_OK, null);
		}

		@Override
		public void downloadError(int n, String message) {
			finishRequest(SYNC_DOWNLOAD, TYPE_ERROR, message);
		}

		@Override
		public void downloadCanceled(int n) {
			finishRequest(SYNC_DOWNLOAD, TYPE_CANCEL, null);
		}
	};

	// uploader
	SongUploader.UploadListener uplFileListener = new SongUploader.UploadListener() {

		@Override
		public String uploadText(int n, int progressType) {
			String ret;
			switch (progressType) {
			case SongUploader.CURRENT_SONG:
				ret = "Uploading song...";
				break;

			case SongUploader.CURRENT_AUDIO:
				ret = "Uploading audio...";
				break;

			default:
				return null;
			}
			if (songList != null) {
				ret += String.format(" (%d of %d)", n + 1, songList.size());
			}
			return ret;
		}

		@Override
		public void uploadFinished(int n) {
			// check queue
			if (songList != null) {
				// Same queue stepping as in the downloader listener, applied to uploads.
				n++;
				if (n < songList.size()) {
					// upload it
					boolean res = songUploader.upload(songList.get(n), n,
							songList.size() == n + 1);

					// error?
					if (!res) {
						finishRequest(SYNC_UPLOAD, TYPE_ERROR, "Unable to upload song");
					}
					return;
				}
			}
			// done (no error)
			finishRequest(SYNC_UPLOAD, TYPE_OK, null);
		}

		@Override
		public void uploadError(int n, String message) {
			finishRequest(SYNC_UPLOAD, TYPE_ERROR, message);
		}

		@Override
		public void uploadCanceled(int n) {
			finishRequest(SYNC_UPLOAD, TYPE_CANCEL, null);
		}
	};

	// server file listener
	ServerManager.ConnectionListener fileListListener = new ServerManager.ConnectionListener() {

		@Override
		public String serverProgressText(int state, int done, int size,
				Map<String, Object> userMap) {
			return "Updating File List...";
		}

		@Override
		public boolean serverHideProgress(Map<String, Object> userMap) {
			return true;
		}

		@Override
		public void serverFinished(Map<String, Object> userMap, int result) {
			// Decodes the buffer stored under "os" as UTF-8 and parses it into the list that
			// getServerFileList returns. An exception here leaves the previous list in place, and
			// TYPE_OK is still posted.
			try {
				// close buffer
				ByteArrayOutputStream os = (ByteArrayOutputStream) userMap
						.get("os");
				os.close();

				// create new file list
				String s = new String(os.toByteArray(), "UTF8");
				fileList = new ServerFileList(s);
			} catch (Exception e) {
			}
			finishRequest(SYNC_FILELIST, TYPE_OK, null);
		}

		@Override
		public void serverError(Map<String, Object> userMap,
				String errorMessage) {
			// On error or cancel the buffered text is dropped and no new file list is made.
			OutputStream os = (OutputStream) userMap.get("os");
			safeClose(os);
			finishRequest(SYNC_FILELIST, TYPE_ERROR, errorMessage);
		}

		@Override
		public void serverCancelled(Map<String, Object> userMap) {
			OutputStream os = (OutputStream) userMap.get("os");
			safeClose(os);
			finishRequest(SYNC_FILELIST, TYPE_CANCEL, null);
		}
	};

	// create it
	private SyncManager() {
		// The listener fields are initialized before this body runs, so they are ready to hand to
		// the downloader and uploader.
		songDownloader = new SongDownloader(dwnFileListener);
		songUploader = new SongUploader(uplFileListener);
		syncType = SYNC_NONE;
	}

	// static singleton
	public static SyncManager getSingleton() {
		// Created on the first call; every later call returns that same instance.
		if (singleton == null)
			singleton = new SyncManager();
		return singleton;
	}

	// get file list
	public ServerFileList getServerFileList() {
		return fileList;
	}

	// update file list
	synchronized public boolean updateFileList(Handler handler) {
		boolean ret;
		// A false result means nothing was started and no Message will be posted.
		if (syncType != SYNC_NONE || handler == null) {
			// something is already in progress
			ret = false;
		} else {
			syncType = SYNC_FILELIST;
			this.handler = handler;

			// set up handlers and start update process
			ret = true;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			HashMap<String, Object> userMap = new HashMap<String, Object>();
			// userMap passes the buffer to the callbacks, which read it back under the key "os".
			userMap.put("type", SYNC_FILELIST);
			userMap.put("os", os);
			ServerManager.getSingleton().makeServerRequest(
					"Mode=SongList\nWantUTF8=1\n", os, fileListListener,
					userMap);
		}
		return ret;
	}

	// download single song
	synchronized public boolean downloadSong(SongFile songFile, Handler handler) {
		boolean ret = false;

		if (syncType == SYNC_NONE && handler != null) {
			syncType = SYNC_DOWNLOAD;
			this.handler = handler;

			// start
			ret = songDownloader.download(songFile);

			// failure?
			if (!ret) {
				// Rolls back the state so a later request can start; no Message is sent for a sync
				// that failed to start.
				syncType = SYNC_NONE;
				this.handler = null;
			}
		}
		return ret;
	}

	// download list of songs
	synchronized public boolean downloadSongList(
			ArrayList<SongFile> songListToDownload, Handler handler) {
		boolean ret = false;
		// The list must be non-empty. The same list object is kept as the queue, so the caller
		// should not change it while the sync runs.
		if (syncType == SYNC_NONE && handler != null && songListToDownload != null
				&& songListToDownload.size() != 0) {
			syncType = SYNC_DOWNLOAD;
			this.handler = handler;
			songList = songListToDownload;

			// start
			ret = songDownloader.download(songList.get(0), 0,
					songList.size() == 1);

			// failure
			if (!ret) {
				syncType = SYNC_NONE;
				this.handler = null;
				songList = null;
			}
		}
		return ret;
	}

	// upload single song
	synchronized public boolean uploadSong(SongFile songFile, Handler handler) {
		boolean ret = false;

		if (syncType == SYNC_NONE && handler != null) {
			syncType = SYNC_UPLOAD;
			this.handler = handler;

			// start
			ret = songUploader.upload(songFile);

			// failure?
			if (!ret) {
				syncType = SYNC_NONE;
				this.handler = null;
			}
		}
		return ret;
	}

	// upload list of songs
	synchronized public boolean uploadSongList(
			ArrayList<SongFile> songListToUpload, Handler handler) {
		boolean ret = false;
		if (syncType == SYNC_NONE && handler != null && songListToUpload != null
				&& songListToUpload.size() != 0) {
			// Mirrors downloadSongList, with the uploader stepping through the queue.
			syncType = SYNC_UPLOAD;
			this.handler = handler;
			songList = songListToUpload;

			// start
			ret = songUploader.upload(songList.get(0), 0, songList.size() == 1);

			// failure
			if (!ret) {
				syncType = SYNC_NONE;
				this.handler = null;
				songList = null;
			}
		}
		return ret;
	}

	// finish process
	private void finishRequest(int what, int type, Object obj) {
		// cleanup
		Handler cleanHandler = cleanup();

		// send message
		Message m = cleanHandler.obtainMessage(what, obj);
		// what holds the SYNC_ kind and obj holds the error text or null.
		m.arg1 = type;
		// State is already reset by cleanup, so code handling this message can start a new sync
		// right away.
		cleanHandler.sendMessage(m);
	}

	// safely close an output stream
	private void safeClose(OutputStream os) {
		try {
			// An IOException on close is ignored because the buffer is discarded anyway.
			os.close();
		} catch (IOException e) {
		}
	}

	// cleanup
	private Handler cleanup() {
		// reset
		syncType = SYNC_NONE;

		// cleanup
		songList = null;

		// grab reference to handler
		Handler ret = handler;
		// Hands back the Handler that started the sync and clears it for the next request.
		handler = null;

		return ret;
	}
}
