/*
 * Chooses the reader by origin: local songs, whether from a file or a stream, go through
 * SongCryptedReader and must carry the encrypted "FSV " marker, while remote streams are read as
 * plain lines by SongReader.
 */
package com.zenmevel.bandinabox.core.song;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SongReaderFactory {
	public static SongReader createLocalReader(File file) throws IOException {
        return new SongCryptedReader(file);
	}
	
	public static SongReader createLocalReader(InputStream is, int type) throws Exception {
		return new SongCryptedReader(is, type);
	}
		
	public static SongReader createRemoteReader(InputStream is, int type) throws Exception {
		return new SongReader(is, type);
	}

}
