/*
 * Runs MainActivity's server features under Robolectric against a StubServer. startServer starts
 * that server before each test on its fixed TCP and discovery ports, with the password "secret"
 * and a fresh temporary song folder holding Jazz/Autumn.sgu. The tests act as a user does.
 * serverDialog opens the action dialog from the status button, and connect types an address or
 * takes the first discovered server, answers the password prompt and waits for
 * activity().isConnected(). Checks then read dialogs, button backgrounds, singletons and the song
 * folder. busy and passwordPrompt scan Robolectric's list of shown dialogs. A test that needs
 * other server settings stops the started server and puts its own in the field, and stopServer
 * stops whichever one is there once no progress dialog is showing.
 */
package com.zenmevel.bandinabox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.ServerManager;
import com.zenmevel.bandinabox.core.SettingsManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.StyleManager;
import com.zenmevel.bandinabox.core.style.Style;
import com.zenmevel.bandinabox.core.util.BBServer;
import com.zenmevel.bandinabox.ui.util.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.io.DataInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubs.server.StubServer;

/**
 * The desktop server's jobs, against the stand-in server on loopback.
 */
public class MainActivityServerTest extends AppTestCase {
	/**
	 * Some tests replace this with a server of their own on the same ports; stopServer stops
	 * whichever one is held here at the end.
	 */
	private StubServer server;
	/**
	 * Temporary folder the server serves songs from; tests add .sgu files to it before a listing
	 * and look in it for songs they upload.
	 */
	private File serverSongs;

	/**
	 * Fails before any server starts when the host has a non-loopback IPv4 address outside
	 * 192.168.77.x; findsTheServerOnTheNetwork expects the discovered server at 192.168.77.1.
	 */
	@Before
	public void startServer() throws Exception {
		// Discovery broadcasts to the private ranges: only the test namespace may see that.
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(i.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.getHostAddress().startsWith("192.168.77."))
					throw new AssertionError("run the tests with .ci/test, in a network namespace of their own");
		// A new folder for every test, so songs uploaded in one test never show up in another
		// test's listings.
		serverSongs = Files.createTempDirectory("server").toFile();
		new File(serverSongs, "Jazz").mkdir();
		// Its first chord, Am7 in bar 1, is what exchangesSongsWithTheServer reads back from the
		// downloaded copy.
		write(new File(serverSongs, "Jazz/Autumn.sgu"), "SongTitle=Autumn\nMIDIStyle=Jazz Swing.sty\n"
				+ "Tempo=100\nChorusBegin=1\nChorusEnd=8\nTotalChoruses=1\nChord=1,1,Am7\nChord=2,1,D7\n");
		server = new StubServer("secret", serverSongs, "Studio", "0.0.0.0", StubServer.TCP_PORT, StubServer.DISCOVERY_PORT, null);
		server.start();
	}

	/**
	 * Runs after every test and stops the server now held in the field, which may be one the test
	 * started in place of startServer's.
	 */
	@After
	public void stopServer() {
		// A request still under way would reach the next test's server.
		waitFor("the last request's end", () -> !busy());
		server.stop();
	}

