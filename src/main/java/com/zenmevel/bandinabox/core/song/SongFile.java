/*
 * Maps one song to three sibling files: a .txt chart, a .mp4 render and a .mp4meta file. Each is
 * held both as a local File under a root directory and as a backslash-separated remote path. Local
 * construction derives all local files from the .txt path and then builds the remote paths from
 * it. Remote construction starts from a remote folder and file name and derives both sets.
 * acceptRemote is then fed remote listing entries to record which of the remote mp4 and mp4meta
 * files exist.
 */
package com.zenmevel.bandinabox.core.song;

import java.io.File;

public class SongFile {
	private String uiName;
	private File txtLocalFile;
	private File mp4LocalFile;
	private File mp4metaLocalFile;
	private String txtLocalPath;
	private String txtLocalParent;
	private String txtLocalPathFull;
	private String mp4LocalPathFull;
	private String rootDir;
	
	private boolean isLocal;

	private boolean mp4RemoteExists;
	private boolean mp4metaRemoteExists;
	private String mp4RemotePath;
	private String mp4metaRemotePath;
	private String txtRemotePath;
	
	public static boolean isMainSongFile(File file) {
		return file.getName().endsWith(".txt");
	}

	public static boolean isRemoteMainSongFile(String file) {
		// Matches names ending in a dot, 's' or 'm', 'g', then one lowercase letter or digit, so
		// "Tune.sgu" and "Tune.mg1" match but "Tune.txt" does not.
		return file.matches("^.*\\.[sm]g[a-z0-9]$");
	}
	
	/**
	 * folder is joined without a separator, so it must be empty or end with one; the resulting
	 * file is root + folder + uiname + ".txt".
	 */
	public SongFile(String root, String folder, String uiname) {
		rootDir = root;
		if (!rootDir.endsWith(File.separator))
			rootDir += File.separator;
		
		File file = new File(rootDir + folder + uiname + ".txt");
		initFromLocal(file, false);
	}

	public SongFile(String root, String txtPath) {
		this(true, root, null, txtPath);
	}
	
	public SongFile(String root, File file) {
		rootDir = root;
		if (!rootDir.endsWith(File.separator))
			rootDir += File.separator;
		
		initFromLocal(file, false);
	}
	
	/**
	 * A cached song always sits at cacheDir/song.txt, and passing true as the cache flag skips
	 * building remote paths.
	 */
	public SongFile(String cacheDir) {
		rootDir = cacheDir;
		if (!rootDir.endsWith(File.separator))
			rootDir += File.separator;
		File file = new File(rootDir + "song.txt");
		initFromLocal(file, true);
	}
	
	public SongFile(boolean local, String root, String path, String songFile) {
		rootDir = root;
		if (!rootDir.endsWith(File.separator))
			rootDir += File.separator;
		
		if (local) {
			File file = new File(rootDir + songFile);
			initFromLocal(file, false);
		} else {
			initFromRemote(path, songFile);
		}
	}
	
	/**
	 * With isCache true, every remote path stays null.
	 */
	public void initFromLocal(File local, boolean isCache) {
		isLocal = true;
		initLocal(local);
		if (!isCache) {
			initRemote();
		}
	}
	
	private void initFromRemote(String path, String fname) {
		isLocal = false;
		mp4RemoteExists = false;
		mp4metaRemoteExists = false;
		
		
		//Process path of txt file within song library
		String pp = path;
		// Trace for path "Jazz\Swing" and fname "Tune.sgu": pp becomes "Jazz\Swing\" and the local
		// relative path "Jazz/Swing/Tune.txt". The path contains a backslash, so pp gains a
		// leading one, giving remote txt "\Jazz\Swing\Tune.sgu", mp4 "\Jazz\Swing\Tune_render.mp4"
		// and mp4meta "\Jazz\Swing\Tune.mp4meta". A one-folder path such as "Jazz" gets no leading
		// backslash.
		if (pp.length() > 0 && !pp.endsWith("\\"))
			pp += "\\";
		String local = pp.replace('\\', File.separatorChar);
		// Drops the last four characters, assuming a three-letter extension such as ".sgu"; the
		// local copy always ends in ".txt".
		local += fname.substring(0, fname.length() - 4);
		local += ".txt";
		
		//Set remote path of all 3 files
		if (path.contains("\\"))
			pp = "\\" + pp;
		txtRemotePath = pp + fname;
		String remotebase = txtRemotePath.substring(0, txtRemotePath.length() - 4);
		mp4RemotePath = remotebase + "_render.mp4";
		mp4metaRemotePath = remotebase + ".mp4meta";
		
		//Set local paths.
		File lf = new File(rootDir + local);
		initLocal(lf);
	}
	
	private void initLocal(File file) {
		initTxtLocal(file);
		initMp4Local(txtLocalPathFull);
	}
	
