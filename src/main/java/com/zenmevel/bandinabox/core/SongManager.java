package com.zenmevel.bandinabox.core;

import com.zenmevel.bandinabox.core.observer.BBObserverController;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongDirInitializer;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.core.song.SongMeta;
import com.zenmevel.bandinabox.core.song.SongReader;
import com.zenmevel.bandinabox.core.song.SongReaderFactory;
import com.zenmevel.bandinabox.core.song.SongWriter;
import com.zenmevel.bandinabox.core.song.SongWriterFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Song Manager manages load/save/generating of songs
 */

public class SongManager implements ServerManager.ConnectionListener {

    /**
     * Created on the first getSingleton() call and shared for the rest of the process.
     */
    static SongManager singleton = null;

    SongFile cacheFile;
    BBObserverController observer;
    
    // If session is being reset - save path to "willReset"
    // And never save it
    private boolean willReset = false; 

    /**
     * Return singleton for local use.
     * @return song manager singleton
     */
    public static SongManager getSingleton()
    {
        if (singleton == null)
            singleton = new SongManager();
        return singleton;
    }
    
    /**
     * Create temporary song file object
     * @return new song file object
     */
    public static SongFile getTempSongFile() {
    	
    	File song = FileManager.getSingleton().createTempFile("song", ".txt");
    	
    	// Returns null when the temp file could not be created; otherwise the SongFile is rooted
    	// at the temp directory.
    	return song==null?null:new SongFile(FileManager.getSingleton().getTempRoot(), song);
    }
    
    // Called from BBController to initialize module
    protected void initialize(BBObserverController controller) {
    	observer = controller;
    	
    	// cacheFile is set even when the root dir is unavailable, as most methods below use it
    	// without a null check.
		// Prepare cache (temporary) file
		cacheFile = new SongFile(FileManager.getSingleton().getCacheDir().getAbsolutePath());
    	if (FileManager.getSingleton().isRootDirAvailable()) {
			// The songs dir is seeded only on the run where FileManager has just created its root.
			if (FileManager.getSingleton().isJustInitialized())
				SongDirInitializer.initializeSongsDir(); // Initialize songs dir
		}
    }

    /**
     * Remove song files from the disk
     **/
    public static boolean deleteSong(SongFile file) {      
    	  	
    	// Delete txt file
    	boolean ret = file.getTxtLocalFile().delete();
    	
    	// Delete mp4 and meta if they exist
        // &= does not short-circuit, so every file is still attempted after a failure; the
        // result is true only if all deletes succeeded.
        if (file.isMp4Exists())
        	ret &= file.getMp4LocalFile().delete();
        if (file.isMp4metaExists())
        	ret &= file.getMp4metaLocalFile().delete();
        
        return ret;
    }
    
    /**
     * Rename (move) song
     * @return true if succeed
     */
    public static boolean renameSong(SongFile from, SongFile to) {
    	// A rename never overwrites an existing destination song.
    	return moveSong(from, to, false); 
    }

    /**
     * Move song
     * @return true if succeed
     */
    public static boolean moveSong(SongFile from, SongFile to, boolean force) {
    	
    	// If file exists but not (force false)
    	if (!force && (to.getTxtLocalFile().exists() || 
    				to.isMp4Exists() || 
    				to.isMp4metaExists()))
    		return false;
    	
    	// A forced move first deletes the destination, so none of its audio stays with the new text
    	if (force)
    		deleteSong(to);
    	// Copy the song
    	// Delete the "from" song
    	return copySong(from, to) && deleteSong(from); 
    }

