/*
 * Coordinates LAN server discovery, the chosen current server with its stored history, and one
 * request at a time against that server, relaying progress to ProgressManager and outcomes to a
 * caller's ConnectionListener. ServerDiscovery calls discoveryServerFound as hosts reply and
 * discoveryNextStep once per interval, and both push a merged list to the DiscoveryListener. A
 * request starts with makeServerRequest as an upload; serverFinish then polls again after 3000 ms
 * while the server is waiting or processing, opens a download connection when it is ready, and
 * completes after that download. A non-null connectionListener marks a request as active, and
 * finishConnection clears it. initialize must run before setCurrentServer or any request, since it
 * sets the observer and wires ProgressManager.
 */
package com.zenmevel.bandinabox.core;

import com.zenmevel.bandinabox.core.observer.BBObserverController;
import com.zenmevel.bandinabox.core.srv.ServerConnection;
import com.zenmevel.bandinabox.core.srv.ServerDiscovery;
import com.zenmevel.bandinabox.core.util.BBServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ServerManager implements ServerDiscovery.DiscoveryListener, ServerConnection.ConnectionListener, ProgressManager.ProgressListener {

	/**
	 * Gets a freshly built merged list on every discovery update.
	 */
	public interface DiscoveryListener {
		void discoveryOnListUpdated(ArrayList<BBServer> servers);
	}
	
	/**
	 * Supplies the progress text for each state, decides whether progress stays visible after
	 * success, and receives the request outcome together with the caller's userMap.
	 */
	public interface ConnectionListener {
		String serverProgressText(int state, int done, int size, Map<String, Object> userMap);
		boolean serverHideProgress(Map<String, Object> userMap);
		void serverFinished(Map<String, Object> userMap, int songCode);
		void serverError(Map<String, Object> userMap, String msg);
		void serverCancelled(Map<String, Object> userMap);
	}
	
	static final int DISCOVERY_INTERVAL = 5000;
	
	public static final int STATE_CONNECTING = 0;
	public static final int STATE_WAITING = 1;	
	public static final int STATE_PROCESSING = 2;
	public static final int STATE_WILLDOWNLOAD = 3;
	public static final int STATE_DOWNLOADING = 4;
	
	public static boolean IS_SILENT = false;

	/**
	 * Created lazily on the first getSingleton call.
	 */
	static ServerManager singleton = null;
	
	private BBObserverController observer;
	
	//discovery variables
	private ServerDiscovery discovery = null;
	private DiscoveryListener discoveryListener = null;
	/**
	 * discoveryList holds hosts seen during the current interval, and discoveryListOld holds hosts
	 * kept at the previous step.
	 */
	private ArrayList<BBServer> discoveryList = null;
	private ArrayList<BBServer> discoveryListOld = null;
	
	//connection variables
	private ServerConnection connection = null;
	private ConnectionListener connectionListener = null;
	//service variables
	private BBServer server;
	//post variables
	private OutputStream connectionOS;
	/**
	 * Passed back unchanged in every listener callback, so the caller can tell which request it
	 * concerns.
	 */
	private Map<String, Object> connectionUserMap;
	//progress variables
	private int connectionState;
	/**
	 * The info value from the last waiting or processing status, passed to the listener as the
	 * done argument while waiting.
	 */
	private int connectionInfoValue;
	private int connectionDataSize;
	private int connectionDataDone;
	//manager logic variables
	private int connectionTask;
	private Timer connectionTimer;
	/**
	 * Status polls made while processing, each adding 5 percent to the shown progress.
	 */
	private int connectionProcessingCount;
	
	public static ServerManager getSingleton() {
		if (singleton == null) singleton = new ServerManager();
		return singleton;
	}
	
	ServerManager() {
	}
	
	protected void initialize(BBObserverController o) {
		observer = o;
		ProgressManager.getSingleton().initialize(this);
	}
	
	//discovery code
	public synchronized void startDiscovery(DiscoveryListener l) {
		// A second start while discovery is running, or a null listener, is ignored.
		if (discovery == null && l != null) {
			discovery = new ServerDiscovery(this);
			discoveryListener = l;
			discoveryList = new ArrayList<BBServer>();
			discovery.start(DISCOVERY_INTERVAL);
		}
	}
	
	public synchronized void stopDiscovery() {
		// Both lists are dropped, so a later start begins with no history.
		if (discovery != null) {
			discovery.stop();
			discovery = null;
			discoveryListener = null;
			discoveryList = null;
			discoveryListOld = null;
		}
	}
	
	/**
	 * Returns a new list holding the union by host, old entries first; a current entry whose host
	 * is already in the old list is skipped. Example: old [A,B] and current [B,C] give [A,B,C].
	 */
	ArrayList<BBServer> discoveryMergeLists() {
		ArrayList<BBServer> newList;
		if (discoveryListOld == null) newList = new ArrayList<BBServer>(discoveryList);
		else {
			newList = new ArrayList<BBServer>(discoveryListOld);
			for (BBServer s : discoveryList) {
				boolean found = false;
				for (BBServer s2 : newList) {
					if (s.getHost().equals(s2.getHost())) { found = true; break; }
				}
				if (!found) newList.add(s);
			}
		}
		return newList;
	}
	
	/**
	 * Ages the lists at the end of an interval: old hosts not seen again are removed, seen ones
	 * keep their old object, and new hosts move into the old list. Example: old [A,B], current
	 * [B,C]: B matches and leaves current, A is removed, C is appended, giving old [B,C] and an
	 * empty current. The backward loop keeps index removal from skipping entries.
	 */
	void discoveryListUpdate() {
		if (discoveryListOld != null) {
			int ni = discoveryListOld.size();
			for (int i = ni - 1; i >= 0; i--) {
				BBServer sd = discoveryListOld.get(i);
				int index = -1;
				int nj = discoveryList.size();
				for (int j = 0; j < nj; j++) {
					BBServer s = discoveryList.get(j);
					if (s.getHost().equals(sd.getHost())) { index = j; break; }
				}
				if (index == -1) discoveryListOld.remove(i);
				else discoveryList.remove(index);
			}
			discoveryListOld.addAll(discoveryList);
			discoveryList.clear();
		} else {
			discoveryListOld = discoveryList;
			discoveryList = new ArrayList<BBServer>();
		}
	}
	
	//discovery delegate
	public synchronized void discoveryNextStep() {
		discoveryListUpdate();
		discoveryListener.discoveryOnListUpdated(discoveryMergeLists());
	}
	
	/**
	 * A host already in the old list still appears once in the reported list, because of the
	 * merge.
	 */
	public void discoveryServerFound(BBServer s) {
		discoveryList.add(s);
		discoveryListener.discoveryOnListUpdated(discoveryMergeLists());
	}
	
	//server functions
	public void setCurrentServer(BBServer srv) {
		// A null server clears the current one and notifies observers of disconnection.
		if (srv != null) {
			server = srv;
			//add server to past server list if needed
			ArrayList<BBServer> list = getPastServers();
			boolean found = false;
			for (BBServer s : list) {
				if (s.getHost().equals(srv.getHost())) {
					// Matching is by host; the stored name is refreshed only when the new one is
					// non-null.
					if (srv.getName() != null) s.setName(srv.getName());
					found = true;
					break;
				}
			}
			if (!found) list.add(srv);
			setPastServers(list);
			//last password
			SettingsManager.getSingleton().setStringForKey("serverpasswd", server.getPassword());
			observer.sendServerConnected(true);
		} else resetServer();
	}
	
	public void resetServer() {
		resetServer(true);
	}
	
	/**
	 * Passing false clears the server without telling observers.
	 */
	protected void resetServer(boolean notify) {
		server = null;
		if (notify) observer.sendServerConnected(false);
	}
	
	public BBServer getCurrentServer() {
		return server;
	}
	
	public String getLastPassword() {
		// Falls back to "admin" when no password has been stored.
		return SettingsManager.getSingleton().getStringForKey("serverpasswd", "admin");
	}
	
	/**
	 * Clears the current server, notifying observers, and erases the stored history.
	 */
	public void reset() {
		setCurrentServer(null);
		SettingsManager.getSingleton().setObjectForKey("serverlist", null);
	}
	
	/**
	 * Entries without a host or password are dropped, and any failure while reading or casting the
	 * stored list yields an empty list.
	 */
	public ArrayList<BBServer> getPastServers() {
		ArrayList<BBServer> ret = new ArrayList<BBServer>();
		try {
			ArrayList<BBServer> temp = (ArrayList<BBServer>)SettingsManager.getSingleton().getObjectForKey("serverlist");
			if (temp != null) {
				for (BBServer s : temp) {					
					if ((s != null) && (s.getHost()!= null) && (s.getPassword()!= null)) {
						ret.add(s);
					}
				}
			}
		} catch (Exception e)
		{				
		}		
		return ret;
	}
	
	void setPastServers(ArrayList<BBServer> list) {
		SettingsManager.getSingleton().setObjectForKey("serverlist", list);
	}
	
	//server connection code
	public void makeServerRequest(String request, OutputStream os, ConnectionListener l, Map<String, Object> userMap) {
		byte[] buf = null;
		// A null string passes null bytes on to the byte overload.
		if (request != null) {
			try {
				buf = request.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
			}	
		}
		makeServerRequest(buf, os, l, userMap);
	}
	
	public synchronized void makeServerRequest(byte[] request, OutputStream os, ConnectionListener l, Map<String, Object> userMap) {
		// Ignored when a request is already active, the listener is null or no server is set; in
		// that case the caller gets no callback.
		if (connectionListener == null && l != null && server != null) {
			// Sleep stays disabled and progress stays shown until finishConnection is called with
			// hideProgress true.
			BBManager.getSingleton().enableSleep(false);
			ProgressManager.getSingleton().show(); //show progress
			//start creating connection
			connectionOS = os;
			connectionTask = 0;
			connectionState = STATE_CONNECTING;
			connectionUserMap = userMap;
			connectionListener = l;
			connectionProcessingCount = 0;
			createConnection(ServerConnection.REQUEST_UPLOAD, request);
		}
	}

	void createConnection(int requestType, byte[] data) {
		// Each step of a request uses a new ServerConnection, and the progress display is
		// refreshed for the current state.
		connection = new ServerConnection(server, this);
		connection.connect(server.getPassword(), requestType, connectionTask, data);
		updateProgress();
	}

	/**
	 * Clears the connection, cancels any pending poll and returns the listener after clearing it,
	 * so the listener's callback may start a new request. With false, progress stays visible and
	 * sleep stays disabled.
	 */
	ConnectionListener finishConnection(boolean hideProgress) {
		if (hideProgress) {
			BBManager.getSingleton().enableSleep(true);
			ProgressManager.getSingleton().hide();
		}
		connection = null;
		if (connectionTimer != null) { connectionTimer.cancel(); connectionTimer = null; }
		ConnectionListener l = connectionListener;
		connectionListener = null;
		return l;
	}

	/**
	 * Returns null when no connection is open.
	 */
	synchronized ConnectionListener cancelConnection() {
		ConnectionListener ret = null;
		if (connection != null) {
			connection.cancel();
			ret = finishConnection(true);
		}
		return ret;
	}
	
	void setProgressText(String text) {
		ProgressManager.getSingleton().setText(text);
	}
	
	void setProgressPercent(int percent) {
		ProgressManager.getSingleton().setProgress(percent);
	}
	
	void updateProgress() {
		String text = null;
		int percent = 0;
		// Percent by state: connecting 0, waiting 20, processing 30 plus 5 per poll, ready with a
		// stream 0 and without 90, downloading with a stream the real ratio and without 100.
		switch (connectionState) {
		case STATE_CONNECTING:
			text = connectionListener.serverProgressText(STATE_CONNECTING, 0, 0, connectionUserMap);
			percent = 0;
			break;
		case STATE_WAITING:
			text = connectionListener.serverProgressText(STATE_WAITING, connectionInfoValue, 0, connectionUserMap);
			percent = 20;
			break;
		case STATE_PROCESSING:
			text = connectionListener.serverProgressText(STATE_PROCESSING, 0, 0, connectionUserMap);
			// Example: 3 polls give 45; from 12 polls on the value is capped at 90.
			percent = 30 + 5 * connectionProcessingCount;
			if (percent > 90) percent = 90;
			break;
		case STATE_WILLDOWNLOAD:
			text = connectionListener.serverProgressText(STATE_WILLDOWNLOAD, connectionDataDone, connectionDataSize, connectionUserMap);
			percent = 0;
			if (connectionOS == null) percent = 90; 
			break;
		case STATE_DOWNLOADING:
			text = connectionListener.serverProgressText(STATE_DOWNLOADING, connectionDataDone, connectionDataSize, connectionUserMap);
			percent = 100;
			if (connectionOS != null) percent = getDownloadPercent();
			break;
		}
		setProgressText(text);
		setProgressPercent(percent);
	}
	
	int getDownloadPercent() {
    	// Example: 512 of 2048 bytes gives 25. With a size of 0, 0/0 is NaN, which the int cast
    	// turns into 0.
    	return (int)(100.0f * ((float)connectionDataDone / (float)connectionDataSize));
	}
	
    // ServerConnection.ConnectionListener interface methods
    public synchronized void serverWillReadData(int data_size) {
    	// The downloading state lets serverFinish recognise that the next ready status ends a
    	// download.
    	connectionState = STATE_DOWNLOADING;
    	connectionDataDone = 0;
    	connectionDataSize = data_size;
		updateProgress();
    }
    
    public void serverNextData(byte[] buf, int cnt) {
    	try {
    		// Without an output stream the bytes are only counted. A failed write cancels the
    		// connection and reports an error.
    		if (connectionOS != null) connectionOS.write(buf, 0, cnt);
    		connectionDataDone = connectionDataDone + cnt;
			updateProgress();
    	} catch (IOException e) {
    		cancelConnection().serverError(connectionUserMap, "Unable to save data");
    	}
    }
    
    public void serverError(String error) {
    	// Progress is hidden and the request released before the listener hears of the error.
    	finishConnection(true).serverError(connectionUserMap, error);
    }
    
    public void serverFinish(int task, int status, int info) {
    	//see if anything else needs to be done - processing or waiting status means we retry after 3sec
    	connectionTask = task;
    	if (status == ServerConnection.STATUS_READY) {
    		// Ready after downloading means the data is complete, so the stream is closed before
    		// success is reported.
    		if (connectionState == STATE_DOWNLOADING) { //we downloaded the data, close data writer
    			boolean ok = false;
    			try {
    				if (connectionOS != null) connectionOS.close();
    				ok = true;
    			} catch (IOException e) {
    	    		cancelConnection().serverError(connectionUserMap, "Unable to save data");
    			}
    			if (ok) {
    				// The listener decides whether progress stays visible, for example when it
    				// starts follow-on work.
    				boolean hideProgress = connectionListener.serverHideProgress(connectionUserMap);
    				finishConnection(hideProgress).serverFinished(connectionUserMap, info);
    			}
    		} else { //we are waiting for data to start downloading, and have it now
    			// Stops the timer that has already fired. Then the result is fetched on a new
    			// connection of type 1.
    			if (connectionTimer != null) { connectionTimer.cancel(); connectionTimer = null; }
    			// Byte counters reset before the download connection sends its size.
    			connectionState = STATE_WILLDOWNLOAD;
    			connectionDataSize = 0;
    			connectionDataDone = 0;
				updateProgress();
				createConnection(ServerConnection.REQUEST_DOWNLOAD, null);
    		}
    	} else if (status == ServerConnection.STATUS_PROCESSING) { //processing
			// Processing: the status is polled again with a new connection after 3000 ms.
			connectionState = STATE_PROCESSING;
			//kick off timer for 3 sec and do request
			connectionInfoValue = info;
			updateProgress();
			// The timer task first checks connectionListener under the manager's lock, so a request
			// finished or cancelled during the 3000 ms delay does not reconnect.
			if (connectionTimer != null) connectionTimer.cancel();
			connectionTimer = new Timer();
			connectionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (ServerManager.this) {
						if (connectionListener != null)	{
							// Only polls made in the processing state raise the progress
							// percentage.
							if (connectionState == STATE_PROCESSING) connectionProcessingCount++;
							createConnection(ServerConnection.REQUEST_STATUS, null);
						}
					}
				}
			}, 3000); 
    	} else { //waiting
			// Any other status is treated as waiting, with info shown as the queue value.
			connectionState = STATE_WAITING;
			connectionInfoValue = info;
			updateProgress();
			if (connectionTimer != null) connectionTimer.cancel();
			connectionTimer = new Timer();
			connectionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (ServerManager.this) {
						if (connectionListener != null)	{
							if (connectionState == STATE_PROCESSING) connectionProcessingCount++;
							createConnection(ServerConnection.REQUEST_STATUS, null);
						}
					}
				}
			}, 3000); 
    	}
    }
	
    /**
     * Called when the user cancels from the progress display; it aborts the connection and reports
     * the cancellation.
     */
    public void onProgressCancel() {
    	cancelConnection().serverCancelled(connectionUserMap);
    }
	
}
