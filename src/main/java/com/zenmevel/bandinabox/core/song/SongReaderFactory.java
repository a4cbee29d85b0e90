package com.zenmevel.bandinabox.core.song;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SongReaderFactory {
	public static SongReader createLocalReader(File file) throws IOException {
        return new SongCryptedReader(file);
	}
	
	public static SongReader createLocalReader(InputStream os, int type) throws Exception {
		return new SongCryptedReader(os, type);
	}
		
	public static SongReader createRemoteReader(InputStream os, int type) throws Exception {
		return new SongReader(os, type);
	}

}
