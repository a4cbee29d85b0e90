/*
 * Server menu that shows which server is current and offers to get songs, send the current song,
 * send all new songs, connect and disconnect. Actions that need a server check ServerManager's
 * current server first and show an error when there is none. Sending all new songs takes two
 * steps: a file-list fetch reported through handler, then, on TYPE_OK, an upload of the local
 * songs the server lacks. Each ConnectionDialog it opens reports back through bbDialogDismiss so
 * the indicator is refreshed.
 */
package com.zenmevel.bandinabox.ui.srv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.ServerManager;
import com.zenmevel.bandinabox.core.SyncManager;
import com.zenmevel.bandinabox.core.file.LocalFileList;
import com.zenmevel.bandinabox.core.file.ServerFileList;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.core.util.BBServer;
import com.zenmevel.bandinabox.ui.MainActivity;
import com.zenmevel.bandinabox.ui.util.BBDialog;

import java.util.ArrayList;

public class ServerActionDialog extends BBDialog implements BBDialog.BBDialogListener
{
	TextView indicatorView;
	
	public ServerActionDialog()
	{
		super("Server");
		setSize0(du.pctw2px(70), LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_srvaction);
		initControls();
		addBottomView(createCancelButton("Close"));
	}
	
	private void initControls()
	{
		indicatorView = (TextView)findViewById(R.id.dlgSrvActionIndicator);
		// Set here so the indicator is correct on first show; later changes come from disconnect
		// and bbDialogDismiss.
		updateIndicator();
		
		findViewById(R.id.dlgSrvActionGetSongs).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v)
			{
				onGetSongs();
			}
		});
		findViewById(R.id.dlgSrvActionSendCurrent).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v)
			{
				onSendCurrent();
			}
		});
		findViewById(R.id.dlgSrvActionSendAllNew).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v)
			{
				onSendAllNew();
			}
		});
		findViewById(R.id.dlgSrvActionConnect).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){
				ConnectionDialog dlg = new ConnectionDialog();
				// Registering this dialog as listener makes bbDialogDismiss refresh the indicator
				// when the connection dialog closes.
				dlg.setBBDialogListener(ServerActionDialog.this);
				dlg.show();
			}
		});
		findViewById(R.id.dlgSrvActionDisconnect).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){
				// The indicator is updated right after the reset because nothing else refreshes it
				// on disconnect.
				ServerManager.getSingleton().resetServer();
				updateIndicator();
			}
		});
	}
	
	private void updateIndicator()
	{
		BBServer server = ServerManager.getSingleton().getCurrentServer();
		if( server != null ){
			indicatorView.setText("Server: "+server.getHost());
		}
		else{
			indicatorView.setText("Server: <NO SERVER>");
		}
	}
	
	private void onGetSongs()
	{
		BBServer server = ServerManager.getSingleton().getCurrentServer();
		if( server == null ){
			InfoManager.showError("No server connection");
		}
		else{
			GetSongsDialog dlg = new GetSongsDialog();
			dlg.show();
		}
	}
	
	private void onSendCurrent()
	{
		BBServer server = ServerManager.getSingleton().getCurrentServer();
		if( server == null ){
			InfoManager.showError("No server connection");
		}
		else{
			Song song = MainActivity.getActivity().getCurrentSong();
			SongFile file = song.getSongFile();
			// A song that was never saved (no file), or has unsaved changes, is refused, so only
			// saved file content is uploaded.
			if( file == null || song.isFileChanged() ){
				InfoManager.showError("Before uploading please save current song");
			}
			else{
				// Results arrive as SYNC_UPLOAD, and a false return is reported here.
				if( !SyncManager.getSingleton().uploadSong(file, handler) ){
					InfoManager.showError("Unable to upload current song");
				}
			}
		}
	}
	
	private void onSendAllNew()
	{
		BBServer server = ServerManager.getSingleton().getCurrentServer();
		if( server == null ){
			InfoManager.showError("No server connection");
		}
		else{
			// Fetches the server's list first; the upload happens in onFileList once that list
			// arrives.
			SyncManager.getSingleton().updateFileList(handler);
		}
	}
	
	private void sendAllNewSongs(ServerFileList serverFileList)
	{
		// Local songs are read from the songs root and compared with the server list to find those
		// the server lacks.
		LocalFileList localFileList = new LocalFileList(FileManager.getSingleton().getSongsRoot());
		ArrayList<SongFile> list = serverFileList.getNewLocalSongs(localFileList, true);
		// Each upload outcome comes back as SYNC_UPLOAD, and only errors are shown.
		SyncManager.getSingleton().uploadSongList(list, handler);
	}
	
	private void onUploaded(int type, String info)
	{
		if( type == SyncManager.TYPE_ERROR ){
			InfoManager.showError(info);
		}
	}
	
	private void onFileList(int type, String info)
	{
		if( type == SyncManager.TYPE_OK ){
			ServerFileList serverFileList = SyncManager.getSingleton().getServerFileList();
			sendAllNewSongs(serverFileList);
		}
		else if( type == SyncManager.TYPE_ERROR ){ // Error
			InfoManager.showError(info);
		}
	}
	
	Handler handler = new Handler(){
		@Override public void handleMessage(Message msg)
		{
			if( msg.what == SyncManager.SYNC_UPLOAD ){
				onUploaded(msg.arg1, (String)msg.obj);
			}
			else if( msg.what == SyncManager.SYNC_FILELIST ){
				onFileList(msg.arg1, (String)msg.obj);
			}
		}
	};
	
	/**
	 * Runs whether the connection dialog closed with OK or cancel, so the indicator always matches
	 * ServerManager afterwards.
	 */
	@Override public void bbDialogDismiss(BBDialog dlg, int bbTag, boolean ok)
	{
		updateIndicator();
	}
	
	
	/**
	 * Opens the connection dialog directly, wired like the Connect button so the indicator
	 * refreshes on close.
	 */
	public void showConnectionDialog()
	{
		ConnectionDialog dlg = new ConnectionDialog();
		dlg.setBBDialogListener(this);
		dlg.show();
	}
	
}//end class ServerActionDialog
