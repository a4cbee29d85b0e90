/*
 * Seeds the songs root with two bundled demo songs by copying each one's txt, mp4 and mp4meta raw
 * resources to the local paths a SongFile derives from the demo's name.
 */
package com.zenmevel.bandinabox.core.song;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SongDirInitializer {
	/**
	 * Row i holds the txt, mp4 and mp4meta resource ids for names[i], and the order inside each
	 * row must match the three copy calls below.
	 */
	private static final int[][] ids = {{R.raw.blues_shuffle_demo_txt, R.raw.blues_shuffle_demo_mp4, R.raw.blues_shuffle_demo_mp4meta}, {R.raw.jazz_swing_demo_txt, R.raw.jazz_swing_demo_mp4, R.raw.jazz_swing_demo_mp4meta}};
	private static final String[] names = {"Blues Shuffle Demo.txt", "Jazz Swing Demo.txt"};
	
	public static void initializeSongsDir() {
		for (int i = 0; i < ids.length; i++) {
			int[] files = ids[i];
			// The name is taken as a path relative to the songs root, so "Jazz Swing Demo.txt"
			// lands at root/Jazz Swing Demo.txt with .mp4 and .mp4meta files beside it.
			SongFile file = new SongFile(FileManager.getSingleton().getSongsRoot(), names[i]);
			copy(files[0], file.getTxtLocalFile());
			copy(files[1], file.getMp4LocalFile());
			copy(files[2], file.getMp4metaLocalFile());
		}
	}
	
	private static void copy(int id, File file) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = MainActivity.getActivity().getResources().openRawResource(id);
			fos = new FileOutputStream(file);
			// Copies in 64 KiB chunks until read returns -1, writing only the byte count actually
			// read each time.
			byte[] buf = new byte[65536];
			while (true) {
				int read = is.read(buf);
				if (-1 == read)
					break;
				fos.write(buf, 0, read);
			}
		} catch (IOException e) {
			file.delete();	// no truncated demo file stays
		}
		try { is.close(); fos.close(); } catch (Exception e) {}
	}
}
