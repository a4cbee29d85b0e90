/*
 * Uploads a local song to the server as a single request whose body is the song text, rebuilt from
 * its local file. upload checks the state and starts the request through continueUploading. When
 * serverFinished arrives, continueUploading is called again; only the text step sends anything, so
 * it returns false and the listener is told the upload finished. Errors, cancellation and
 * exceptions all pass through cleanup, which clears the state and returns the listener for the
 * matching callback. Each instance runs one upload at a time.
 */
package com.zenmevel.bandinabox.core.srv;

import com.zenmevel.bandinabox.core.ServerManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.core.song.SongReader;
import com.zenmevel.bandinabox.core.song.SongReaderFactory;
import com.zenmevel.bandinabox.core.song.SongWriter;
import com.zenmevel.bandinabox.core.song.SongWriterFactory;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class SongUploader implements ServerManager.ConnectionListener {

    /**
     * Step order; getNextFile adds one to the current value, so the text step always comes first.
     */
    private static final int FILE_NONE = 0;
    private static final int FILE_TXT = 1;
    private static final int FILE_MP4 = 2;
    private static final int FILE_META = 3;
    private static final int FILE_DONE = 4;

    public static final int CURRENT_SONG = 0;
    public static final int CURRENT_AUDIO = 1;

    private UploadListener listener;
    private int currFile;
    private SongFile songFile;
    private boolean isUploading;
    /**
     * cleanup leaves this set, so the callbacks chained after it still report the right index.
     */
    private int currIndex;
    private boolean lastFile;

    public interface UploadListener {
        public void uploadError(int index, String error);
        public String uploadText(int index, int type);
        public void uploadCanceled(int index);
        public void uploadFinished(int index);
    }

    public SongUploader(UploadListener listener) {
        this.listener = listener;
        isUploading = false;
    }

    public boolean upload(SongFile file) {
        return upload(file, -1, true);
    }

    /**
     * Returns false when an upload is already running or the file is null or not local. It also
     * returns false, after cleanup and with no listener call, when building or sending the first
     * request throws.
     */
    public synchronized boolean upload(SongFile file, int index, boolean lastFile) {
        if (isUploading) {
            return false;
        }
        if (file == null || !file.isLocal()) {
            return false;
        }
        boolean ret = true;
        currIndex = index;
        songFile = file;
        this.lastFile = lastFile;
        currFile = FILE_NONE;

        try {
            isUploading = true;
            continueUploading();
        } catch (Exception ex) {
            cleanup();
            ret = false;
        }

        return ret;
    }

    /**
     * Only FILE_TXT sends a request; FILE_MP4, FILE_META and FILE_DONE fall to the default and
     * return false, which serverFinished treats as the end of the upload.
     */
    private boolean continueUploading() throws Exception {
        currFile = getNextFile();
        boolean ret = false;
        switch (currFile) {
            case FILE_TXT:
                byte[] bytes = getSongBytes(songFile);
                // bytes is null when getSongBytes failed, and it is passed on unchanged.
                ServerManager.getSingleton().makeServerRequest(bytes, null, this, null);
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * After TXT, the next step is MP4 only if a local MP4 exists, and META only follows MP4 and
     * only if a local meta exists; otherwise it is FILE_DONE.
     */
    private int getNextFile() {
        int ret = currFile + 1;
        switch (ret) {
            case FILE_TXT: return ret;
            case FILE_MP4:
                if (songFile.isMp4Exists()) {
                    return ret;
                }
                break;
            case FILE_META:
                if (songFile.isMp4metaExists()) {
                    return ret;
                }
                break;
        }
        return FILE_DONE;
    }

    /**
     * Only resets state; here there is no stream or temp file to release.
     */
    private UploadListener cleanup() {
        songFile = null;
        isUploading = false;
        currFile = FILE_NONE;
        return listener;
    }

    private int getFileType(int curr) {
        return (curr == FILE_TXT) ? CURRENT_SONG : CURRENT_AUDIO;
    }

    /**
     * Parses the song from its local text file and writes it back out in upload form; returns null
     * if any step throws.
     */
    private byte[] getSongBytes(SongFile songFile) {
        byte[] ret = null;
        try {
            // Read from its file: openSong would replace the play cache, which holds the current song.
            SongReader reader = SongReaderFactory.createLocalReader(songFile.getTxtLocalFile());
            Song song;
            try {
                song = new Song(songFile, reader);
            } finally {
                reader.close();
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            SongWriter writer = SongWriterFactory.createRemoteWriter(bos, SongWriter.TYPE_UPLOAD);
            song.saveToStream(writer);
            // Flushes before toByteArray so bytes still held by the writer are included.
            writer.flush();
            ret = bos.toByteArray();
        } catch (Exception ex) {
        }
        return ret;
    }

    @Override
    public synchronized void serverError(Map<String, Object> userMap, String error) {
        cleanup().uploadError(currIndex, error);
    }

    @Override
    public synchronized void serverFinished(Map<String, Object> userMap, int parserState) {
        try {
            if (!continueUploading()) {
                cleanup().uploadFinished(currIndex);
            }
        } catch (Exception ex) {
            cleanup().uploadError(currIndex, "Unable to upload audio file");
        }
    }

    @Override
    public synchronized void serverCancelled(Map<String, Object> userMap) {
        cleanup().uploadCanceled(currIndex);
    }

    @Override
    public synchronized boolean serverHideProgress(Map<String, Object> userMap) {
        return lastFile;
    }

    @Override
    public synchronized String serverProgressText(int parserState, int position, int totalBytes, Map<String, Object> userMap) {
        return listener.uploadText(currIndex, getFileType(currFile));
    }

}
