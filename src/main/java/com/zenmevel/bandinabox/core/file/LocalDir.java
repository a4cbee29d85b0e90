package com.zenmevel.bandinabox.core.file;

import com.zenmevel.bandinabox.core.song.SongFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Node of a local song folder tree. The whole subtree is built recursively as soon as the node is
 * constructed.
 */
public class LocalDir {
	// paths
	String songsRoot;
	String path;

	// files in this directory
	ArrayList<SongFile> files = new ArrayList<SongFile>();

	// directories in this directory and directory structure
	Map<String, LocalDir> dirs = new HashMap<String, LocalDir>();

	// create it
	public LocalDir(String songsRoot) {
		this.songsRoot = songsRoot;
		path = songsRoot;
		loadDir();
	}

	// create it
	private LocalDir(String songsRoot, String path) {
		this.songsRoot = songsRoot;
		this.path = path;
		loadDir();
	}

	// load directory
	private void loadDir() {
		File f = new File(path);
		// listFiles gives null when path is not a readable directory. The node then stays empty.
		File[] fl = f.listFiles();
		if (fl == null)
			return;
		for (File fc : fl) {
			if (fc.isDirectory()) {
				// Children are keyed by bare name but built from absolute paths.
				dirs.put(fc.getName(),
						new LocalDir(songsRoot, fc.getAbsolutePath()));
			} else if (SongFile.isMainSongFile(fc)) {
				// Only main song files are kept. Each SongFile receives songsRoot to resolve its
				// place.
				files.add(new SongFile(songsRoot, fc));
			}
		}
	}

	// reload directory and all children
	public void reloadDir() {
		// Cleared first so files and folders removed on disk do not remain.
		files.clear();
		dirs.clear();
		loadDir();
	}

	// get subdirectory
	public LocalDir getDir(String name) {
		return dirs.get(name);
	}

	// get subdirectories
	public ArrayList<String> getDirs() {
		return new ArrayList<String>(dirs.keySet());
	}

	// get the main song files in the directory only (not to any sub dirs)
	public ArrayList<SongFile> getSongFiles() {
		return new ArrayList<SongFile>(files);
	}

	// get song files from this directory and optionally all sub dirs
	public void getSongs(ArrayList<SongFile> songList, boolean allSubDirs) {
		// add local files
		songList.addAll(files);
		if (allSubDirs) {
			for (Map.Entry<String, LocalDir> dir : dirs.entrySet()) {
				dir.getValue().getSongs(songList, allSubDirs);
			}
		}
	}
}
