/*
 * Lets the user browse the songs directory and open a song, stopping current playback first.
 * Selecting a file loads it through SongManager and closes the dialog only when loading returns a
 * song, after which the caller reads it with getSong. Rename and Delete detail buttons on files
 * and folders go through InfoManager dialogs and refresh the list only on success.
 */
package com.zenmevel.bandinabox.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.ui.util.BBDialog;
import com.zenmevel.bandinabox.ui.util.FileListView;

public class OpenDialog extends BBDialog implements FileListView.FileListViewListener {
	FileListView listView;
	/**
	 * Holds the result of the latest open attempt; a failed attempt sets it to null.
	 */
	Song song;

	public OpenDialog() {
		super("Open");
		setSize0(du.pctw2px(90), du.pcth2px(80));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_open); 
		initListView(); 
		initBottom();
	}

	void initListView() {
		listView = (FileListView) findViewById(R.id.dlgOpenList);
		listView.setFileListViewListener(this);
		// Rename and Delete are at indices 0 and 1 of this array, the values the detail handlers
		// switch on.
		listView.setDetailButtons("Open", new String[] { "Rename", "Delete" });
		if (FileManager.getSingleton().isRootDirAvailable())
			listView.setRootDirectory(FileManager.getSingleton().getSongsRoot());
	}

	void initBottom() {
		Button btnup = createButton("Up");
		btnup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// There is no name field in this dialog, so moving up needs no further refresh.
				listView.goBack();
			}
		});
		addBottomView(btnup);

		// Weight 1 lets this row fill the rest of the bottom bar, and right gravity keeps Cancel
		// at the far end.
		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.MATCH_PARENT,
		                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		ll.setLayoutParams(lp);
		ll.setGravity(Gravity.RIGHT);

		ll.addView(createCancelButton("Cancel"));
		addBottomView(ll);
	}

	void renameDir(final String dirname) {
		InfoManager.showInputDialog("Rename",
				new InfoManager.InputDialogListener() {
					public void dialogOnOK(String text) {
						// Both names are resolved against the folder the list currently shows.
						String from = listView.getPathToFolder(dirname);
						String to = listView.getPathToFolder(text);
						boolean b = FileManager.getSingleton()
								.renameFileInSongDir(from, to);
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't rename directory");
					}
				});
	}

	void deleteDir(final String dirname) {
		InfoManager.showYesNoDialog(
				"Are you shure you want to delete folder?",
				new InfoManager.YesNoDialogListener() {
					public void dialogOnYes() {
						String dir = listView.getPathToFolder(dirname);
						boolean b = FileManager.getSingleton()
								.deleteDirInSongsDir(dir);
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't delete directory");
					}

					public void dialogOnNo() {
					}
				});
	}

	void renameFile(final SongFile file) {
		InfoManager.showInputDialog("Rename",
				new InfoManager.InputDialogListener() {
					public void dialogOnOK(String text) {
						// The renamed file stays in the old file's parent folder under the songs
						// root; only its name changes.
						SongFile newFile = new SongFile(FileManager
								.getSingleton().getSongsRoot(),
								file.getTxtLocalParent(), text);
						boolean b = SongManager.renameSong(file, newFile);
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't rename file");
					}
				});
	}

	void deleteFile(final SongFile file) {
		InfoManager.showYesNoDialog(
				"Are you shure you want to delete file?",
				new InfoManager.YesNoDialogListener() {
					public void dialogOnYes() {
						// Nothing happens unless the user confirms; on failure the list is left as
						// it was.
						boolean b = SongManager.deleteSong(file);
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't delete file");
					}

					public void dialogOnNo() {
					}
				});
	}

	/**
	 * Returns null if no file was ever selected or the last open attempt failed.
	 */
	public Song getSong() {
		return song;
	}

	@Override
	public void fileListViewOnFileSelected(SongFile file) {
		// stop playback before loading another song
		SoundManager.getSingleton().stop();
		// If openSong returns null, song becomes null, an error is shown and the dialog stays open
		// so another file can be picked.
		song = SongManager.getSingleton().openSong(file);
		if (song != null)
			ok();
		else
			InfoManager.showError("Can't open selected song");
	}

	@Override
	public void fileListViewOnFileDetailClicked(SongFile file, int index) {
		// Index 0 renames and index 1 deletes; any other index is ignored.
		if (index == 0)
			renameFile(file);
		else if (index == 1)
			deleteFile(file);
	}

	@Override
	public void fileListViewOnDirDetailClicked(String dirname, int index) {
		if (index == 0)
			renameDir(dirname);
		else if (index == 1)
			deleteDir(dirname);
	}

}