    /**
     * Copy song
     * @return true if succeed
     */
    public static boolean copySong(SongFile from, SongFile to) {
    	
    	// The mkdirs result is ignored because it is also false when the directory already exists.
    	to.getLocalParent().mkdirs();
    	
    	// Copy txt file
    	boolean ret = FileManager.fileCopy(from.getTxtLocalFile(), to.getTxtLocalFile());
    	
    	// Copy mp4 files if needed
    	if (from.isMp4Exists()) {
    		// Each present file is copied even if an earlier copy failed; ret is true only if all
    		// copies succeeded.
    		ret &= FileManager.fileCopy(from.getMp4LocalFile(), to.getMp4LocalFile());
    	}
    	
    	if (from.isMp4metaExists()) {
    		ret &= FileManager.fileCopy(from.getMp4metaLocalFile(), to.getMp4metaLocalFile());    		
    	}
    	   	
    	return ret;
    }

    /**
     * Save song to it's original file/
     * @param song to be saved
     * @return true if succeed
     */
    public boolean saveSong(Song song) {
    	
    	SongFile file = song.getSongFile();
    	// The assert only runs with assertions enabled; otherwise a null file goes on to
    	// saveSong(song, file).
    	assert (file!=null):"saveSong(Song): songFile is null";
     	
    	return saveSong(song, file);
    }

    /**
     * Save song to the specified file
     * @return true if succeed
     */
    public boolean saveSong(Song song, SongFile file) {
    	SongWriter os;
    	boolean ret = false;
        
    	// Delete destination and update meta if we are saving to new file
    	if (song.getSongFile()==null || !song.getSongFile().equals(file)) {
    		// Any existing song at a new destination is deleted first, so no old mp4 or meta is
    		// paired with the new text. The song is switched to the new file even if the write
    		// below fails.
    		deleteSong(file);
    		song.setSongFile(file);
    	}
    	
    	// The write goes to the cache file first, so the destination is only touched after the
    	// whole stream was written.
    	try {
    	// we do save to cache first to avoid saving corrupted files
	    	os = SongWriterFactory.createLocalWriter(
		                cacheFile.getTxtLocalFile());
	
	    	try {
	        song.saveToStream(os);
	        
            os.flush();
	    	} finally {
            os.close();
	    	}
	            
            // Now we may save the file
    		// copySong also carries the cache's generated mp4 and meta to the destination. ret
    		// reflects the cache write and the copy.
            ret = copySong(cacheFile, file);
        } catch (IOException e) {
        }
    	
    	return ret;
    }

    /**
     * Download remote file to local by it's file object
     * The destination song will be deleted first and then the source copied,
     * rewriting the song text for local mode
     * @param remoteFile remote song file
     * @param localFile local song file to write song to
     * @return true if succeded
     */
    public boolean saveRemoteSong(SongFile remoteFile, SongFile localFile) {
    	
    	// Any failure, including a failed copy, falls through to deleteSong(localFile), so no
    	// partial song is left behind.
    	try {
        	// Delete destination file
    		deleteSong(localFile);
    		
    		// Copy all related files to the dest dir
        	if (!copySong(remoteFile, localFile))
        		throw new Exception();
    		
        	// Load from the remote source
        	FileInputStream fis = new FileInputStream(remoteFile.getTxtLocalFile());
        	Song song;
        	try {
            // The text file copied above is read back here and then overwritten by the local
            // writer below; the mp4 and meta stay as copied.
            SongReader reader = SongReaderFactory.createRemoteReader(fis, SongReader.TYPE_DOWNLOAD);
            song = new Song(localFile, reader);
	            
            reader.close();
        	} finally {
            fis.close();
        	}
            
            // Save to local dest
            SongWriter writer = SongWriterFactory.createLocalWriter(localFile.getTxtLocalFile());
            song.saveToStream(writer);
            writer.close();
            
            return true;
            
    	} catch (Exception e) {
    	}
    	deleteSong(localFile);
    	return false;
    }
    
