/*
 * Shows the server's song list and downloads songs from it. After onCreate, a MESSAGE_INIT message
 * is re-posted every 500 ms until the dialog is showing; then the cached server list is shown or a
 * refresh is requested. The same handler receives SyncManager's file-list and download results,
 * with the result type in arg1 and a text in obj, and updates the list view or shows the error. A
 * song tapped in the list is downloaded after a confirmation, with a second question when it
 * already exists on the device.
 */
package com.zenmevel.bandinabox.ui.srv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.SyncManager;
import com.zenmevel.bandinabox.core.file.ServerFileList;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.ui.util.BBDialog;
import com.zenmevel.bandinabox.ui.util.FileListView;

import java.util.ArrayList;

public class GetSongsDialog extends BBDialog implements FileListView.FileListViewListener
{
	/**
	 * Poll code for the wait-until-shown loop; it has to differ from SyncManager's SYNC_ codes,
	 * since both share this handler.
	 */
	private static final int MESSAGE_INIT = 123123;
	
	private FileListView listView;
	
	public GetSongsDialog()
	{
		super("Get Songs from Server");
		setSize0(du.pctw2px(90), du.pcth2px(80));
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_getsongs);
		initContent();
		initBottom();
		// Starts the poll that loads data once the dialog is on screen.
		handler.sendEmptyMessageDelayed(MESSAGE_INIT, 500);
	}
	
	@Override public void dismiss()
	{
		// A poll still pending for a dialog closed before it showed is dropped with it.
		handler.removeMessages(MESSAGE_INIT);
		super.dismiss();
	}
	
	private void initContent()
	{
		listView = (FileListView)findViewById(R.id.dlgGetSongsList);
		listView.setFileListViewListener(this);
	}
	
	private void initBottom()
	{
		Button up = createButton("Up");
		up.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){
				listView.goBack();
			}
		});
		addBottomView(up);
		
		Button refresh = createButton("Refresh");
		refresh.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){
				onRefresh();
			}
		});
		addBottomView(refresh);
		
		// Weight 1 lets this wrapper take the spare space left by the other bottom buttons, and
		// the Get All button then fills the wrapper.
		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		layoutParams.weight = 1;
		ll.setLayoutParams(layoutParams);
		ll.setGravity(Gravity.CENTER);
		ll.setPadding(du.dp2px(6), 0, du.dp2px(6), 0);
		
		Button get = createButton("Get All");
		// The cast relies on createButton having set LinearLayout params; only the width is
		// changed, in place.
		LinearLayout.LayoutParams getLayoutParams = (LinearLayout.LayoutParams)get.getLayoutParams();
		getLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		get.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){
				onGetAll();
			}
		});
		ll.addView(get);
		addBottomView(ll);
		
		addBottomView(createOKButton("Close"));
	}
	
	
	private void initData()
	{
		// A list fetched earlier is reused, and only when none is cached is a fetch started, whose
		// result returns as SYNC_FILELIST.
		ServerFileList list = SyncManager.getSingleton().getServerFileList();
		if( list != null ){
			listView.setServerFileList(list);
		}
		else{
			onRefresh();
		}
	}
	
	private void onRefresh()
	{
		SyncManager.getSingleton().updateFileList(handler);
	}
	
	private void onGetAll()
	{
		// A null result is ignored with no message, while an empty one means every server song is
		// already on the device.
		ArrayList<SongFile> list = listView.getNewSongs(true);
		if( list != null ){
			if( list.size() == 0 ){
				InfoManager.showMessage("All songs on server are already on the device.");
			}
			else{
				// Progress and errors come back through handler as SYNC_DOWNLOAD messages.
				SyncManager.getSingleton().downloadSongList(list, handler);
			}
		}
	}
	
	
	Handler handler = new Handler(){
		@Override public void handleMessage(Message msg)
		{
			if( msg.what == MESSAGE_INIT ){
				// Wait until the dialog is shown before loading the list
				if( isShowing() ){
					initData();
				}
				else{
					sendEmptyMessageDelayed(MESSAGE_INIT, 500);
				}
			}
			else if( msg.what == SyncManager.SYNC_FILELIST ){
				onFileList(msg.arg1, (String)msg.obj);
			}
			else if( msg.what == SyncManager.SYNC_DOWNLOAD ){
				onDownload(msg.arg1, (String)msg.obj);
			}
		}
	};
	
	private void onFileList(int type, String string)
	{
		// Result types other than TYPE_OK and TYPE_ERROR are ignored.
		if( type == SyncManager.TYPE_OK ){
			ServerFileList list = SyncManager.getSingleton().getServerFileList();
			listView.setServerFileList(list);
		}
		else if( type == SyncManager.TYPE_ERROR ){
			InfoManager.showError(string);
		}
	}
	
	private void onDownload(int type, String string)
	{
		if( type == SyncManager.TYPE_ERROR ){
			InfoManager.showError(string);
		}
		// The table is refreshed after every download message, errors included, so each row's
		// local state is redrawn.
		listView.updateTable();
	}
	
	private void download(SongFile file)
	{
		// Only a false return is reported here; later failures arrive as SYNC_DOWNLOAD messages.
		if( !SyncManager.getSingleton().downloadSong(file, handler) ){
			InfoManager.showError("Unable to download song");
		}
	}
	
	private void downloadOrAskExisting(final SongFile file)
	{
		// isTxtExists decides whether the replace question is asked, and answering No to either
		// question does nothing.
		if( file.isTxtExists() ){
			InfoManager.showYesNoDialog("Replace existing song on device?", new InfoManager.YesNoDialogListener(){
				@Override public void dialogOnYes()
				{
					download(file);
				}
				
				@Override public void dialogOnNo() { }
			});
		}
		else{
			download(file);
		}
	}
	
	@Override public void fileListViewOnFileSelected(final SongFile file)
	{
		InfoManager.showYesNoDialog("Download song from server?", new InfoManager.YesNoDialogListener(){
			@Override public void dialogOnYes()
			{
				downloadOrAskExisting(file);
			}
			
			@Override public void dialogOnNo() { }
		});
	}
	
	/**
	 * Detail taps on folders and files have no action in this dialog.
	 */
	@Override public void fileListViewOnDirDetailClicked(String dirname, int cellIndex)
	{
	}
	
	@Override public void fileListViewOnFileDetailClicked(SongFile bbFile, int cellIndex)
	{
	}
	
}//end class GetSongsDialog
