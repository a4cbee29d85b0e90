/*
 * Lets the user pick or type a server address and connect to it. Opening the dialog starts
 * discovery. Each discovery update, and each press of the past-servers button, posts a message to
 * listHandler. That handler rebuilds mergedList from the discovered and past lists and refreshes
 * the list view. Tapping a row copies its host into the address field, and OK looks that host up,
 * sets a password and hands the server to ServerManager. srvObserver then waits for the connect or
 * disconnect result, and only a successful connection completes the dialog's OK.
 */
package com.zenmevel.bandinabox.ui.srv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.BBManager;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.ServerManager;
import com.zenmevel.bandinabox.core.observer.ServerManagerObserver;
import com.zenmevel.bandinabox.core.util.BBServer;
import com.zenmevel.bandinabox.ui.util.BBDialog;

import java.util.ArrayList;

public class ConnectionDialog extends BBDialog implements ServerManager.DiscoveryListener
{
	/**
	 * Latest list from discovery, written by discoveryOnListUpdated while holding the instance
	 * lock that mergeLists also takes.
	 */
	ArrayList<BBServer> currentList = null;
	/**
	 * What the adapter shows, replaced only inside listHandler. It is null until the first
	 * rebuild, which getCount treats as zero rows.
	 */
	ArrayList<BBServer> mergedList = null;
	/**
	 * Servers from ServerManager's past list, loaded only when the past-servers button is pressed.
	 */
	ArrayList<BBServer> pastList = null;
	
	EditText addressField;
	ListView listView;
	
	public ConnectionDialog()
	{
		super("Server Connection");
		setSize0(du.pctw2px(90), du.pcth2px(80));
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_connection);
		initControls();
		addBottomView(createOKButton("OK"));
		addBottomView(createCancelButton("Cancel"));
		// This dialog is the discovery listener, so updates arrive through discoveryOnListUpdated
		// until dismiss stops discovery.
		ServerManager.getSingleton().startDiscovery(this);
	}
	
	private void initControls()
	{
		addressField = (EditText)findViewById(R.id.dlgConnectionIP);
		
		View btn = findViewById(R.id.dlgConnectionPast);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				loadPastServers();
			}
		});
		
		listView = (ListView)findViewById(R.id.dlgConnectionList);
		listView.setAdapter(new BaseAdapter()
		{
			@Override public int getCount()
			{
				return mergedList==null?0:mergedList.size();
			}
			
			@Override public Object getItem(int position) { return null; }
			
			@Override public long getItemId(int position) { return 0; }
			
			@Override public View getView(int position, View convertView, ViewGroup parent)
			{
				// Recycled rows are reused, and the cast relies on the root of the cell layout
				// being a ServerCell.
				ServerCell cell = (ServerCell)convertView;
				if( cell == null ){
					cell = (ServerCell)getInflater().inflate(R.layout.dlg_connection_cell, parent, false);
				}
				
				BBServer srv = mergedList.get(position);
				cell.setIP(srv.getHost());
				cell.setName(srv.getName());
				
				return cell;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Selecting a row only fills the address field; connecting still waits for OK.
				String ip = mergedList.get(position).getHost();
				addressField.setText(ip);
			}
		});
	}
	
	private void loadPastServers()
	{
		pastList = ServerManager.getSingleton().getPastServers();
		listHandler.sendEmptyMessage(0);
	}
	
	@Override public void dismiss()
	{
		// Discovery is stopped first so no list update is posted for a dialog that is going away,
		// and a pending connection's result no longer reaches it.
		ServerManager.getSingleton().stopDiscovery();
		BBManager.getSingleton().getObserverController().removeObserver(srvObserver);
		super.dismiss();
	}
	
	/**
	 * This only stores the list and posts a rebuild, so the adapter is never touched from the
	 * caller's thread.
	 */
	@Override public synchronized void discoveryOnListUpdated(ArrayList<BBServer> list)
	{
		currentList = list;
		listHandler.sendEmptyMessage(0);
	}
	
	private Handler listHandler = new Handler(){
		@Override public void handleMessage(Message msg)
		{
			// The rebuild runs on the Handler's looper thread, so mergedList changes and the
			// adapter notification happen together on the thread that draws the rows.
			mergedList = new ArrayList<>(mergeLists());
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	};
	
	// Discovered servers first, then past servers whose host is not already listed
	private synchronized ArrayList<BBServer> mergeLists()
	{
		ArrayList<BBServer> list;
		// With nothing discovered yet, the past list is shown alone, or an empty list if there is
		// none.
		if( currentList == null ){
			if( pastList != null ){
				list = new ArrayList<>(pastList);
			}
			else{
				list = new ArrayList<>();
			}
		}
		else{
			list = new ArrayList<>(currentList);
			if( pastList != null ){
				for(BBServer s : pastList){
					boolean found = false;
					// Past entries already appended are checked too, so a host repeated within
					// pastList is added only once.
					for(BBServer i : list){
						if( s.getHost().equals(i.getHost()) ){
							found = true;
							break;
						}
					}
					if( !found )
						list.add(s);
				}
			}
		}
		return list;
	}
	
	private BBServer getServer(String ip)
	{
		if( mergedList != null ){
			for(BBServer srv : mergedList){
				if( srv.getHost().equals(ip) )
					return srv;
			}
		}
		return new BBServer(ip, null);
	}
	
	
	@Override public void ok()
	{
		String addr = addressField.getText().toString();
		// An empty field stops here with an error and the dialog stays open.
		if( addr.length() == 0 ){
			InfoManager.showError("Please enter IP address");
		}
		else{
			BBServer server = getServer(addr);
			String passwd = ServerManager.getSingleton().getLastPassword();
			// The last password used is tried first; when it is empty, "admin" is sent instead.
			if( passwd.length() > 0 ){
				tryConnect(server, passwd);
			}
			else{
				tryConnect(server, "admin");
			}
		}
	}
	
	
	
	private void tryConnect(BBServer server, String passwd)
	{
		server.setPassword(passwd);
		// The observer is registered before setCurrentServer so that a result reported during that
		// call is not missed.
		BBManager.getSingleton().getObserverController().addObserver(srvObserver);
		ServerManager.getSingleton().setCurrentServer(server);
	}
	
	private ServerManagerObserver srvObserver = new ServerManagerObserver(){
		@Override public void onServerDisconnected(String error)
		{
			// Only this exact message, compared ignoring case, leads to a password prompt. The
			// observer stays registered so the retry's result is seen too, while any other
			// disconnect unregisters it and leaves the dialog open.
			if( error.equalsIgnoreCase("Authentication error. Password is incorrect") ){
				final BBServer server = getServer(addressField.getText().toString());
				InfoManager.showInputDialog("Enter password", "", false, new InfoManager.InputDialogListener(){
					@Override public void dialogOnOK(String password)
					{
						tryConnect(server, password);
					}
				});
			}
			else
			{
				BBManager.getSingleton().getObserverController().removeObserver(this);
			}
		}
		
		
		@Override public void onServerConnected()
		{
			BBManager.getSingleton().getObserverController().removeObserver(this);
			// Calls BBDialog's ok rather than this class's override, so the base OK handling runs
			// once connected instead of starting another attempt.
			ConnectionDialog.super.ok();
		}
	};
	
}//end class ConnectionDialog