	/**
	 * Writes text as UTF-8, replacing any earlier content of f.
	 */
	private static void write(File f, String text) throws Exception {
		try (OutputStream os = new FileOutputStream(f)) {
			os.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * True when the view's background was created from the given drawable resource, which
	 * Robolectric records; the tests use it to tell which connection-status icon the button shows.
	 */
	private static boolean drawn(View v, int drawable) {
		return shadowOf(v.getBackground()).getCreatedFromResId() == drawable;
	}

	/**
	 * Clicks the connection status button and returns the newest dialog, which is the server
	 * action dialog that the click opens.
	 */
	private Dialog serverDialog() {
		click(R.id.connectionStatusBtn);
		return latestDialog();
	}

	/** A request to the server runs while its progress shows. */
	private static boolean busy() {
		// The shown-dialogs list keeps dialogs that were dismissed, so only a ProgressDialog that
		// is still showing counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	/**
	 * Returns the showing AlertDialog titled "Enter password", or null when there is none, which
	 * the first test asserts after its cancelled try.
	 */
	private static AlertDialog passwordPrompt() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && "Enter password".equals(shadowOf((AlertDialog)d).getTitle()))
				return (AlertDialog)d;
		return null;
	}

	/** Connects as a user does: the address typed by hand, then the password asked for. */
	private void connect() {
		connect("127.0.0.1");
	}

	/**
	 * A null address selects the first server that discovery lists, and its name must be Studio,
	 * the name the StubServer was given.
	 */
	private void connect(String address) {
		Dialog action = serverDialog();
		action.findViewById(R.id.dlgSrvActionConnect).performClick();
		// Idling first lets the connection dialog open, so the next call gets it rather than the
		// action dialog.
		idle();
		Dialog connection = latestDialog();
		if (address != null)
			((EditText)connection.findViewById(R.id.dlgConnectionIP)).setText(address);
		else {
			// A server found by discovery fills the address.
			ListView found = (ListView)connection.findViewById(R.id.dlgConnectionList);
			waitFor("a server found", () -> found.getChildCount() > 0);
			assertEquals("Studio", ((TextView)found.getChildAt(0).findViewById(R.id.dlgConnectionCellName)).getText().toString());
			found.performItemClick(found.getChildAt(0), 0, 0);
		}
		clickButton(connection, "OK");
		// The main screen shows the refusal too; the prompt is the connection dialog's.
		waitFor("the password prompt", () -> passwordPrompt() != null);
		AlertDialog prompt = passwordPrompt();
		((EditText)shadowOf(prompt).getView()).setText("secret");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits on the activity itself, so the connection counts only once MainActivity reports
		// it.
		waitFor("the connection", () -> activity().isConnected());
		// Closes the action dialog this method opened, so the next serverDialog call opens a fresh
		// one.
		action.cancel();
		idle();
	}

	/**
	 * Cancels a first password prompt, then connects for real and checks the status icon, the
	 * saved last server and the action dialog's indicator before disconnecting.
	 */
	@Test
	public void connectsSavesTheServerAndDisconnects() {
		MainActivity main = startApp();
		View status = main.findViewById(R.id.connectionStatusBtn);
		assertTrue(drawn(status, R.drawable.status_server_fail));	// no last server

		// A first try whose password prompt is cancelled, then its dialog closed
		Dialog action = serverDialog();
		action.findViewById(R.id.dlgSrvActionConnect).performClick();
		idle();
		Dialog closed = latestDialog();
		((EditText)closed.findViewById(R.id.dlgConnectionIP)).setText("127.0.0.1");
		clickButton(closed, "OK");
		waitFor("the password prompt", () -> passwordPrompt() != null);
		passwordPrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Both dialogs of the cancelled try are closed before connect() opens new ones.
		closed.cancel();
		action.cancel();
		idle();
		connect();
		assertNull(passwordPrompt());	// none from the closed dialog
		assertTrue(drawn(status, R.drawable.status_server_ok));
		// A successful connection is saved as the last server, with the host that was typed.
		assertEquals("127.0.0.1", SettingsManager.getSingleton().getLastServer().getHost());
		assertFalse(ServerManager.IS_SILENT);

		action = serverDialog();
		assertEquals("Server: 127.0.0.1", ((TextView)action.findViewById(R.id.dlgSrvActionIndicator)).getText().toString());
		// Disconnecting brings back the failure icon that the button showed before any connection.
		action.findViewById(R.id.dlgSrvActionDisconnect).performClick();
		idle();
		assertFalse(main.isConnected());
		assertTrue(drawn(status, R.drawable.status_server_fail));
	}

	/**
	 * Types text into the style filter and presses its update button; callers then read the same
	 * ListView again.
	 */
	private static void filter(Dialog styles, String text) {
		((EditText)styles.findViewById(R.id.dlgStyleFilter)).setText(text);
		styles.findViewById(R.id.dlgStyleFilterUpdate).performClick();
		idle();
	}

	/**
	 * The replacement server's style file has one line without a value and one with =4; the test
	 * saves it as the last server, with its password, so recreating the activity connects without
	 * any prompt being answered.
	 */
	@Test
	public void connectsByItselfToTheLastServer() throws Exception {
		// BluesShuffle is a style the app knows, with its description; Funk 16ths is not.
		server.stop();
		File styleFile = File.createTempFile("styles", ".txt");
		write(styleFile, "BluesShuffle\nFunk 16ths=4\n");
		server = new StubServer("secret", serverSongs, "Studio", "0.0.0.0", StubServer.TCP_PORT, StubServer.DISCOVERY_PORT, styleFile);
		server.start();
		server.splitReplies = true;	// as a slow network delivers them
		startApp();
		BBServer last = new BBServer("127.0.0.1", "Studio");
		last.setPassword("secret");
		SettingsManager.getSingleton().saveLastServer(last);

		// After recreation the status shows the in-progress icon at once and the ok icon once
		// connected, with no dialog opened by the test.
		controller.recreate();
		idle();
		View status = activity().findViewById(R.id.connectionStatusBtn);
		assertTrue(drawn(status, R.drawable.status_server_process));
		waitFor("the connection", () -> activity().isConnected());
		assertTrue(drawn(status, R.drawable.status_server_ok));

		// The server's styles are listed.
		waitFor("the server's styles", () -> StyleManager.getSingleton().getGenreList().length == 1);
		click(R.id.btnStyle);
		StyleListDialog styles = latestDialog();
		ListView list = (ListView)styles.findViewById(R.id.dlgStyleList);
		list.performItemClick(null, 0, 0);	// All Styles
		idle();
		// The known style gets the app's description, and the unknown Funk 16ths gets an empty
		// one.
		assertEquals("Blues shuffle", ((TextView)list.getChildAt(0).findViewById(R.id.styleListDetails)).getText().toString());
		filter(styles, "Funk");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("", ((TextView)list.getChildAt(0).findViewById(R.id.styleListDetails)).getText().toString());
		// The filter text \E, which ends a \Q...\E quote in a regular expression, must be taken as
		// plain text, so no style matches and nothing fails.
		filter(styles, "\\E");
		assertEquals(0, list.getAdapter().getCount());
		filter(styles, "16");
		// Only Funk 16ths contains 16, so row 0 is that style, and choosing it sets the style
		// button's text.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("Funk 16ths", text(R.id.btnStyle));
	}

	/**
	 * An empty style file gives zero genres after connecting, and the style dialog lists nothing.
	 */
	@Test
	public void aServerWithoutStylesListsNone() throws Exception {
		server.stop();
		server = new StubServer("secret", serverSongs, "Studio", "0.0.0.0", StubServer.TCP_PORT, StubServer.DISCOVERY_PORT,
				Files.createTempFile("styles", ".txt").toFile());
		server.start();
		startApp();
		connect();
		waitFor("the server's styles", () -> StyleManager.getSingleton().getGenreList().length == 0);
		click(R.id.btnStyle);
		StyleListDialog styles = latestDialog();
		assertEquals(0, ((ListView)styles.findViewById(R.id.dlgStyleList)).getAdapter().getCount());
	}

	/**
	 * Generating needs a style and then a connection; each missing one gives its own alert before
	 * anything is sent.
	 */
	@Test
	public void generatesAndPlaysANewSong() {
		MainActivity main = startApp();
		fileMenu(R.id.filepopup_gen);
		assertEquals("No style selected", lastAlert());
		main.song.setStyle(new Style("Jazz Waltz"));
		fileMenu(R.id.filepopup_gen);
		assertEquals("No server connection", lastAlert());

		connect();
		main.song.setChord("Cmaj7", 0, 0);
		main.song.setChorusEnd(4);
		main.song.setChorusNum(1);
		click(R.id.hdrPlayButton);	// the song changed: generated first, then played
		waitFor("the audio", () -> SoundManager.getSingleton().isLoaded());
		assertEquals("Pause", text(R.id.hdrPlayButton));
		assertTrue(main.chordsView.isPlayingMode());
		// The cached song's meta must report a time signature of 3 for the Jazz Waltz song.
		assertEquals(3, SongManager.getSongMetaForFile(SongManager.getSingleton().getCacheFile()).getTimeSig());
		waitFor("a highlighted bar", () -> main.chordsView.getCurrentPlaying() >= 1);

		// While audio is loaded, the play button toggles between pause and resume.
		click(R.id.hdrPlayButton);
		assertTrue(SoundManager.getSingleton().isPaused());
		assertEquals("Play", text(R.id.hdrPlayButton));
		click(R.id.hdrPlayButton);
		assertFalse(SoundManager.getSingleton().isPaused());

		// Each bar gets two taps: down at t and up at t+50, then a second down and up with down
		// time t+100, sent at t+100 and t+150; afterwards playback is at that bar.
		for (int b = 3; b <= 4; b++) {	// bar 5 follows the one chorus
			View bar = main.chordsView.getChildAt(b);
			long t = android.os.SystemClock.uptimeMillis();
			int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
			for (int i = 0; i < actions.length; i++)
				bar.dispatchTouchEvent(MotionEvent.obtain(i < 2 ? t : t + 100, t + 50 * i, actions[i], 1, 1, 0));
			idle();
			assertEquals(b, main.chordsView.getCurrentPlaying());
		}
		long t = android.os.SystemClock.uptimeMillis();	// a long press plays from the bar too
		main.chordsView.getChildAt(3).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Idling 100 ms past the long-press timeout lets the pending long press fire without an up
		// event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		assertEquals(3, main.chordsView.getCurrentPlaying());

		// Unlike pause, stop unloads the audio and leaves playing mode.
		click(R.id.hdrStopButton);
		assertFalse(SoundManager.getSingleton().isLoaded());
		assertFalse(main.chordsView.isPlayingMode());
		assertEquals("Play", text(R.id.hdrPlayButton));
	}

	@Test
	public void aRingingCallStopsPlayback() {
		// Playback of a local song with audio needs no server connection.
		startApp();
		fileMenu(R.id.filepopup_open);
		open(row(latestDialog(), R.id.dlgOpenList, "Blues Shuffle Demo"));	// it has its audio
		click(R.id.hdrPlayButton);
		assertTrue(SoundManager.getSingleton().isLoaded());

		// The app first gets a phone-state broadcast, and then Robolectric's call state turns to
		// ringing; after both, the audio must be unloaded and the button must read Play again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
		idle();
		assertFalse(SoundManager.getSingleton().isLoaded());
		assertEquals("Play", text(R.id.hdrPlayButton));
	}

	@Test
	public void theKeyboardShowsTheBarThatPlaybackLeftSelected() {
		MainActivity main = startApp();
		fileMenu(R.id.filepopup_open);
		open(row(latestDialog(), R.id.dlgOpenList, "Jazz Swing Demo"));
		// Bar 3 is touched first, but playback leaves the selection on bar 1, and the m7 key then
		// changes bar 1.
		touch(main.chordsView.getChildAt(2), MotionEvent.ACTION_DOWN);
		click(R.id.hdrPlayButton);
		waitFor("bar 1 selected", () -> main.chordsView.getCurrentChord() == 0);
		click(R.id.hdrStopButton);
		click(R.id.kbdBtn_m7);
		assertEquals("Dm7", main.song.getChord(0).get(0));
	}

	/**
	 * A file under the app's songs root, named by a path relative to it.
	 */
	private static File songs(String path) {
		return new File(FileManager.getSingleton().getSongsRoot(), path);
	}

	@Test
	public void exchangesSongsWithTheServer() throws Exception {
		new File(serverSongs, "jazz").mkdir();	// the same folder, as the server spells it elsewhere
		write(new File(serverSongs, "jazz/Blue.sgu"), "SongTitle=Blue\n");
		MainActivity main = startApp();
		connect();
		Dialog get = serverDialog();
		get.findViewById(R.id.dlgSrvActionGetSongs).performClick();
		idle();
		Dialog songsDialog = latestDialog();
		// The list loads in the background; the lower-case jazz folder must not appear as a second
		// row, and its Blue.sgu shows inside Jazz.
		waitFor("the server's list", () -> row(songsDialog, R.id.dlgGetSongsList, "Jazz") != null);
		assertNull(row(songsDialog, R.id.dlgGetSongsList, "jazz"));
		open(row(songsDialog, R.id.dlgGetSongsList, "Jazz"));
		assertNotNull(row(songsDialog, R.id.dlgGetSongsList, "blue"));
		open(row(songsDialog, R.id.dlgGetSongsList, "autumn"));	// the server's names are read in lower case
		assertEquals("Download song from server?", lastAlert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download lands in the matching local folder as a .txt file, named in the lower case
		// that the list used.
		waitFor("the download", () -> songs("Jazz/autumn.txt").exists());
		assertEquals("Am7", SongManager.getSingleton().openSong(
				new com.zenmevel.bandinabox.core.song.SongFile(FileManager.getSingleton().getSongsRoot(), "Jazz/autumn.txt"))
				.getChord(0).get(0));
		songsDialog.cancel();
		get.cancel();

		fileMenu(R.id.filepopup_open);
		open(row(latestDialog(), R.id.dlgOpenList, "Blues Shuffle Demo"));
		// Sending the current song puts it into the server's folder under its title with the .sgu
		// extension.
		serverDialog().findViewById(R.id.dlgSrvActionSendCurrent).performClick();
		waitFor("the upload", () -> new File(serverSongs, "Blues Shuffle Demo.sgu").exists());
	}

	@Test
	public void sendsAllNewSongsAndPlaysTheCurrentSongsAudio() throws Exception {
		startApp();
		connect();
		fileMenu(R.id.filepopup_open);
		open(row(latestDialog(), R.id.dlgOpenList, "Blues Shuffle Demo"));
		// Sending all new songs uploads Jazz Swing Demo too; the wait also needs the progress
		// dialog gone, so the upload has ended before play.
		serverDialog().findViewById(R.id.dlgSrvActionSendAllNew).performClick();
		waitFor("the new songs", () -> new File(serverSongs, "Jazz Swing Demo.sgu").exists() && !busy());
		click(R.id.hdrPlayButton);
		assertTrue(SoundManager.getSingleton().isLoaded());
		// The audio played is the local demo mp4, byte for byte, so playback did not depend on the
		// server.
		assertTrue(Arrays.equals(Files.readAllBytes(songs("Blues Shuffle Demo.mp4").toPath()),
				Files.readAllBytes(SongManager.getSingleton().getCacheFile().getMp4LocalFile().toPath())));
	}

	@Test
	public void findsTheServerOnTheNetwork() {
		startApp();
		// Discovery reports the server by its network address, not by loopback.
		connect(null);
		assertEquals("192.168.77.1", ServerManager.getSingleton().getCurrentServer().getHost());
	}

	/** Another client's job, sent as the app sends one: header, password answer, payload, reply. */
	private static int[] otherClientJob(String request) throws Exception {
		// The header is 116 zeroed little-endian bytes with 0 at offset 4, the payload length at
		// offset 12 and the UTF-8 password from offset 52; for "BB2GoAudioFile=busy.mp4" the
		// length is 15 + 8 = 23.
		byte[] data = request.getBytes(StandardCharsets.UTF_8);
		ByteBuffer header = ByteBuffer.allocate(116).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(4, 0).putInt(12, data.length);
		header.position(52);
		header.put("secret".getBytes(StandardCharsets.UTF_8));
		try (Socket s = new Socket("127.0.0.1", StubServer.TCP_PORT)) {
			s.getOutputStream().write(header.array());
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The server's first answer must be non-zero before the payload may follow; readInt
			// reads it big-endian, but only zero versus non-zero is checked.
			assertTrue(in.readInt() != 0);
			s.getOutputStream().write(data);
			byte[] reply = new byte[116];
			in.readFully(reply);
			ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
			// Returns the little-endian ints at offsets 4 and 16 of the 116-byte reply.
			return new int[] { r.getInt(4), r.getInt(16) };
		}
	}

	@Test
	public void waitsBehindAnotherJobAndCancels() throws Exception {
		MainActivity main = startApp();
		connect();
		// The other job reads a pipe that nobody writes yet, so the server stays busy.
		File pipe = new File(serverSongs, "busy.mp4");
		// mkfifo must exist on the test machine; a reader of the pipe blocks until a writer opens
		// it, and that is what holds the other job.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		assertEquals(1, otherClientJob("BB2GoAudioFile=busy.mp4")[0]);

		main.song.setStyle(new Style("Jazz Swing"));
		fileMenu(R.id.filepopup_gen);
		ProgressDialog progress = latestDialog();
		TextView progressText = (TextView)progress.findViewById(R.id.dlgProgressText);
		// The app shows its place in the server's queue, one job behind the blocked one.
		waitFor("the queue position", () -> "Waiting: There are 1 files ahead of you".equals(progressText.getText().toString()));
		clickButton(progress, "Cancel");
		assertFalse(progress.isShowing());
		// Opening and closing the pipe for writing gives the blocked reader end of file, so the
		// server can finish that job.
		new FileOutputStream(pipe).close();	// the other job ends

		// The cancelled job leaves no mp4 in the cache, no loaded audio and an empty temp folder.
		assertFalse(SongManager.getSingleton().getCacheFile().isMp4Exists());
		assertFalse(SoundManager.getSingleton().isLoaded());
		assertEquals(0, new File(FileManager.getSingleton().getTempRoot()).list().length);
	}

	@Test
	public void showsTheServersErrorMessage() {
		startApp();
		connect();
		serverDialog().findViewById(R.id.dlgSrvActionGetSongs).performClick();
		((Dialog)latestDialog()).cancel();	// closed before its list loads
		// Idling a second of fake time runs whatever the cancelled dialog scheduled; Duration.ZERO
		// means that no task is left queued on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());	// nothing polls for it
		serverDialog().findViewById(R.id.dlgSrvActionGetSongs).performClick();
		idle();
		Dialog songsDialog = latestDialog();
		waitFor("the server's list", () -> row(songsDialog, R.id.dlgGetSongsList, "Jazz") != null);
		waitFor("the request's end", () -> !busy());
		open(row(songsDialog, R.id.dlgGetSongsList, "Jazz"));
		// The song is deleted on the server after it was listed, so the download fails there.
		new File(serverSongs, "Jazz/Autumn.sgu").delete();
		open(row(songsDialog, R.id.dlgGetSongsList, "autumn"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The alert shows the server's message naming the missing autumn.sgu, and no local copy is
		// made.
		waitFor("the error", () -> lastAlert().contains("autumn.sgu"));
		assertFalse(songs("Jazz/autumn.txt").exists());
	}
}
