package com.zenmevel.bandinabox.core.file;

import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.song.SongFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tree built from server paths separated by backslashes. For example, "A\B\c" becomes folder A,
 * holding folder B, holding file "c".
 */
public class ServerDir {
	// files in this directory
	ArrayList<SongFile> songFiles = new ArrayList<SongFile>();
	ArrayList<String> files = new ArrayList<String>();

	// directories in this directory and directory structure
	Map<String, ServerDir> dirs = new HashMap<String, ServerDir>();
	/**
	 * Lowercase folder name mapped to the spelling first seen.
	 */
	Map<String, String> dircase = new HashMap<String, String>();

	// root
	String root;

	// constructor
	private ServerDir(String root, String item) {
		this.root = root;
		addItem(item);
	}

	// create it
	public ServerDir(ArrayList<String> items) {
		root = "";
		for (String item : items) {
			addItem(item);
		}
		finish();
	}

	// add an item to the directory structure
	private void addItem(String item) {
		// Only the first segment is split here. The rest goes to the child, which repeats the
		// split.
		if (item.contains("\\")) {
			// directory
			int index = item.indexOf("\\");
			String dir = item.substring(0, index);
			String dirl = dir.toLowerCase();
			String path = item.substring(index + 1);
			// A folder spelt with other letter case joins the folder first seen, so "A" and "a"
			// become one folder.
			if (dircase.containsKey(dirl))
				dir = dircase.get(dirl);
			if (!dirs.containsKey(dir)) {
				String rt;
				// root holds the full server path of this node, e.g. "A\B" for B under A. The top
				// node has "".
				if (root.length() == 0)
					rt = dir;
				else {
					rt = root + "\\" + dir;
				}
				dirs.put(dir, new ServerDir(rt, path));
				dircase.put(dirl, dir);
			} else {
				dirs.get(dir).addItem(path);
			}
		} else {
			// file
			files.add(item);
		}
	}
	
	// finish directory structure (e.g. recurse into subdirectories)
	private void finish() {
		// Children are finished before this node's own files.
		for (Map.Entry<String, ServerDir> dir : dirs.entrySet()) {
			dir.getValue().finish();
		}

		// add all actual songs
		for (String f : files) {
			// Names are lowercased before matching and before building SongFile objects.
			String fname = f.toLowerCase();
			if (SongFile.isRemoteMainSongFile(fname)) {
				// create new remote song file
				songFiles.add(new SongFile(false, FileManager.getSingleton().getSongsRoot(),
						root, fname));
			} else {
				// check if it belongs to any of the previous songFiles
				for (SongFile sf : songFiles) {
					if (sf.acceptRemote(root, fname))
						break;
				}
			}
		}
	}
	
	// get subdirectory
	public ServerDir getDir(String name) {
		return dirs.get(name);
	}

	// get subdirectories
	public ArrayList<String> getDirs() {
		return new ArrayList<String>(dirs.keySet());
	}

	// get the main song files in the directory only (not to any sub dirs)
	public ArrayList<SongFile> getSongFiles() {
		return new ArrayList<SongFile>(songFiles);
	}

	// get song files from this directory and optionally all sub dirs
	public void getNewSongs(ArrayList<SongFile> songList, boolean allSubDirs) {
		// add missing songs
		for (SongFile f : songFiles) {
			// Songs whose isTxtExists() is false are the ones counted as new.
			if (!f.isTxtExists())
				songList.add(f);
		}
		
		// subdirs
		if (allSubDirs) {
			for (Map.Entry<String, ServerDir> dir : dirs.entrySet()) {
				dir.getValue().getNewSongs(songList, allSubDirs);
			}
		}
	}
}
