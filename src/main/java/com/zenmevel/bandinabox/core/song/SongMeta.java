/*
 * Holds a song's playback settings (time signature, tempo, chorus range and repeat count, and the
 * tag jump and range) and moves them to and from a text file of Key=Value lines. Loading
 * lowercases keys and reads each known key through get, which also removes it. Lines left over
 * keep their original key spelling, and save writes them back ahead of the known keys. When
 * SoundManager has a current song, its values replace file and default values for everything
 * except TimeSig and TagExists.
 */
package com.zenmevel.bandinabox.core.song;

import com.zenmevel.bandinabox.core.SoundManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

//Reads and writes song settings stored as key=value lines.
public class SongMeta {
	private int timeSig;
	private int tempo;
	private int chorusBegin;
	private int chorusEnd;
	private int chorusNum;
	private boolean tagEnabled;
	private int tagJump;
	private int tagBegin;
	private int tagEnd;
	
	/**
	 * Lines whose keys were not consumed on load; save writes them first, unchanged.
	 */
	ArrayList<String> unusedLines = new ArrayList<String>();
	
	public SongMeta() {
		loadDefaults();
	}
	
	/**
	 * Copies from the song without calling loadDefaults, so timeSig stays 0 until setTimeSig is
	 * called and there are no leftover lines.
	 */
	public SongMeta(Song song) {
		tempo = song.getTempo();
		chorusBegin = song.getChorusBegin();
		chorusEnd = song.getChorusEnd();
		chorusNum = song.getChorusNum();
		tagEnabled = song.isTagEnabled();
		tagJump = song.getTagJump();
		tagBegin = song.getTagBegin();
		tagEnd = song.getTagEnd();
	}
	
