package com.zenmevel.bandinabox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenmevel.bandinabox.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Starts the main screen as the host does: external storage mounted, the app's singletons new
 * for each test (Robolectric keeps static fields between the tests of one sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static final String[] SINGLETONS = {
		"core.BBManager", "core.FileManager", "core.SettingsManager", "core.SkinManager",
		"core.SongManager", "core.SoundManager", "core.StyleManager", "core.ServerManager",
		"core.SyncManager", "core.srv.ServerAutoconnector", "core.util.UTranspose",
		"core.util.Util", "ui.util.DisplayUnits" };

	protected ActivityController<MainActivity> controller;

	@Before
	public void resetApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("com.zenmevel.bandinabox." + name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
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
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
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
			throw new RuntimeException(e);
		}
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
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Dialog> T latestDialog() {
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
