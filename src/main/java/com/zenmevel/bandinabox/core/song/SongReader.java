/*
 * Reads a song as Key=Value lines from a byte stream, one pair per readLine call. The first
 * readLine call takes the stream from getInputStream and wraps it once in a buffered reader using
 * the platform default charset. Subclasses such as SongCryptedReader override getInputStream to
 * put decoding in that path. type records why the song is being read.
 */
package com.zenmevel.bandinabox.core.song;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SongReader {
	/**
	 * Mutable holder, so readLine can hand back both key and value through its parameters.
	 */
	public static class StringWrapper {
		String s = null;
		public String get() { return s; }
		public void set(String s) { this.s = s; }
	}
	
	public static final int TYPE_OPEN = 0;
	public static final int TYPE_LOADSESSION = 1;
	public static final int TYPE_DOWNLOAD = 2;
	
	protected int type = TYPE_OPEN;
	
	private InputStream inputStream;
	/**
	 * close only closes a stream this class opened itself from a File; a stream passed in stays
	 * the caller's to close.
	 */
	private boolean needClose;

	private BufferedReader lineReader;
	
	protected SongReader(File file) throws IOException {
		inputStream = new FileInputStream(file);
		needClose = true;
	}
	
	protected SongReader(InputStream is, int type) {
		inputStream = is;
		this.type = type;
		needClose = false;
	}
	public int getType() {
		return type;
	}
	
	/**
	 * Returns false both at end of input and for a line without '=', and in either case key and
	 * value keep their previous contents. "A=b=c" yields key "A" and value "b=c".
	 */
	public boolean readLine(StringWrapper key, StringWrapper value) throws IOException {
		boolean found = false;
		
		if (lineReader == null) {
			InputStreamReader isr = new InputStreamReader(getInputStream());
			lineReader = new BufferedReader(isr);
		}
        
       	String line = lineReader.readLine();
        if (line != null) {
            String[] result = line.split("=", 2);
			if (result.length == 2) {
				key.set(result[0]);
				value.set(result[1]);
				found = true;
			}
        }
		return found;
	}
	
	protected InputStream getInputStream() throws IOException {
		return inputStream;
	}
	
	public void close() throws IOException {
		if (needClose)
			inputStream.close();
	}
}