	public SongMeta(File file) {
		this();       //load defaults first.
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader fr = new InputStreamReader(fis);
			BufferedReader reader = new BufferedReader(fr);
			HashMap<String, String> map = new HashMap<String, String>();
			HashMap<String, String> keymap = new HashMap<String, String>();
			try {
				readLines(reader, map, keymap);
			} finally {
				reader.close();
			}
			
			// With a current song, only TimeSig and TagExists are read through get; the other
			// values come from the song, so their keys stay in map.
			Song ss = SoundManager.getSingleton().getPlayCurSong();
			if (ss != null) {
				timeSig = getInt(map, "timesig", 4);
				tempo = ss.getTempo();
				chorusBegin = ss.getChorusBegin();
				chorusEnd = ss.getChorusEnd();
				chorusNum = ss.getChorusNum();
				tagEnabled = getBoolean(map, "tagexists", false);
				tagJump = ss.getTagJump();
				tagBegin = ss.getTagBegin();
				tagEnd = ss.getTagEnd();
			} else {
				// A missing or non-numeric value falls back to the default given here, so
				// "Tempo=fast" gives 140.
				timeSig = getInt(map, "timesig", 4);
				tempo = getInt(map, "tempo", 140);
				chorusBegin = getInt(map, "chorusbegin", 1);
				chorusEnd = getInt(map, "chorusend", 16);
				chorusNum = getInt(map, "chorusnum", 3);
				tagEnabled = getBoolean(map, "tagexists", false);
				tagJump = getInt(map, "tagjump", 32);
				tagBegin = getInt(map, "tagbegin", 37);
				tagEnd = getInt(map, "tagend", 40);
			}
			
			unusedLines = getUnusedLines(map, keymap);
		} catch (Exception e) {
			loadDefaults();
		}
	}
	
	private void loadDefaults() {
		Song ss = SoundManager.getSingleton().getPlayCurSong();
		if (ss != null) {
			timeSig = 4;
			tempo = ss.getTempo();
			chorusBegin = ss.getChorusBegin();
			chorusEnd = ss.getChorusEnd();
			chorusNum = ss.getChorusNum();
			tagEnabled = false;
			tagJump = ss.getTagJump();
			tagBegin = ss.getTagBegin();
			tagEnd = ss.getTagEnd();
		} else {
			unusedLines.clear();
			timeSig = 4;
			tempo = 140;
			chorusBegin = 1;
			chorusEnd = 16;
			chorusNum = 3;
			tagEnabled = false;
			tagJump = 32;
			tagBegin = 37;
			tagEnd = 40;
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so an absent
	 * key and a malformed value both return def.
	 */
	private int getInt(HashMap<String, String> map, String key, int def) {
		String val = get(map, key);
		int ret = def;
		try {
			ret = Integer.parseInt(val);
		} catch (NumberFormatException e) {
		}
		return ret;
	}
	/**
	 * Any nonzero integer counts as true: "TagExists=2" gives true, "0" gives false, and "yes"
	 * gives the default.
	 */
	private boolean getBoolean(HashMap<String, String> map, String key, boolean def) {
		String val = get(map, key);
		boolean ret = def;
		try {
			ret = Integer.parseInt(val) != 0;
		} catch (NumberFormatException e) {
		}
		return ret;
	}
	/**
	 * Removing the key is what marks it as used, so whatever is still in map after loading becomes
	 * unusedLines.
	 */
	private String get(HashMap<String, String> map, String key) {
		String val = map.get(key);
		map.remove(key);
		return val;
	}
	private void readLines(BufferedReader reader, HashMap<String, String> map, HashMap<String, String> keymap) throws IOException {
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;
			// Splits at the first '=' only, so "Name=a=b" keeps "a=b" as the value, and lines
			// without '=' are dropped. Keys that differ only in case collapse into one entry, and
			// the last such line wins along with its spelling.
			String[] parts = line.split("=", 2);
			if (parts.length == 2) {
				String ukey = parts[0];
				String key = ukey.toLowerCase();
				String val = parts[1];
				map.put(key, val);
				keymap.put(key, ukey);
			}
		}
	}
	
	/**
	 * Rebuilds each leftover line from its original key spelling; HashMap iteration order is
	 * unspecified, so these lines can come out in a different order than in the file.
	 */
	private ArrayList<String> getUnusedLines(HashMap<String, String> map, HashMap<String, String> keymap) {
		ArrayList<String> lines = new ArrayList<String>();
		Set<String> keys = map.keySet();
		for (String key : keys) {
			String ukey = keymap.get(key);
			String val = map.get(key);
			String line = ukey + "=" + val;
			lines.add(line);
		}
		return lines;
	}
	
	/**
	 * PrintWriter(File) creates or truncates the file. Known keys follow the leftover lines with
	 * fixed capitalization, and TagExists is written as 1 or 0.
	 */
	public void save(File file) throws IOException {
		ArrayList<String> lines = new ArrayList<String>(unusedLines);
		lines.add("TimeSig=" + timeSig);
		lines.add("Tempo=" + tempo);
		lines.add("ChorusBegin=" + chorusBegin);
		lines.add("ChorusEnd=" + chorusEnd);
		lines.add("ChorusNum=" + chorusNum);
		lines.add("TagExists=" + (tagEnabled ? "1" : "0"));
		lines.add("TagJump=" + tagJump);
		lines.add("TagBegin=" + tagBegin);
		lines.add("TagEnd=" + tagEnd);
		
		PrintWriter writer = new PrintWriter(file);
		for (String line : lines)
			writer.println(line);
		writer.close();
	}

	public int getTimeSig() {
		return timeSig;
	}
	public void setTimeSig(int timeSig) {
		this.timeSig = timeSig;
	}
	public void setTempo(int tempo) { this.tempo = tempo; }
	public int getTempo() { return this.tempo; }
	public void setChorusBegin(int chorusBegin) { this.chorusBegin = chorusBegin; }
	public int getChorusBegin() { return this.chorusBegin; }
	public void setChorusEnd(int chorusEnd) { this.chorusEnd = chorusEnd; }
	public int getChorusEnd() { return this.chorusEnd; }
	public void setChorusNum(int chorusNum) { this.chorusNum = chorusNum; }
	public int getChorusNum() { return this.chorusNum; }
	public void setTagEnabled(boolean tagEnabled) { this.tagEnabled = tagEnabled; }
	public boolean isTagEnabled() { return this.tagEnabled; }
	public void setTagJump(int tagJump) { this.tagJump = tagJump; }
	public int getTagJump() { return this.tagJump; }
	public void setTagBegin(int tagBegin) { this.tagBegin = tagBegin; }
	public int getTagBegin() { return this.tagBegin; }
	public void setTagEnd(int tagEnd) { this.tagEnd = tagEnd; }
	public int getTagEnd() { return this.tagEnd; }
}
