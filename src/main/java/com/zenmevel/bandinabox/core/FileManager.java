package com.zenmevel.bandinabox.core;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The FileManager is providing access to the different
 * local file locations.
 * 
 * Files are stored on the external storage (SD card).
 * The file can be written to the different types
 * of folders depending on their use.
 */
public class FileManager {

	private static FileManager singleton = null;

	/* ***  Files and Directories  *** */
	private File 					songsDir;		// Songs folder
	private File 					rootDir;		// Root application folder
	private File					cacheDir;		// Cache folder
	private File					tempDir;		// Temporary folder
	
	private boolean 				justInitialized,
									rootDirAvailable,
									rootDirWritable;

	FileManager() {
	}

	public static FileManager getSingleton() {
		if (singleton == null) {
			singleton = new FileManager();
		}
		return singleton;
	}
	
	/**
	 * Recomputes the storage state and folders. justInitialized ends up true only if this run
	 * created the Songs folder.
	 */
	protected void initialize() {
		justInitialized = false;
		initRootDir();
	}
	
	/**
	 * Availability and writability follow the external storage state. Folders are always set,
	 * and created only when the media is writable.
	 */
	void initRootDir() {
		String					state;
		
		// Get state of external storage (SD card)
		state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
        	rootDirAvailable = true;
        	rootDirWritable = true;
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
        	rootDirAvailable = true;
        	rootDirWritable = false;
		} else {
		    // We can't even rely on reading
        	rootDirAvailable = false;
        	rootDirWritable = false;
		}

		// Get root storage directory
        File				f;
        String				rootPath;

        // Gets SD card root folder
        f = android.os.Environment.getExternalStorageDirectory();

        // Forms complete path
        rootPath = f.getAbsolutePath();
        if (!rootPath.endsWith(File.separator))
        	rootPath += File.separator;
        rootPath += "BandInABox"; // BandInaBox root folder
        rootDir = new File(rootPath);
        songsDir = new File(rootDir, "Songs");
        cacheDir = new File(rootDir, "Cache");
        tempDir = new File(rootDir, "Temp");

        // If we have a good root storage directory
        if (rootDir != null && rootDirWritable) {
        	if (!rootDir.exists()) {	// BandInaBox folder not found
        		// If the root folder cannot be created, it is marked unavailable and no subfolders
        		// are created.
        		rootDirAvailable = rootDir.mkdir();	// Create root
        	}
        	
        	if (rootDirAvailable) {
        		// Create directories on first run
        		// Songs folder
        		// mkdir returns false when the folder already exists, so true here marks a first
        		// run.
        		justInitialized = songsDir.mkdir();

        		// Cache folder
				cacheDir.mkdir();

				// Temporary folder
				/* keep it clean, since probably if there is something in it
				 * it is due to a crash */
				deleteDirectory(tempDir);
				tempDir.mkdir();
        	}
        }
	}
	
	public boolean isRootDirAvailable() {
		return rootDirAvailable;
	}
	
	public boolean isRootDirWritable() {
		return rootDirWritable;
	}
	
	public String getRoot() {
		return !isRootDirAvailable() ? null : rootDir.getAbsolutePath();
	}
	
	public String getSongsRoot() {
		return !isRootDirAvailable() ? null : songsDir.getAbsolutePath();
	}
	
	public String getTempRoot() {
		return !isRootDirAvailable() ? null : tempDir.getAbsolutePath();
	}
	
	public void deleteSongsRootDir() {
		deleteDirectory(songsDir);
	}
	
	/**
	 * Names containing a dot are rejected. mkdirs also creates missing parents, and it returns
	 * false if the folder already exists.
	 */
	public boolean createSongDir(String songName) {
		boolean ret;
		
		if (songName.contains(".")) // names with a dot are rejected
			ret = false;
		else {
			File f = getFileInSongsDir(songName);
			ret = f.mkdirs();
		}
		return ret;
	}
	
	public File getCacheDir() {
		return cacheDir;
	}
	
	/**
	 * The path is joined as a plain string, so filePath may include subfolders.
	 */
	public File getFileInSongsDir(String filePath) {
		String p;
		
		p = songsDir.getAbsolutePath();
		if (!p.endsWith(File.separator))
			p += File.separator;
		
		return new File(p + filePath);
	}
	
	public File getFileInRootDir(String filePath) {
		String p;
		
		p = rootDir.getAbsolutePath();
		if (!p.endsWith(File.separator))
			p += File.separator;
		
		return new File(p + filePath);
	}
	
	/**
	 * Creates a uniquely named file in the Temp folder, or returns null if creation fails.
	 */
	public File createTempFile(String prefix, String suffix) {
		File f = null;
		String p;
		
		p = tempDir.getAbsolutePath();
		if (!p.endsWith(File.separator))
			p += File.separator;

		try {
			f = File.createTempFile(prefix, suffix, tempDir);
		} catch (IOException e) {
		}
		
		return f;
	}

	public boolean renameFileInSongDir(String oldName, String newName) {
		File 		f, f2;

		f = getFileInSongsDir(oldName);
		f2 = getFileInSongsDir(newName);
		return f.renameTo(f2);
	}

	
	public boolean deleteDirInSongsDir(String filePath) {
		File f = getFileInSongsDir(filePath);
		return deleteDirectory(f);
	}

	public boolean isJustInitialized() {
		return justInitialized;
	}
	
	/**
	 * Copies in 1 KB chunks and returns false on any I/O error.
	 */
	public static boolean fileCopy(File srcFile, File destFile) {
		boolean ret = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

			ret = true;
		} catch (java.io.IOException e) {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e2) {
			}
		}
		return ret;
	}
	
	/**
	 * The source is deleted only after the copy succeeds.
	 */
	public static boolean fileMove(File srcFile, File destFile) {
		return fileCopy(srcFile, destFile) && srcFile.delete();
	}
	
	/**
	 * Recursively deletes f and its contents. It stops with false as soon as a subdirectory cannot
	 * be removed, and it returns false if f does not exist.
	 */
	public static boolean deleteDirectory(File f) {
		boolean retval = false;
		if (f.exists()) {
			File[] content = f.listFiles();
			for (File file : content) {
				if (file.isDirectory()) {
					retval = deleteDirectory(file);
					if (!retval)
						return false;
				}
				file.delete();
			}
			retval = f.delete();
		}
		return retval;
	}
}
