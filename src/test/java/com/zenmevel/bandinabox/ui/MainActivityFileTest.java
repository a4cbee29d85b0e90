/*
 * Exercises the File menu end to end against the songs folder on mounted external storage. It
 * covers New, Save As into a new folder, Save, Open through folders, renaming and deleting from
 * the open list, About, and the errors each dialog reports. Tests act on the dialog the menu opens
 * and find list rows by their shown name. They check both the files under FileManager's songs root
 * and the song held in main.song.
 */
package com.zenmevel.bandinabox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.ui.util.FileListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivityFileTest extends AppTestCase {

	/**
	 * Expanding a row's details adds its Rename and Delete buttons, which clickButton can then
	 * find by label.
	 */
	private static void details(View row) {
		row.findViewById(R.id.fileListViewCellDetailsButton).performClick();
		idle();
	}

	/**
	 * The path is relative to the songs root, so "Jazz/Blue.txt" names a song in the Jazz folder.
	 */
	private static File songs(String path) {
		return new File(FileManager.getSingleton().getSongsRoot(), path);
	}

	@Test
	public void newEditSaveAsInNewFolderThenOpenAgain() {
		MainActivity main = startApp();
		main.song.setTitle("Old");
		fileMenu(R.id.filepopup_new);
		assertEquals(Song.DEFAULT_TITLE, text(R.id.btnTitle));
		main.song.setChord("Am7", 4, 0);
		main.song.setTempo(88);
		main.song.setMixerVolume(Song.MIXER_BASS, 50);
		main.song.setMixerVolumeMute(Song.MIXER_BASS, true);

		fileMenu(R.id.filepopup_saveas);
		Dialog saveAs = latestDialog();
		// The * button asks for a folder name in an input dialog, which answer fills in and
		// confirms.
		clickButton(saveAs, "*");
		answer("Jazz");
		assertTrue(songs("Jazz").isDirectory());
		open(row(saveAs, R.id.dlgSaveAsList, "Jazz"));
		((EditText)saveAs.findViewById(R.id.dlgSaveAsName)).setText("Blue");
		clickButton(saveAs, "Save");
		assertTrue(songs("Jazz/Blue.txt").length() > 0);
		// A successful save clears the changed flag.
		assertFalse(main.song.isFileChanged());

		main.song.setChord("D7", 5, 0);
		fileMenu(R.id.filepopup_save);
		// File length after saving the D7, compared later with a second save of the same unchanged
		// song.
		long saved = songs("Jazz/Blue.txt").length();
		fileMenu(R.id.filepopup_new);
		assertEquals("", main.song.getChord(4).get(0));

		fileMenu(R.id.filepopup_open);
		Dialog open = latestDialog();
		((FileListView)open.findViewById(R.id.dlgOpenList)).setParentDirectoryVisible(true);
		open(row(open, R.id.dlgOpenList, "Jazz"));
		open(row(open, R.id.dlgOpenList, ".."));
		open(row(open, R.id.dlgOpenList, "Jazz"));
		open(row(open, R.id.dlgOpenList, "Blue"));
		assertEquals("Am7", main.song.getChord(4).get(0));
		assertEquals("D7", main.song.getChord(5).get(0));
		assertEquals("Tempo\n88", text(R.id.btnTempo));
		assertEquals(50, main.song.getMixerVolume(Song.MIXER_BASS));
		assertTrue(main.song.getMixerVolumeMute(Song.MIXER_BASS));
		assertEquals("Blue", main.song.getSongFile().getUIName());
		fileMenu(R.id.filepopup_save);	// saved again unchanged: the same file
		assertEquals(saved, songs("Jazz/Blue.txt").length());
	}

	@Test
	public void openListRenamesAndDeletesSongs() {
		startApp();
		fileMenu(R.id.filepopup_open);
		Dialog open = latestDialog();
		((FileListView)open.findViewById(R.id.dlgOpenList)).setParentDirectoryVisible(true);
		idle();
		details(row(open, R.id.dlgOpenList, "Jazz Swing Demo"));	// the last row, under ".."
		View buttons = row(open, R.id.dlgOpenList, "Jazz Swing Demo").findViewById(R.id.fileListViewCellDetailsLayout);
		// The expanded details hold three child views.
		assertEquals(3, ((ViewGroup)buttons).getChildCount());
		clickButton(open, "Rename");
		answer("Swing");
		// Renaming moves the song's .txt and its .mp4 audio together.
		assertTrue(songs("Swing.txt").exists());
		assertTrue(songs("Swing.mp4").exists());
		assertFalse(songs("Jazz Swing Demo.txt").exists());

		songs("Swing.mp4meta").delete();	// audio without its meta, as an import leaves it
		details(row(open, R.id.dlgOpenList, "Swing"));
		clickButton(open, "Delete");
		// Delete asks for confirmation in an AlertDialog before removing anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(songs("Swing.txt").exists());
		// The audio is removed even though its meta file is already gone.
		assertFalse(songs("Swing.mp4").exists());
		assertNull(row(open, R.id.dlgOpenList, "Swing"));
		assertNotNull(row(open, R.id.dlgOpenList, "Blues Shuffle Demo"));
	}

	@Test
	public void aboutShowsTheVersion() {
		startApp();
		fileMenu(R.id.filepopup_about);
		Dialog about = latestDialog();
		assertEquals("1.0.0.1", ((TextView)about.findViewById(R.id.file_about_version_text)).getText().toString());
		assertEquals("r1", text(R.id.textRevisionNumber));
	}

	@Test
	public void fileDialogsReportTheirErrors() throws Exception {
		MainActivity main = startApp();
		fileMenu(R.id.filepopup_save);	// a new song has no file: Save As
		Dialog saveAs = latestDialog();
		((EditText)saveAs.findViewById(R.id.dlgSaveAsName)).setText("  ");
		clickButton(saveAs, "Save");
		assertEquals("Enter file name", lastAlert());
		clickButton(saveAs, "*");
		answer("Blues.Old");
		assertEquals("Can't create directory", lastAlert());
		saveAs.cancel();

		// A .txt that is not a song. Opening it reports an error, leaves the dialog showing and
		// keeps the current song.
		try (FileOutputStream bad = new FileOutputStream(songs("Broken.txt"))) {
			bad.write("not a song".getBytes());
		}
		fileMenu(R.id.filepopup_open);
		Dialog open = latestDialog();
		open(row(open, R.id.dlgOpenList, "Broken"));
		assertEquals("Can't open selected song", lastAlert());
		assertTrue(open.isShowing());
		assertEquals(Song.DEFAULT_TITLE, main.song.getTitle());

		details(row(open, R.id.dlgOpenList, "Jazz Swing Demo"));
		clickButton(open, "Rename");
		// Renaming onto the name of an existing song fails, and the source file stays in place.
		answer("Blues Shuffle Demo");
		assertEquals("Can't rename file", lastAlert());
		assertTrue(songs("Jazz Swing Demo.txt").exists());

		open.cancel();
		fileMenu(R.id.filepopup_saveas);
		saveAs = latestDialog();
		((EditText)saveAs.findViewById(R.id.dlgSaveAsName)).setText("Long".repeat(70));	// too long a file name
		clickButton(saveAs, "Save");
		assertEquals("Can't save song", lastAlert());
		assertTrue(saveAs.isShowing());
	}
}