	/**
	 * txtLocalPath is the absolute path minus rootDir's length, so it is only relative when
	 * rootDir is that same absolute prefix. For example, root "/songs/" and "/songs/Jazz/Tune.txt"
	 * give "Jazz/Tune.txt", uiName "Tune" and parent "Jazz/".
	 */
	private void initTxtLocal(File f) {
		txtLocalFile = f;
		txtLocalPathFull = txtLocalFile.getAbsolutePath();
		
		//Set txtLocalPath
		txtLocalPath = txtLocalPathFull.substring(rootDir.length());
		
		//Set song UI name
		String s = f.getName();
		uiName = s.substring(0, s.length() - 4);
		
		//Set txtLocalParent
		txtLocalParent = txtLocalPath.substring(0, txtLocalPath.length() - s.length());
	}
	
	private void initMp4Local(String txtFull) {
		// Strips the four characters of ".txt" and puts .mp4 or .mp4meta in their place, in the
		// same folder.
		mp4LocalPathFull = txtFull.substring(0, txtFull.length() - 4) + ".mp4";
		mp4LocalFile = new File(mp4LocalPathFull);
		
		mp4metaLocalFile = new File(txtFull.substring(0, txtFull.length() - 4) + ".mp4meta");
	}
	
	private void initRemote() {
		// Local separators become backslashes, so "Jazz/Swing/Tune.txt" turns into
		// "Jazz\Swing\Tune.txt" and, having two backslashes, into "\Jazz\Swing\Tune.txt".
		String s = txtLocalPath.replace(File.separator, "\\");
		// As for remote songs, only a path of two or more folders starts with a backslash.
		if (s.indexOf('\\') != s.lastIndexOf('\\'))
			txtRemotePath = "\\" + s;
		else
			txtRemotePath = s;
		
		// A remote txt path derived from a local song keeps ".txt", and the render name is the
		// base plus "_render.mp4", for example "Jazz\Tune_render.mp4".
		String remotebase = txtRemotePath.substring(0, txtRemotePath.length() - 4);
		mp4RemotePath = remotebase + "_render.mp4";
		mp4metaRemotePath = remotebase + ".mp4meta";
				        
	}
	
	public String getUIName() {
		return uiName;
	}
	
	public boolean isTxtExists() {
		return txtLocalFile.exists();
	}
	public boolean isMp4Exists() {
		return mp4LocalFile.exists();
	}
	public boolean isMp4metaExists() {
		return mp4metaLocalFile.exists();
	}
	
	public String getTxtRemotePath() {
		return txtRemotePath;
	}
	
	public String getFileName() {
		return txtLocalFile.getName();
	}
	public String getTxtLocalPath() {
		return txtLocalPath;
	}
	public File getTxtLocalFile() {
		return txtLocalFile;
	}
	public String getTxtLocalParent() {
		return txtLocalParent;
	}
	public File getMp4LocalFile() {
		return mp4LocalFile;
	}
	public File getMp4metaLocalFile() {
		return mp4metaLocalFile;
	}
	public String getMp4LocalFullPath() {
		return mp4LocalPathFull;
	}
	
	/**
	 * Two songs count as equal when their absolute .txt paths match, ignoring case.
	 */
	public boolean equals(SongFile file) {
		if (file == null)
			return false;
		return txtLocalPathFull.equalsIgnoreCase(file.txtLocalPathFull);
	}
	
	public boolean acceptRemote(String path, String fname) {
		boolean accepted = true;
		//Compare full remote paths including the file name.
		String pp = path;
		// Builds the candidate path the way initFromRemote does, so path "Jazz\Swing" with fname
		// "Tune_render.mp4" gives "\Jazz\Swing\Tune_render.mp4", which sets mp4RemoteExists when
		// it equals mp4RemotePath.
		if (pp.contains("\\"))
			pp = "\\" + pp;
		if (pp.length() > 0 && !pp.endsWith("\\"))
			pp += "\\";
		pp = pp + fname;
		
		// ".mp4meta" does not end in ".mp4", so the two branches never overlap. Any other
		// extension, or a path that does not match, returns false and leaves both flags as they
		// were; the flags are only ever set to true here.
		if (fname.endsWith(".mp4")) {
			if (pp.equals(mp4RemotePath)) 
				mp4RemoteExists = true;
			else 
				accepted = false;
		} else if (fname.endsWith(".mp4meta")) {
			if (pp.equals(mp4metaRemotePath)) 
				mp4metaRemoteExists = true;
			else 
				accepted = false;
		} 
		else accepted = false;
		return accepted;
	}
	
	public boolean isRemoteMp4Exists() {
		return mp4RemoteExists;
	}
	public boolean isRemoteMp4metaExists() {
		return mp4metaRemoteExists;
	}
	public String getRemoteMp4() {
		return mp4RemotePath;
	}
	public String getRemoteMp4meta() {
		return mp4metaRemotePath;
	}
	public boolean isLocal() {
		return isLocal;
	}
	public File getLocalParent() {
		return txtLocalFile.getParentFile();
	}
}
