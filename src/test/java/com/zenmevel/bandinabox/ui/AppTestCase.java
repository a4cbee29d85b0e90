/*
 * Base for the app's Robolectric tests. Before each test it mounts external storage, makes the
 * shadow media player report a WAV file's length from its header, and clears the non-final static
 * fields of the listed singleton classes so no state carries over between tests. A test calls
 * startApp to create and resume MainActivity, and the helpers then act on the controller's
 * activity; closeApp tears it down after the test. The click, touch, answer and open helpers drain
 * the main looper afterwards, so a UI action's effects are visible before the next assertion.
 * waitFor also lets real time pass for work on the app's other threads.
 */
package com.zenmevel.bandinabox.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the main screen as the host does: external storage mounted, the app's singletons new
 * for each test (Robolectric keeps static fields between the tests of one sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Class names are relative to com.zenmevel.bandinabox; if one is renamed or moved,
	 * Class.forName throws and every test fails in setup.
	 */
	private static final String[] SINGLETONS = {
		"core.BBManager", "core.FileManager", "core.SettingsManager", "core.SkinManager",
		"core.SongManager", "core.SoundManager", "core.StyleManager", "core.ServerManager",
		"core.SyncManager", "core.srv.ServerAutoconnector", "core.util.UTranspose",
		"core.util.Util", "ui.util.DisplayUnits" };

	/**
	 * Null until startApp runs, so closeApp skips teardown for a test that never started the
	 * activity.
	 */
	protected ActivityController<MainActivity> controller;

	@Before
	public void resetApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The host's media player: a song's audio (a WAV file) lasts what its header says.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(wavMillis(source), 0));
		// Only static non-final fields are reset. Booleans become false, ints 0, and any other
		// field null, so a test in the same sandbox does not see values left by an earlier one.
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("com.zenmevel.bandinabox." + name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					// setAccessible lets private fields be written.
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? (Object)false
							: f.getType() == int.class ? (Object)0 : null);
				}
			}
		}
	}

	@After
	public void closeApp() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	protected MainActivity startApp() {
		// setup() takes the activity through create, start, postCreate, resume and visible; idle
		// then runs what the activity posted to the main looper while starting.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// Done after startup, so ScreenSize is pointed at this test's activity rather than an
		// earlier one.
		setScreenSizeActivity();
		return controller.get();
	}

	/** ScreenSize reads the activity once, when its class loads. */
	protected void setScreenSizeActivity() {
		try {
			Field f = Class.forName("com.zenmevel.bandinabox.ui.util.ScreenSize").getDeclaredField("activity");
			f.setAccessible(true);
			f.set(null, controller.get());
		} catch (Exception e) {
			// Any reflection failure is rethrown unchecked, so the test stops at once.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Playing time in milliseconds of the WAV file behind source. The byte rate is read from
	 * offset 28 of the canonical header, and everything after the 44-byte header counts as audio.
	 * For example, 176,444 bytes at 176,400 bytes per second gives (176444 - 44) * 1000 / 176400 =
	 * 1000 ms. Any failure yields -1, including a source without a file path, an unreadable file
	 * or a zero byte rate.
	 */
	static int wavMillis(DataSource source) {
		try {
			// DataSource keeps its path in a private field named dataSource, which is read by
			// reflection.
			Field path = DataSource.class.getDeclaredField("dataSource");
			path.setAccessible(true);
			RandomAccessFile f = new RandomAccessFile(new File((String)path.get(source)), "r");
			f.seek(28);
			// readInt is big-endian while the WAV header is little-endian, so the bytes are
			// reversed.
			int byteRate = Integer.reverseBytes(f.readInt());
			// f.length() is a long, so the product is computed in long arithmetic before being
			// narrowed to int.
			int millis = (int)((f.length() - 44) * 1000 / byteRate);
			f.close();
			return millis;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Lets the app's threads and the main looper's clock run until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 60 seconds of wall-clock time. The latest alert's message goes into the
		// error, so a failure shows what the app last reported.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; last message: " + lastAlert());
			// Each pass advances the looper's clock by 100 ms, which runs delayed messages, then
			// sleeps 20 ms of real time so background threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Types the text into the latest input dialog and confirms it. */
	protected static void answer(String text) {
		// The latest AlertDialog must have an EditText as its custom view, or the cast throws.
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(input).getView()).setText(text);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static String lastAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no AlertDialog has been shown in this test.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	/** The row of a file list that shows the name, or null. */
	protected static View row(Dialog dlg, int listId, String name) {
		// Only the list's current child views are scanned, and each must contain a
		// fileListViewCellName TextView; names must match exactly.
		ViewGroup list = (ViewGroup)dlg.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView)list.getChildAt(i).findViewById(R.id.fileListViewCellName);
			if (name.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	protected static void open(View row) {
		row.performClick();
		idle();
	}

	protected void fileMenu(int item) {
		click(R.id.hdrFileButton);
		// The item is looked up in the popup's content view, which the header button has just
		// shown.
		touch(activity().filePopup.getContentView().findViewById(item), MotionEvent.ACTION_UP);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected MainActivity activity() {
		return controller.get();
	}

	protected String text(int id) {
		return ((TextView)activity().findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		View v = activity().findViewById(id);
		v.performClick();
		idle();
	}

	/** A finger lifted from the view: menu items act on it, ChordsView cells on the press. */
	protected static void touch(View v, int action) {
		// Down time and event time are both the current uptime, and the event lies at (1, 1)
		// inside the view.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
		v.dispatchTouchEvent(e);
		// The event goes back to MotionEvent's pool once dispatched.
		e.recycle();
		idle();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Dialog> T latestDialog() {
		// Unchecked: if the caller's target type differs from the dialog actually shown, a
		// ClassCastException occurs at the assignment.
		return (T)ShadowDialog.getLatestDialog();
	}

	/** Clicks the button that shows the text, anywhere in the dialog. */
	protected static void clickButton(Dialog dialog, String label) {
		Button b = findButton(dialog.getWindow().getDecorView(), label);
		if (b == null)
			throw new AssertionError("no button " + label);
		b.performClick();
		idle();
	}

	/**
	 * Depth-first search of the view tree; the first Button whose text equals label exactly is
	 * returned.
	 */
	private static Button findButton(View v, String label) {
		if (v instanceof Button && label.equals(((Button)v).getText().toString()))
			return (Button)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup)v).getChildAt(i), label);
				if (b != null)
					return b;
			}
		return null;
	}
}
