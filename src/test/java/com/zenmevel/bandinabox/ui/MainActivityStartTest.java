/*
 * Starts MainActivity under Robolectric with storage in its default state, reported read-only and
 * reported unmounted. On a first start the two demo songs must be copied as non-empty .txt, .mp4
 * and .mp4meta files, the splash must be hidden and the default session song shown. The app must
 * start in each storage state, and a session song must survive recreating the activity.
 */
package com.zenmevel.bandinabox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.song.Song;

import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class MainActivityStartTest extends AppTestCase {

	@Test
	public void firstStartCopiesDemoSongsAndShowsSessionSong() {
		MainActivity main = startApp();

		File songs = new File(FileManager.getSingleton().getSongsRoot());
		for (String name : new String[] { "Blues Shuffle Demo", "Jazz Swing Demo" }) {
			// File.length is 0 for a missing file too, so each check proves both presence and
			// content.
			assertTrue(name, new File(songs, name + ".txt").length() > 0);
			assertTrue(name, new File(songs, name + ".mp4").length() > 0);
			assertTrue(name, new File(songs, name + ".mp4meta").length() > 0);
		}
		assertEquals(View.GONE, main.findViewById(R.id.splash).getVisibility());
		assertEquals(Song.DEFAULT_TITLE, text(R.id.btnTitle));
		assertEquals("Tempo\n140", text(R.id.btnTempo));
		assertEquals("Chorus\nx3", text(R.id.btnChorusNum));
		ChordsView grid = (ChordsView)main.findViewById(R.id.chordsView);
		assertTrue(grid.getChildCount() > 0);
	}

	@Test
	public void startsFromReadOnlyStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// The folder is made before start under BandInABox/Songs; with storage reported read-only,
		// the open dialog must still list it.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "BandInABox/Songs/Jazz").mkdirs());
		startApp();
		assertEquals(Song.DEFAULT_TITLE, text(R.id.btnTitle));
		fileMenu(R.id.filepopup_open);
		assertNotNull(row(latestDialog(), R.id.dlgOpenList, "Jazz"));
	}

	@Test
	public void startsWithoutStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		startApp();
		fileMenu(R.id.filepopup_new);
		assertEquals(Song.DEFAULT_TITLE, text(R.id.btnTitle));
	}

	@Test
	public void sessionSongComesBackAfterRecreate() {
		MainActivity main = startApp();
		Song song = main.getCurrentSong();
		song.setTitle("Session Song");
		song.setTempo(96);
		song.setChord("Bb7", 0, 0);

		// The title, tempo and first chord set above must come back both in the song object and in
		// the views after recreation.
		controller.recreate();
		idle();
		setScreenSizeActivity();

		Song back = activity().getCurrentSong();
		assertEquals("Session Song", back.getTitle());
		assertEquals("Bb7", back.getChord(0).get(0));
		assertEquals("Session Song", text(R.id.btnTitle));
		assertEquals("Tempo\n96", text(R.id.btnTempo));
		ChordsView grid = (ChordsView)activity().findViewById(R.id.chordsView);
		assertEquals("Bb7", ((ChordsViewCell)grid.getChildAt(0)).chords.get(0));
	}
}
