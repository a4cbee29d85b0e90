/*
 * Runs a Save As dialog that browses the songs directory and hands the chosen folder path to a
 * GetFilePathToSave callback. onCreate inflates the layout and finds the name field, then sets up
 * the FileListView and the bottom buttons. The name field must exist first, because list setup
 * already writes into it through updateFilePath. Navigation, selection and path-change events all
 * funnel into updateFilePath, so the field follows the current folder. Song and folder rename or
 * delete goes through InfoManager dialogs and refreshes the list only when the operation reports
 * success.
 */
package com.zenmevel.bandinabox.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.ui.util.BBDialog;
import com.zenmevel.bandinabox.ui.util.FileListView;

public class DropBoxSaveAs extends BBDialog implements FileListView.FileListViewListener,
		FileListView.FileListViewListenerDownload {

	/**
	 * Gets the folder path chosen on Save together with the dialog itself, so the receiver can act
	 * on the dialog once the choice is made.
	 */
	public interface GetFilePathToSave {
		void getFilePathToSave(String path, DropBoxSaveAs dropBoxSaveAs);
	}

	FileListView listView;
	TextView nameField;
	Song song;
	GetFilePathToSave pathListener;

	/**
	 * When true the name field shows the current folder joined with "*.*"; when false it shows the
	 * folder joined with fileName.
	 */
	boolean isMultiple;
	String fileName;

	/**
	 * isMultiple and fileName only decide what the name field shows; they are not used to build
	 * the path that Save sends.
	 */
	public DropBoxSaveAs(Song song, boolean _isMultiple, String _fileName) {
		super("Save As");
		setSize0(du.pctw2px(90), du.pcth2px(80));
		isMultiple = _isMultiple;
		fileName = _fileName;
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_dropsaveas);
		nameField = (TextView) findViewById(R.id.dlgSaveAsName);
		initListView();
		initBottom();
	}

	/**
	 * A song without a file shows only its title. Otherwise the file's UI name is shown and the
	 * list opens at that file's parent folder.
	 */
	void initSong() {
		SongFile sf = song.getSongFile();
		if (sf == null)
			nameField.setText(song.getTitle());
		else {
			nameField.setText(sf.getUIName());
			listView.setRelativePath(sf.getTxtLocalParent());
		}
	}

	void initListView() {
		listView = (FileListView) findViewById(R.id.dlgSaveAsList);
		listView.setFileListViewListener(this);
		listView.setFileListViewListenerDownload(this);
		// The order of this array fixes the indices the detail handlers read: 0 is Rename and 1 is
		// Delete.
		listView.setDetailButtons(null, new String[] { "Rename", "Delete" });
		// Without an available root directory the list keeps whatever root it already had.
		if (FileManager.getSingleton().isRootDirAvailable())
			listView.setRootDirectory(FileManager.getSingleton().getSongsRoot());
		updateFilePath();
	}

	void initBottom() {
		Button btnnew = createButton("*");
		btnnew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// updateFilePath runs as soon as createDir returns, not from the input dialog's OK
				// callback.
				createDir();
				updateFilePath();
			}
		});
		addBottomView(btnnew);

		Button btnup = createButton("Up");
		btnup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listView.goBack();
				updateFilePath();
			}
		});
		addBottomView(btnup);


		// Weight 1 in a LinearLayout parent lets this row take the leftover width. Right gravity
		// then pushes Save and Cancel to the far end, while "*" and Up stay at the start.
		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.MATCH_PARENT,
		                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		ll.setLayoutParams(lp);
		ll.setGravity(Gravity.RIGHT);
		
		
		Button btnsave = createButton("Save");
		btnsave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing an empty name asks the list for the bare current-folder path; the text
				// in the name field is not read. If that path is empty an error is shown and
				// nothing is sent.
				String path = listView.getPathToFolder("");
				if (path.length() == 0) {
					InfoManager.showError("Enter file name");
				} else {
					sendPath(path);
				}
			}
		});
		ll.addView(btnsave);

		ll.addView(createCancelButton("Cancel"));
		addBottomView(ll);

	}
 
	void createDir() {
		InfoManager.showInputDialog("Enter directory name",
				new InfoManager.InputDialogListener() {
					public void dialogOnOK(String text) {
						boolean b = FileManager.getSingleton()
								.createSongDir(listView.getPathToFolder(text));
						if (b)
							listView.updateTable();
						else
							InfoManager.showError("Can't create directory");
					}
				});
	}

	/**
	 * The folder part always comes from the list's current position, so the field must be
	 * refreshed after every move through the folders.
	 */
	void updateFilePath() {
		if(isMultiple) {
			nameField.setText(listView.getPathToFolder("*.*"));
		}
		else {
			nameField.setText(listView.getPathToFolder(fileName));
		}
	}

	void renameDir(final String dirname) {
		InfoManager.showInputDialog("Rename",
				new InfoManager.InputDialogListener() {
					public void dialogOnOK(String text) {
						// Both the old and the new name are resolved against the folder the list
						// is currently showing.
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
						// The renamed file keeps the old file's parent folder under the songs
						// root; only its name becomes the typed text.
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

	@Override
	public void fileListViewOnFileSelected(SongFile file) {
		updateFilePath();
	}

	@Override
	public void fileListViewOnFileDetailClicked(SongFile file, int index) {
		// Index 0 renames and index 1 deletes, matching the order set in initListView; any other
		// index is ignored.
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

	/**
	 * setDropBoxListener must have been called before this runs.
	 */
	public void sendPath(String str) {
		// Closing the dialog is left to the listener, which receives this dialog as its second
		// argument.
		pathListener.getFilePathToSave(str, this);
	}

	@Override
	public void fileListUpdateStringPath() {
		updateFilePath();
		
	}
	public void setDropBoxListener(GetFilePathToSave _pathListener) {
		pathListener = _pathListener;
	}
}
