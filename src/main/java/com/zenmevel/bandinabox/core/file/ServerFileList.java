package com.zenmevel.bandinabox.core.file;

import com.zenmevel.bandinabox.core.song.SongFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Parsed server listing. root is null if parsing threw, and every lookup then returns null.
 */
public class ServerFileList {
	// root if any
	ServerDir root;

	// create it
	public ServerFileList(String fileList) {
		try {
			loadList(fileList);
		} catch (Exception e) {
			root = null;
		}
	}

	// from string list to array list
	private ArrayList<String> getList(String fileList) {
		StringReader sr = new StringReader(fileList);
		BufferedReader r = new BufferedReader(sr);
		ArrayList<String> al = new ArrayList<String>();
		try {
			while (true) {
				String s = r.readLine();
				if (s == null)
					break;
				// Each line must split into exactly two fields on "$*$", and only the first is
				// kept. A line with more separators is skipped. So is one with an empty second
				// field, because split drops trailing empty strings.
				String[] fs = s.split("\\$\\*\\$");
				if (fs.length != 2)
					continue;
				String f = fs[0];
				// A leading backslash is stripped so the first segment is a folder name, not "".
				// For example, "\A\b" becomes "A\b".
				if (f.startsWith("\\"))
					f = f.substring(1);
				al.add(f);
			}
		} catch (IOException e) {
			// should not happen with string reader
			al.clear();
		}
		return al;
	}

	// load list
	private void loadList(String fileList) {
		ArrayList<String> items = getList(fileList);
		root = new ServerDir(items);
	}

	// get server directory
	private ServerDir getDir(ArrayList<String> dirs) {
		ServerDir ret = root;
		for (String dir : dirs) {
			if (ret == null)
				break;
			ret = ret.getDir(dir);
		}
		return ret;
	}

	// get all directories
	public ArrayList<String> getDirs(ArrayList<String> dirs) {
		ServerDir sd = getDir(dirs);
		return sd == null ? null : sd.getDirs();
	}

	// get all song files in the directory
	public ArrayList<SongFile> getFiles(ArrayList<String> dirs) {
		ServerDir sd = getDir(dirs);
		return sd == null ? null : sd.getSongFiles();
	}

	// get songs in the server directory structure that do not exist locally
	public ArrayList<SongFile> getNewServerSongs(ArrayList<String> dirs, boolean allSubDirs) {
		ServerDir sd = getDir(dirs);
		// null means the folder is missing, which is distinct from an empty result.
		if (sd == null)
			return null;
		
		ArrayList<SongFile> ret = new ArrayList<SongFile>();
		sd.getNewSongs(ret, allSubDirs);
		return ret;
	}
	
	// get new local song files (that are not in this ServerFileList)
	public ArrayList<SongFile> getNewLocalSongs(LocalFileList localFileList, boolean allSubDirs) {
		return getNewLocalSongs(localFileList, new ArrayList<String>(), allSubDirs);
	}
	
	// get new local songs recursively
	private ArrayList<SongFile> getNewLocalSongs(LocalFileList localFileList, ArrayList<String> subDirs, boolean allSubDirs) {
		// return value
		ArrayList<SongFile> ret = new ArrayList<SongFile>();
		
		// get local songs in current dir
		ArrayList<SongFile> ls = localFileList.getFiles(subDirs);
		
		// get server songs in current dir
		ArrayList<SongFile> ss = getFiles(subDirs);
		
		// server dir does not exist -> add all local songs
		if (ss == null) {
			// get subdirs if asked
			localFileList.getSongs(subDirs, ret, allSubDirs);
		} else {
			// check every file to be in server dir
			for (SongFile lf : ls) {
				// find it on the server list
				boolean found = false;
				for (SongFile sf : ss) {
					// Matching relies on SongFile.equals. The scan costs local count times server
					// count per folder.
					if (lf.equals(sf)) {
						found = true;
						break;
					}
				}
				
				// add it if not found
				if (!found) {
					ret.add(lf);
				}
			}
			
			// subdirs
			if (allSubDirs) {
				ArrayList<String> dirs = localFileList.getDirs(subDirs);
				for (String dir : dirs) {
					// subDirs is used as a path stack: push, recurse, pop. The caller's list comes
					// back unchanged.
					subDirs.add(dir);
					ret.addAll(getNewLocalSongs(localFileList, subDirs, allSubDirs));
					subDirs.remove(subDirs.size()-1);
				}
				
			}
		}
		return ret;
	}
	
}
