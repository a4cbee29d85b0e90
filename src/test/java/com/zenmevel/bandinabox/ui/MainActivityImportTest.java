/*
 * Runs the cloud import paths against CloudStubServer on port 8766. Before each test a temporary
 * folder is built for it to serve. It holds a Jazz folder with Blue.SGU, its Blue_Render.m4a audio
 * and Other.MGU, and at the top Top.SGU and notes.txt. Each test opens File > Download, picks
 * Dropbox or Google Drive and signs in. It then waits for the list to fill, saves checked songs or
 * a whole folder, and checks the .txt and .mp4 files written into the songs root and the alert
 * reported. Listing and downloading finish while the busy dialog shows, so the tests wait with
 * waitFor.
 */
package com.zenmevel.bandinabox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.cloud.CloudStubServer;

/**
 * Import from Dropbox and Google Drive, against the stand-in cloud server on loopback.
 */
public class MainActivityImportTest extends AppTestCase {
	/**
	 * Started in startCloud before each test and stopped in stopCloud after it.
	 */
	private CloudStubServer cloud;
	private File cloudFolder;

	@Before
	public void startCloud() throws Exception {
		cloudFolder = Files.createTempDirectory("cloud").toFile();
		new File(cloudFolder, "Jazz").mkdir();
		write("Jazz/Blue.SGU", "SongTitle=Blue\nTempo=90\nChorusBegin=1\nChorusEnd=4\nChord=1,1,Fm7\n");
		// The audio is a WAV copied under an .m4a name; when it plays, AppTestCase's media info
		// reads its length from the WAV header.
		Files.copy(new File("src/main/res/raw/jazz_swing_demo_mp4.wav").toPath(), new File(cloudFolder, "Jazz/Blue_Render.m4a").toPath());
		write("Jazz/Other.MGU", "SongTitle=Other\nTempo=120\nChord=1,1,C\n");
		write("Top.SGU", "SongTitle=Top\nChord=1,1,G7\n");
		write("notes.txt", "not a song");
		cloud = new CloudStubServer(cloudFolder, 8766);
		cloud.start();
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	private void write(String path, String text) throws Exception {
		try (OutputStream os = new FileOutputStream(new File(cloudFolder, path))) {
			os.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static File songs(String path) {
		return new File(FileManager.getSingleton().getSongsRoot(), path);
	}

	private ListView browse(int service) {
		fileMenu(R.id.filepopup_download);
		clickView(latestDialog(), service);
		// droplistView is the Dropbox list; the Drive test reads its list from the Drive view
		// instead.
		return activity().droplistView;
	}

	private static void clickView(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	private void waitForRows(ListView list, int count) {
		// Ready only once the busy dialog is gone and both the adapter count and the laid-out
		// child count match, so rows can be read and tapped.
		waitFor(count + " rows", () -> !activity().busy.isShowing() && list.getAdapter().getCount() == count
				&& list.getChildCount() == count);
	}

	/** A song with a dot in its name and its rendered audio. */
	private void addStLouis() throws Exception {
		write("St. Louis.SGU", "SongTitle=St. Louis\nChord=1,1,F7\n");
		Files.copy(new File("src/main/res/raw/jazz_swing_demo_mp4.wav").toPath(), new File(cloudFolder, "St. Louis_Render.m4a").toPath());
	}

	/** A song is shown green when its rendered audio is there. */
	private static boolean rendered(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row shows its name in textView1.
			TextView t = (TextView)list.getChildAt(i).findViewById(R.id.textView1);
			if (name.equals(t.getText().toString()))
				return t.getCurrentTextColor() == Color.GREEN;
		}
		// Fails when the name is not among the laid-out rows.
		throw new AssertionError("no row " + name);
	}

	private static void tapRow(ListView list, int position) {
		// The position is passed as both the position and the row id.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void importsCheckedSongsFromDropboxWithTheirAudio() throws Exception {
		addStLouis();
		MainActivity main = startApp();
		ListView list = browse(R.id.download_dropbox);
		clickView(main.cloudBrowser, R.id.sign_in_out);
		waitForRows(list, 3);	// Jazz, St. Louis.SGU and Top.SGU: other files are not listed
		// St. Louis.SGU is green because St. Louis_Render.m4a exists; the dot in the name does not
		// stop the match.
		assertTrue(rendered(list, "St. Louis.SGU"));
		assertFalse(rendered(list, "Top.SGU"));
		// Row 0 is the Jazz folder, so tapping it lists its contents. In the folder, tapping a
		// song row checks it.
		tapRow(list, 0);
		waitForRows(list, 2);	// Blue.SGU and Other.MGU
		tapRow(list, 0);
		assertTrue(list.isItemChecked(0));
		clickView(main.cloudBrowser, R.id.button_save_selected);
		clickButton(latestDialog(), "Save");
		waitFor("the import", () -> !activity().busy.isShowing());

		// Blue.SGU is saved as Blue.txt with its audio as Blue.mp4; Other.MGU was not checked, so
		// it is not imported.
		assertTrue(songs("Blue.mp4").length() > 0);
		assertFalse(songs("Other.txt").exists());
		Song blue = SongManager.getSingleton().openSong(new SongFile(FileManager.getSingleton().getSongsRoot(), "Blue.txt"));
		assertEquals("Fm7", blue.getChord(0).get(0));

		// It opens and plays from File > Open.
		fileMenu(R.id.filepopup_open);
		open(row(latestDialog(), R.id.dlgOpenList, "Blue"));
		assertEquals("Blue", text(R.id.btnTitle));
		click(R.id.hdrPlayButton);
		// Play must load the imported audio.
		assertTrue(SoundManager.getSingleton().isLoaded());
	}

	@Test
	public void savesAllSongsOfAFolderAndReportsAFailedDownload() {
		MainActivity main = startApp();
		ListView list = browse(R.id.download_dropbox);
		clickView(main.cloudBrowser, R.id.sign_in_out);
		waitForRows(list, 2);
		tapRow(list, 0);
		waitForRows(list, 2);
		// Up returns to the top, which holds two rows here, with Jazz at index 0.
		clickView(main.cloudBrowser, R.id.button_up);
		waitForRows(list, 2);
		assertEquals("Jazz", main.dropboxAdapter.getItem(0).fileName());
		tapRow(list, 0);
		waitForRows(list, 2);

		// Deleting Other.MGU from the server after listing makes its download fail, while Blue
		// still imports.
		new File(cloudFolder, "Jazz/Other.MGU").delete();
		clickView(main.cloudBrowser, R.id.button_save_all);
		Dialog saveAs = latestDialog();
		clickButton(saveAs, "*");
		answer("Imports");
		open(row(saveAs, R.id.dlgSaveAsList, "Imports"));
		clickButton(saveAs, "Save");
		waitFor("the import", () -> !activity().busy.isShowing());

		assertTrue(songs("Imports/Blue.txt").exists());
		assertTrue(songs("Imports/Blue.mp4").exists());
		assertFalse(songs("Imports/Other.txt").exists());
		assertEquals("Can't download [Other.MGU]", lastAlert());
	}

	@Test
	public void anImportLeavesNoStaleOrFailedAudio() throws Exception {
		MainActivity main = startApp();
		// A local Other with audio exists beforehand. Importing Other.MGU, which has no rendered
		// audio, must keep a .txt and remove the old Other.mp4.
		Files.copy(songs("Jazz Swing Demo.txt").toPath(), songs("Other.txt").toPath());
		Files.copy(songs("Jazz Swing Demo.mp4").toPath(), songs("Other.mp4").toPath());
		ListView list = browse(R.id.download_dropbox);
		clickView(main.cloudBrowser, R.id.sign_in_out);
		waitForRows(list, 2);
		tapRow(list, 0);
		waitForRows(list, 2);

		// Removing Blue's audio after listing makes Blue's import fail, and it must leave neither
		// file behind.
		new File(cloudFolder, "Jazz/Blue_Render.m4a").delete();
		clickView(main.cloudBrowser, R.id.button_save_all);
		clickButton(latestDialog(), "Save");
		waitFor("the import", () -> !activity().busy.isShowing());

		assertEquals("Can't download [Blue.SGU]", lastAlert());
		assertFalse(songs("Blue.txt").exists());
		assertFalse(songs("Blue.mp4").exists());
		assertTrue(songs("Other.txt").exists());
		assertFalse(songs("Other.mp4").exists());
	}

	@Test
	public void importsFromGoogleDriveAfterSigningIn() throws Exception {
		addStLouis();
		MainActivity main = startApp();
		fileMenu(R.id.filepopup_download);
		clickView(latestDialog(), R.id.download_google);

		// The sign-in page, as WebViewClass shows it: its redirect carries the code.
		ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<WebViewClass> web = Robolectric.buildActivity(WebViewClass.class, signIn.intent).setup();
		// The sign-in URL is fetched without following redirects, so the Location header gives the
		// redirect the server sends.
		HttpURLConnection page = (HttpURLConnection)new URL(signIn.intent.getStringExtra("url")).openConnection();
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		WebView view = (WebView)web.get().findViewById(R.id.webView);
		// Handing the redirect to the WebView client makes WebViewClass finish with a result,
		// which is then passed to the main activity.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
		assertTrue(web.get().isFinishing());
		ShadowActivity webShadow = shadowOf(web.get());
		shadowOf(main).receiveResult(signIn.intent, webShadow.getResultCode(), webShadow.getResultIntent());
		idle();

		// The Drive list exists only after the sign-in result has been handled.
		waitFor("the Drive browser", () -> main.getDriveView().getGoogleListView() != null);
		ListView list = main.getDriveView().getGoogleListView();
		waitForRows(list, 3);
		assertTrue(rendered(list, "St. Louis.SGU"));
		tapRow(list, 0);	// Jazz
		waitForRows(list, 2);
		clickView(main.cloudBrowser, R.id.button_save_all);
		clickButton(latestDialog(), "Save");
		waitFor("the import", () -> !activity().busy.isShowing());

		assertTrue(songs("Blue.mp4").length() > 0);
		// Other.MGU is imported with its chord C and no audio.
		assertEquals("C", SongManager.getSingleton().openSong(
				new SongFile(FileManager.getSingleton().getSongsRoot(), "Other.txt")).getChord(0).get(0));
		assertFalse(songs("Other.mp4").exists());
	}
}
