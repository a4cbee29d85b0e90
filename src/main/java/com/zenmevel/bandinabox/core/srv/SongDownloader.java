/*
 * Downloads a remote song into a temporary song file one part at a time, then hands it to the song
 * manager to save. download sets up the state and starts the first request. Each serverFinished
 * callback runs on the UI thread: it calls continueDownloading, which moves to the next step
 * through getNextFile and opens that step's output stream, until no step is left and the temp file
 * is saved. Errors, cancellation and exceptions go through cleanup, which releases the stream and
 * temp file and returns the listener so the matching callback can be called on it. Each instance
 * runs one download at a time.
 */
package com.zenmevel.bandinabox.core.srv;

import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.ServerManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class SongDownloader implements ServerManager.ConnectionListener {

    /**
     * Steps of a download in order; getNextFile reaches the next step by adding one, so the order
     * of these numbers sets the order of requests.
     */
    private static final int FILE_NONE = 0;
    private static final int FILE_TXT = 1;
    private static final int FILE_MP4 = 2;
    private static final int FILE_META = 3;
    private static final int FILE_DONE = 4;

    /**
     * Values passed as the type to downloadText: CURRENT_SONG while the text is fetched,
     * CURRENT_AUDIO during either audio step.
     */
    public static final int CURRENT_SONG = 0;
    public static final int CURRENT_AUDIO = 1;

    private DownloadListener listener;
    private int currFile;
    private OutputStream fos;
    private SongFile songFile;
    private SongFile tempFile;
    private boolean isDownloading;
    /**
     * Index passed to every listener callback; cleanup does not reset it, so callbacks made right
     * after cleanup still report it.
     */
    private int currIndex;
    /**
     * Returned from serverHideProgress; download(SongFile) passes true.
     */
    private boolean lastFile;

    public interface DownloadListener {
        public void downloadError(int index, String error);
        public String downloadText(int index, int type);
        public void downloadCanceled(int index);
        public void downloadFinished(int index);
    }

    public SongDownloader(DownloadListener listener) {
        this.listener = listener;
        isDownloading = false;
    }

    public boolean download(SongFile file) {
        return download(file, -1, true);
    }
    
    /**
     * Returns false without changing any state when a download is already running, when the file
     * is null or already local, or when no temp file can be made. It also returns false, after
     * cleanup and without calling the listener, if starting the first request throws. A true
     * result only means the first request was started.
     */
    public synchronized boolean download(SongFile file, int index, boolean lastFile) {
        if (isDownloading) {
            return false;
        }
        if (file == null || file.isLocal()) {
            return false;
        }
        File txtFile = FileManager.getSingleton().createTempFile("song", ".txt");
        if (txtFile == null) {
            return false;
        }
        boolean ret = true;
        currIndex = index;
        songFile = file;
        tempFile = new SongFile(FileManager.getSingleton().getTempRoot(), txtFile);
        this.lastFile = lastFile;
        currFile = FILE_NONE;

        try {
            isDownloading = true;
            continueDownloading();
        } catch (Exception ex) {
            cleanup();
            ret = false;
        }

        return ret;
    }
    
    /**
     * Closes the stream of the step just finished, then opens the stream for the next step and
     * sends its request with this object as the listener. Returns false once getNextFile gives
     * FILE_DONE, which tells the caller that all parts are written.
     */
    private boolean continueDownloading() throws Exception {
        if (fos != null) {
            safeClose(fos);
        }
        currFile = getNextFile();
        String request = null;
        switch (currFile) {
            case FILE_TXT:
                fos = new FileOutputStream(tempFile.getTxtLocalFile());
                request = String.format("Mode=MakeTxtSong\n" +
                        "WantUTF8=1\n" +
                        "MaketxtSongName_BB2Go=%s\n" +
                        "WantTxt=1\n",
                        songFile.getTxtRemotePath());
                break;
            case FILE_MP4:
                fos = new FileOutputStream(tempFile.getMp4LocalFile());
                request = String.format("BB2GoAudioFile=%s", songFile.getRemoteMp4());
                break;
            case FILE_META:
                fos = new FileOutputStream(tempFile.getMp4metaLocalFile());
                request = String.format("BB2GoAudioFile=%s", songFile.getRemoteMp4meta());
                break;
            default:
                return false;
        }
        ServerManager.getSingleton().makeServerRequest(request, fos, this, null);
        return true;
    }

    /**
     * Audio steps run only when the remote song reports them, and a missing part ends the
     * sequence. With the MP4 present but no meta, the steps are TXT, MP4, DONE; with no MP4 they
     * are TXT, DONE, and the meta is never checked.
     */
    private int getNextFile() {
        int ret = currFile + 1;
        switch (ret) {
            case FILE_TXT: return ret;
            case FILE_MP4:
                if (songFile.isRemoteMp4Exists()) {
                    return ret;
                }
                break;
            case FILE_META:
                if (songFile.isRemoteMp4metaExists()) {
                    return ret;
                }
                break;
        }
        return FILE_DONE;
    }

    private void safeClose(OutputStream os) {
        try {
            os.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Returns the listener so callers can close up and notify in one expression; the temp song is
     * also deleted after a successful saveRemoteSong.
     */
    private DownloadListener cleanup() {
        if (fos != null) {
            safeClose(fos);
        }
        fos = null;
        SongManager.deleteSong(tempFile);
        songFile = null;
        tempFile = null;
        isDownloading = false;
        currFile = FILE_NONE;
        return listener;
    }

    private int getFileType(int curr) {
        return (curr == FILE_TXT) ? CURRENT_SONG : CURRENT_AUDIO;
    }

    @Override
    public synchronized void serverError(Map<String, Object> userMap, String error) {
        cleanup().downloadError(currIndex, error);
    }

    @Override
    public synchronized void serverFinished(Map<String, Object> userMap, int parserState) {
        // The next step and the final save run on the UI thread, after this method has returned.
        MainActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (!continueDownloading()) {
                        boolean result = SongManager.getSingleton().saveRemoteSong(tempFile, songFile);
                        if (result) {
                            cleanup().downloadFinished(currIndex);
                        } else {
                            cleanup().downloadError(currIndex, "Unable to save song");
                        }
                    }
                } catch (Exception ex) {
                    cleanup().downloadError(currIndex, "Unable to download audio file");
                }
            }
        });
    }

    @Override
    public synchronized void serverCancelled(Map<String, Object> userMap) {
        cleanup().downloadCanceled(currIndex);
    }

    @Override
    public synchronized boolean serverHideProgress(Map<String, Object> userMap) {
        return lastFile;
    }

    @Override
    public synchronized String serverProgressText(int parserState, int position, int totalBytes, Map<String, Object> userMap) {
        return listener.downloadText(currIndex, getFileType(currFile));
    }
}