    /**
     * Save current session. The session will be loaded
     * next time the program restarts.
     */
    public void saveSession(Song song) {
    	
    	// Path will not be saved in case
    	// session is being reset
    	if (!willReset) {
        	// willReset skips exactly one save after reset() and then clears itself in the else
        	// branch.
        	try {
            	// The session content lives in the cache file, the same file saveSong uses for
            	// staging.
            	FileOutputStream fos = new FileOutputStream(cacheFile.getTxtLocalFile());
            	try {
            	SongWriter os = SongWriterFactory.createLocalWriter(fos, SongWriter.TYPE_SAVESESSION);
                song.saveToStream(os);
                
                os.flush();
                os.close();
            	} finally {
                fos.close();
            	}
                
                // Save song path to user settings
                // If the song is not being newly created without saving
                SongFile file = song.getSongFile();
                // A null file means an unsaved new song, so the stored path is cleared and
                // loadSession restores the content without a file.
                if (file==null) {
                	// Reset session settings
                	SettingsManager.getSingleton().setStringForKey("Session_SongFile", null);
                } else { 
                	SettingsManager.getSingleton().setStringForKey("Session_SongFile", file.getTxtLocalPath());
                }
            } catch (Exception e) {
            }
    	} else {
    		willReset = false;
    	}
    }
    
    /**
     * Load current session.
     * If some problems will occur later - use new song
     * @return loaded or newly created song for current session
     */
    public Song loadSession() {
    	
    	Song song;
    	
    	try {
    		// Settings keep only the path; the song content comes from the cache file. Any failure
    		// discards the cache and starts a new song.
    		SongFile file = null;
    		// Restore song file path from settings
    		String fpath = SettingsManager.getSingleton().getStringForKey("Session_SongFile", null);
    		if (fpath!=null) {
    			file = new SongFile(FileManager.getSingleton().getSongsRoot(), fpath);
    		}
    		
    		// Load cached song
        	FileInputStream fis = new FileInputStream(cacheFile.getTxtLocalFile());
        	try {
        	SongReader reader = SongReaderFactory.createLocalReader(fis, SongReader.TYPE_LOADSESSION);
        	
            song = new Song(file, reader);
            
            reader.close();
        	} finally {
            fis.close();
        	}

        } catch (Exception e) {
        	deleteSong(cacheFile);
        	song = newSong();
        }
    	
    	return song; 
    }
    
    /**
     * Create new empty song
     * @return clean newly created song
     */
    public Song newSong() {
    	// Deleting the cache also removes generated mp4 and meta, so no old audio is attached to
    	// the new song.
    	deleteSong(cacheFile);
    	return new Song();
    }

    /**
     * Read song from file
     * @param file song file to load from
     * @return loaded song. null if failed
     */
    public Song openSong(SongFile file) {
    	// The song's files are copied into the cache so its generated audio plays from there,
    	// while the text is read from the original file. On failure the cache is cleared and null
    	// is returned.
    	deleteSong(cacheFile);
    	
    	Song song;
    	
    	try {
    		
    		if (!copySong(file, cacheFile))
    			throw new Exception();

        	// Load from local destination
        	SongReader reader = SongReaderFactory.createLocalReader(file.getTxtLocalFile());
        	try {
            song = new Song(file, reader);
        	} finally {
            reader.close();
        	}
            
    	} catch (Exception e) {
        	deleteSong(cacheFile);
        	song = null;
    	}
    	return song;    	
    }

    /**
     * Reset song session and cache data
     * Currently it will only delete songs dir,
     * so it may re-init next time
     */
    public void reset() {
    	// This flag will not allow session
    	// path to be saved on the next saveSession()
    	willReset = true;
    	// The flag is set first so the session save that follows does not write the old path back.
    	deleteSong(cacheFile);
    	SettingsManager.getSingleton().setStringForKey("Session_SongFile", null);
    	FileManager.getSingleton().deleteSongsRootDir();
    }
    
    /**
     * Get cache file
     */
    public SongFile getCacheFile() {
    	return cacheFile;
    }
 
