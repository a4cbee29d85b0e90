package com.zenmevel.bandinabox;

import com.zenmevel.bandinabox.core.song.SongWriter;
import com.zenmevel.bandinabox.core.song.SongWriterFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BBLib {
	static {  
		System.loadLibrary("BBAndroid");	// load native lib
	}
	
	private native boolean BBLibConvertBBSongToTextFile(String srcSongPath, String destSongPath);	// Native method from the library

	private static native void BBLibInit();
	private static native void BBLibDone();
	
	/**
	 * Converts the song file mgu to text through the native library, copies that text line by line
	 * into txt through a SongWriter, then deletes both mgu and the temporary file. A failed
	 * conversion throws and keeps mgu; a failed read of the text throws too.
	 */
	public static void convertSongToText(String mgu, String txt, String tmpName) throws IOException {
		BBLibInit();	// init native lib
		
		BBLib bbLib = new BBLib();	// object to call native method
		
		// The native code writes its text output to tmpName, which is read back below.
		boolean converted = bbLib.BBLibConvertBBSongToTextFile(mgu, tmpName);
		
		BBLibDone();	// deinit native lib
		if (!converted)
			throw new IOException("Can't convert " + mgu);
		
		File tmp = null;
		new File(mgu).delete();
		
		File file = new File(txt);
    	SongWriter sw = SongWriterFactory.createLocalWriter(file);
    	BufferedReader br = null;
    	try { 
        	// open the file for reading
    		tmp = new File(tmpName);
			br = new BufferedReader(new FileReader(tmp));
 
			// read every line of the file into the line-variable, on line at the time
			String line = null;
			while ((line = br.readLine()) != null) {
		         sw.write(line);
			}
       } finally {
    	if (br != null)
    		br.close();
    	sw.flush();
    	sw.close();
    	tmp.delete();
       }
	}
}
