/*
 * Turns song settings into newline-terminated UTF-8 text lines and writes them to a stream. The
 * stream is either one the writer opens on a file or one the caller passes in. The typed overloads
 * all reduce to "param=value" lines, with booleans as 1 or 0 and several numbers joined by commas,
 * and then go through the byte write. Stream failures are not thrown from write, and close() only
 * closes a stream the writer opened itself.
 */
package com.zenmevel.bandinabox.core.song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class SongWriter
{
	public static final int TYPE_SAVE     = 0;
	public static final int TYPE_UPLOAD   = 1;
	public static final int TYPE_GENERATE = 2;
	public static final int TYPE_SAVESESSION = 3;
	
	/**
	 * Stays TYPE_SAVE for file writers; only the stream constructor sets another value.
	 */
	protected int type = TYPE_SAVE;
	/**
	 * Filled from getOutputStream() on the first byte write, so an override of that method decides
	 * where bytes go, while flush() and close() still act on os.
	 */
	private OutputStream outputStream;
	
	
	private OutputStream os;
	private boolean needClose;
	/**
	 * Each failed write replaces it, so close() throws only the latest one.
	 */
	private IOException error;
	
	/*
	 * Constructor
	 */
	protected SongWriter(File file) throws IOException
	{
    os = new FileOutputStream( file );
    
    needClose = true;
	}
	
	protected SongWriter(OutputStream os, int type) throws Exception
	{
	  this.type = type;
		this.os = os;
		
		needClose = false;
	}

	/*
	 * Public interface
	 */
	public void write(String str)
	{
		/*
		 * Delegate writing to OutputStream
		 */
		String line = str+"\n";
		try 
		{
			write( line.getBytes("UTF8") );
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void write(String param, String val)
	{
		String line = param+"="+val;
		write(line);
	}
	
	public void write(String param, int val)
	{
		write(param, String.valueOf(val));
	}
	
	public void write(String param, boolean val)
	{
		// For example write("loop", true) emits the line loop=1.
		write(param, String.valueOf(val?1:0));
	}
	
	public void write(String param, int val1, boolean val2)
	{
		write(param, val1, val2?1:0);
	}
	
	public void write(String param, int val1, int val2)
	{
		// For example write("pos", 3, 4) emits pos=3,4.
		write(param, String.format("%d,%d", val1, val2));
	}
	
	public void write(String param, int val1, int val2, int val3)
	{
		write(param, String.format("%d,%d,%d", val1, val2, val3));
	}
	
	public void write(String param, int val1, int val2, String val3)
	{
		write(param, String.format("%d,%d,%s", val1, val2, val3));
	}
	
	
	
	protected void write(byte[] buf)
	{
		if(outputStream == null)
			outputStream = getOutputStream();
		try 
		{
			outputStream.write(buf);
		} 
		catch (IOException e) 
		{
			// A write failure is kept and thrown by close().
			e.printStackTrace();
			error = e;
		}
	}
	
	OutputStream getOutputStream()
	{
		return os;
	}
	
	public void flush() throws IOException
	{
		os.flush();
	}
	
	public void close() throws IOException
	{
	  if(needClose)
	    os.close();
	  if(error != null)
	    throw error;
	}
	
	public int getType()
	{
		return type;
	}
}