    /**
     * Generate new mp4 for the song
     * @param song
     */
    public boolean generateSong(Song song) {
    	boolean ret = false;
    	
    	try {
    		// Generate request stream
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The request body is built in memory while the reply is streamed into a temp mp4. ret
            // true only means the request was started; the result arrives in serverFinished,
            // serverError or serverCancelled.
            SongWriter writer = SongWriterFactory.createRemoteWriter(buf, SongWriter.TYPE_GENERATE);
            song.saveToStream(writer);
            
            writer.flush();
            writer.close();
            buf.close();
            
            File f = FileManager.getSingleton().createTempFile("gen", ".mp4");
            FileOutputStream fos = new FileOutputStream(f);
            SongMeta meta = new SongMeta(song);
            
            // user map
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The callbacks read these entries back by these exact keys.
            map.put("file", f);
            map.put("stream", fos);
			map.put("song", song);
            map.put("meta", meta);
			
			// Start the request
            ServerManager.getSingleton().makeServerRequest(buf.toByteArray(), fos,this, map);
            
            ret = true;
    	} catch (Exception e) {}
    	
    	return ret;
    }

    public static SongMeta getSongMetaForFile(SongFile file) {
		return new SongMeta(file.getMp4metaLocalFile());
	}

	// ConnectionListener
	@Override
	public void serverError(Map<String, Object> userMap, String error) {
		try {
				((FileOutputStream) userMap.get("stream")).close();
	            ((File) userMap.get("file")).delete();
		} catch (IOException e) { }
    	
    	// The temp file is removed before the error text is forwarded to the observer.
    	observer.sendSongGenerated(error);
	}

    @Override
	public void serverFinished(Map<String, Object> userMap, int timeSig) {
		try {
			FileOutputStream fos = (FileOutputStream) userMap.get("stream");
			File f = (File) userMap.get("file");
			Song song = (Song) userMap.get("song");
			
            // The stream is closed before the copy so every received byte is on disk.
            fos.close();
            // Audio goes into the cache song, not the song's own file; saveSong later carries it
            // over.
            boolean copied = FileManager.fileCopy(f, cacheFile.getMp4LocalFile());
            f.delete();
            if (!copied)
            	throw new IOException("Save song error");
            
            SongMeta meta = (SongMeta) userMap.get("meta");
            // The server's int argument is stored as the time signature in the song meta.
            meta.setTimeSig(timeSig);
            meta.save(cacheFile.getMp4metaLocalFile());

			song.onSongHasBeenGenerated();

        	// A null message reports success.
        	observer.sendSongGenerated(null);

        } catch (IOException e) {        	
    		observer.sendSongGenerated(e.getLocalizedMessage());
        }
		
	}

	@Override
	public void serverCancelled(Map<String, Object> userMap) {
        
        // Only the temp file is cleaned up; the observer is not notified on cancel.
        try {
				((FileOutputStream) userMap.get("stream")).close();
				((File) userMap.get("file")).delete();
		        
        } catch (IOException e) {        	
        }
	}

	@Override
	public boolean serverHideProgress(Map<String, Object> userMap) {
		return true;
	}
	
	@Override
	public String serverProgressText(int type, int step, int total,
			Map<String, Object> userMap) {

        // Type 1 shows step as the number of files ahead, type 4 shows step of total, and an
        // unknown type yields null.
        String s = null;
		
        // type: 0 connecting, 1 queued, 2 generating, 3/4 downloading
        switch (type) {
        
        case ServerManager.STATE_CONNECTING: 
             s = "Connecting..."; 
             break;
		 
		case ServerManager.STATE_WAITING:
            s = String.format("Waiting: There are %d files ahead of you", step);
            break;
				
		case ServerManager.STATE_PROCESSING:
			s = "Generating File...";
			break;
            
		case ServerManager.STATE_WILLDOWNLOAD:
			s = "Downloading File...";
			break;

		case ServerManager.STATE_DOWNLOADING:
			s = String.format("Downloading File...\n (%d of %d)", step, total);
			break;	
	    }
	    return s;
	}

}
