package com.zenmevel.bandinabox.core.file;

import com.zenmevel.bandinabox.core.song.SongFile;

import java.util.ArrayList;

/**
 * Local song tree. root is null if building it threw, and every lookup then returns null or adds
 * nothing.
 */
public class LocalFileList {
	// local paths
	String songsRoot;

	// root if any
	LocalDir root;

	// create it
	public LocalFileList(String songsRoot) {
		this.songsRoot = songsRoot;
		try {
			loadList();
		} catch (Exception e) {
			root = null;
		}
	}

	// load list
	private void loadList() {
		root = new LocalDir(songsRoot);
	}

	// get local directory
	private LocalDir getDir(ArrayList<String> dirs) {
		// Walks folder names from root. An empty list yields root. An unknown name yields null.
		LocalDir ret = root;
		for (String dir : dirs) {
			if (ret == null)
				break;
			ret = ret.getDir(dir);
		}
		return ret;
	}

	// get all directories
	public ArrayList<String> getDirs(ArrayList<String> dirs) {
		LocalDir ld = getDir(dirs);
		return ld == null ? null : ld.getDirs();
	}

	// get all song files in the directory
	public ArrayList<SongFile> getFiles(ArrayList<String> dirs) {
		LocalDir ld = getDir(dirs);
		return ld == null ? null : ld.getSongFiles();
	}

	// reload directory and all children
	public void reloadDir(ArrayList<String> dirs) {
		LocalDir ld = getDir(dirs);
		if (ld != null) {
			ld.reloadDir();
		}
	}

	// get songs in the directory and optionally all sub dirs
	public void getSongs(ArrayList<String> dirs, ArrayList<SongFile> songList,
			boolean allSubDirs) {
		// Appends to songList, and leaves it unchanged when the folder is not found.
		LocalDir ld = getDir(dirs);
		if (ld != null) {
			ld.getSongs(songList, allSubDirs);
		}
	}
}
