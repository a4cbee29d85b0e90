/*
 * Shows a dialog where the user picks a folder under the songs root and a file name, then saves
 * the given song there through SongManager. The constructor only stores the song. onCreate builds
 * the name field, the folder list and the bottom buttons, and only then prefills from the song,
 * because initSong writes into both nameField and listView. The dialog is also the list's
 * listener: tapping a file copies its name into the field, and detail indices 0 and 1 open rename
 * or delete prompts for files or folders. Each of those prompts refreshes the table on success and
 * shows an error otherwise.
 */
package com.zenmevel.bandinabox.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.ui.util.BBDialog;
import com.zenmevel.bandinabox.ui.util.FileListView;

public class SaveAsDialog extends BBDialog implements
		FileListView.FileListViewListener {

	EditText nameField;
	FileListView listView;
	Song song;

	public SaveAsDialog(Song song) {
		super("Save As");
		setSize0( du.pctw2px(90), du.pcth2px(80));
		this.song = song;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_saveas);
		nameField = (EditText) findViewById(R.id.dlgSaveAsName);
		initListView();
		initBottom();
		initSong();
	}

	/**
	 * A song with no file yet gets its title as the proposed name, and the list keeps its starting
	 * folder. A song that already has a file gets that file's name, and the list opens in the
	 * folder holding it.
	 */
	void initSong() {
		SongFile file = song.getSongFile();
        if (file == null) {
            nameField.setText(song.getTitle());
        }
        else{
        	nameField.setText(file.getUIName());
            listView.setRelativePath(file.getTxtLocalParent());
        }
	}
	
	void initListView() { 
		listView = (FileListView)findViewById(R.id.dlgSaveAsList);
		listView.setFileListViewListener(this);
		// The labels "Rename" and "Delete" fix detail indices 0 and 1, which the detail-click
		// callbacks at the end dispatch on.
		listView.setDetailButtons(null, new String[] { "Rename", "Delete" });
		// The root is set only when the file manager reports it available; otherwise this code
		// sets no root on the list.
		if (FileManager.getSingleton().isRootDirAvailable())
			listView.setRootDirectory(FileManager.getSingleton().getSongsRoot());		
	}

	void initBottom() {
		// The "*" button opens createDir's name prompt.
		Button btn = createButton("*");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDir();
			}
		});
		addBottomView(btn);

		btn = createButton("Up");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.goBack();
			}
		});
		addBottomView(btn);
		// This row has weight 1 and fills the remaining width with right gravity, so Save and
		// Cancel sit at the right edge after the "*" and "Up" buttons.
		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		ll.setLayoutParams(ll_lp);
		ll.setGravity(Gravity.RIGHT);

		btn = createButton("Save");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed, so an input of only spaces counts as empty and is rejected
				// before any SongFile is built.
				String fileName = nameField.getText().toString().trim();
				if (fileName.length() == 0) {
					InfoManager.showError("Enter file name");
					return;
				}
				SongFile file = listView.getSongFileWithName(fileName);				
				// The dialog closes through ok() only when the save succeeds; on failure it stays
				// open with the name kept, so the user can try again.
				boolean result = SongManager.getSingleton().saveSong(song, file);				
				if (!result)
					InfoManager.showError("Can't save song");
				else
					ok();
			}
		});
		ll.addView(btn);
		ll.addView(createCancelButton("Cancel"));
		addBottomView(ll);
	}

	void createDir() {
		InfoManager.showInputDialog("Enter directory name",	new InfoManager.InputDialogListener() {
					@Override
					public void dialogOnOK(String name) {
						// The table is refreshed only when the folder was created, so a new folder
						// shows up at once.
						boolean b = FileManager.getSingleton().createSongDir( listView.getPathToFolder(name));
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't create directory");
					}
				});
	}

	void renameDir(final String dirname) {
		InfoManager.showInputDialog("Rename",
				new InfoManager.InputDialogListener() {
					@Override
					public void dialogOnOK(String newdirname) {
						// Both paths are built by the list from plain folder names, so the user
						// enters only the new name, not a full path.
						String oldpath = listView.getPathToFolder(dirname);
						String newpath = listView.getPathToFolder(newdirname);
						boolean b = FileManager.getSingleton().renameFileInSongDir(oldpath, newpath);
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't rename directory");
					}
				});
	}

	void deleteDir(final String dirname) {
		InfoManager.showYesNoDialog("Are you shure you want to delete folder?",
				new InfoManager.YesNoDialogListener() {
					@Override
					public void dialogOnYes() {
						String dir = listView.getPathToFolder(dirname);
						boolean b = FileManager.getSingleton().deleteDirInSongsDir(dir);
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't delete directory");
					}

					@Override
					public void dialogOnNo() {
					}
				});
	}

	void renameFile(final SongFile file) {
		InfoManager.showInputDialog("Rename", new InfoManager.InputDialogListener() {
					@Override
					public void dialogOnOK(String newFileName) {
						// The renamed file keeps the old file's parent folder under the songs
						// root; only the name changes to the entered one.
						SongFile newFile = new SongFile(
								FileManager.getSingleton().getSongsRoot(),
								file.getTxtLocalParent(), newFileName);
						boolean b = SongManager.renameSong(file, newFile);
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't rename file");
					}
				});
	}

	void deleteFile(final SongFile file) {
		InfoManager.showYesNoDialog("Are you shure you want to delete file?",
				new InfoManager.YesNoDialogListener() {
					@Override
					public void dialogOnYes() {
						boolean b = SongManager.deleteSong(file);
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't delete file");
					}

					@Override
					public void dialogOnNo() {
					}
				});
	}

	@Override
	public void fileListViewOnFileSelected(SongFile file) {
		// Selecting a file only fills the name field; nothing is written until Save is pressed.
		nameField.setText(file.getUIName());
	}

	@Override
	public void fileListViewOnFileDetailClicked(SongFile file, int index) {
		// The indices follow the order of the detail labels set in initListView; any other index
		// is ignored.
		if (index == 0)
			renameFile(file);
		else if (index == 1)
			deleteFile(file);
	}

	@Override
	public void fileListViewOnDirDetailClicked(String dirname, int index) {
		// Folder details use the same index order as files: 0 renames and 1 deletes.
		if (index == 0)
			renameDir(dirname);
		else if (index == 1)
			deleteDir(dirname);
	}
}
