package com.zenmevel.bandinabox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.ui.AppTestCase;
import com.zenmevel.bandinabox.ui.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.cloud.CloudStubServer;
import stubs.server.StubServer;

/**
 * The README's start command: starts the stand-in servers on loopback and the app's main screen
 * under Robolectric as the host would (external storage mounted), prints what the screen shows and
 * draws it to target/screen.png. Surefire leaves it out of the test run; it runs only when named
 * with -Dtest=Launcher.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Launcher extends AppTestCase {

	@Test
	public void launch() throws Exception {
		File songs = Files.createTempDirectory("server").toFile();
		StubServer server = new StubServer("admin", songs, "Stand-in", "127.0.0.1", StubServer.TCP_PORT, -1, null);
		server.start();
		CloudStubServer cloud = new CloudStubServer(Files.createTempDirectory("cloud").toFile(), 8766);
		cloud.start();
		System.out.println("Stand-in desktop server on 127.0.0.1:" + StubServer.TCP_PORT + " (password admin), "
				+ "stand-in cloud server on " + cloud.getUrl());
		MainActivity main = startApp();
		Song song = main.getCurrentSong();
		int[] header = { R.id.btnTitle, R.id.btnStyle, R.id.btnTempo, R.id.btnKey,
				R.id.btnChorusBegin, R.id.btnChorusEnd, R.id.btnChorusNum, R.id.textViewTranspose };
		StringBuilder out = new StringBuilder("Main screen:");
		for (int id : header)
			out.append("\n  ").append(((TextView)main.findViewById(id)).getText().toString().replace('\n', ' '));
		for (int bar = 0; bar < Song.CHORDS_NUM; bar++) {
			String chords = String.join(" ", song.getChord(bar)).trim();
			if (chords.length() > 0)
				out.append("\n  bar ").append(bar + 1).append(": ").append(chords);
		}
		System.out.println(out);

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen drawn to target/screen.png");
		cloud.stop();
		server.stop();
	}
}
