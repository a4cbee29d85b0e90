/*
 * Wraps a private Android SharedPreferences file with typed getters and setters, storing objects
 * as strings through ObjectSerializer; every setter commits at once. On top of these it keeps a
 * list of posted servers keyed by uuid and a single last server. The singleton is built lazily,
 * and its constructor reads MainActivity.getActivity(), so the first getSingleton call needs that
 * activity to be available.
 */
package com.zenmevel.bandinabox.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmevel.bandinabox.core.util.BBServer;
import com.zenmevel.bandinabox.core.util.ObjectSerializer;
import com.zenmevel.bandinabox.ui.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SettingsManager 
{
	static SettingsManager singleton = null;
	
	static final String SETTINGS_NAME	= "settings";
	private final static String SERVER_POST_KEY = "post servers";
	private final static String LAST_SERVER = "last server";
	//preferences variables
	SharedPreferences preferences;
	
	public static SettingsManager getSingleton() 
	{
		if (singleton == null) singleton = new SettingsManager();
		return singleton;
	}
	
	SettingsManager() 
	{
		loadSettings();
	}

	//methods for reading and writing data
	private void loadSettings() 
	{
		preferences  =  MainActivity.getActivity().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);		
	}

	public int getIntForKey(String key, int def) 
	{		
		return preferences.getInt(key, def);
	}
	public void setIntForKey(String key, int val) 
	{
		preferences.edit().putInt(key, val).commit();			
	}

	public String getStringForKey(String key, String def) 
	{		
		return preferences.getString(key, def);
	}
	public void setStringForKey(String key, String val) 
	{
		preferences.edit().putString(key, val).commit();
	}
	
	/**
	 * Reads the stored string and turns it back into an object with ObjectSerializer.
	 */
	public Object getObjectForKey(String key) 
	{
		String s = getStringForKey(key, null);
		return ObjectSerializer.deserialize(s);
	}
	
	/**
	 * The value is stored as its serialized string form under the key.
	 */
	public void setObjectForKey(String key, Serializable val) 
	{
		setStringForKey(key, ObjectSerializer.serialize(val));
	}

	public boolean getBooleanForKey(String key, boolean def) 
	{
		return preferences.getBoolean(key, def);
	}
	
	public void setBooleanForKey(String key, boolean val) 
	{
		preferences.edit().putBoolean(key, val).commit();
	}

	/**
	 * Returns the stored list, or a new empty list that is not saved until saveBBserver writes
	 * one.
	 */
	public ArrayList<BBServer> getPostServers()
	{
		ArrayList<BBServer> serverList;
		Object o = SettingsManager.getSingleton().getObjectForKey(SERVER_POST_KEY);
		if( o != null )
			serverList = (ArrayList<BBServer>)o;
		else
			serverList = new ArrayList<BBServer>();	
		
		return serverList;
	}
	
	/**
	 * Matches stored entries by uuid and updates name and host when they differ ignoring case; an
	 * unmatched server is appended. The list is written back only if something changed, so
	 * renaming "Studio" to "studio" saves nothing.
	 */
	public void saveBBserver(BBServer server)
	{
		ArrayList<BBServer> serverList;
		Object o = SettingsManager.getSingleton().getObjectForKey(SERVER_POST_KEY);
		boolean isNeedSave = false;
		//load already existed servers
		if( o != null )
		{
			serverList = (ArrayList<BBServer>)o;
			
			Iterator iter = serverList.iterator();
			boolean isExistServer = false;
			//find server by its uuid
			while( iter.hasNext() )
			{
				BBServer s = (BBServer) iter.next();
				//if server exists, just need to update name and host
				if( s.getUuid() == server.getUuid())
				{
					isExistServer = true;						
					//update name of server if it changes
					if( !s.getName().equalsIgnoreCase(server.getName()) )
					{
						s.setName(server.getName());
						isNeedSave = true;
					}
					//update host of server if it changes
					if( !s.getHost().equalsIgnoreCase(server.getHost()) )
					{
						s.setHost(server.getHost());
						isNeedSave = true;												
					}
				}								
			}					
			//add current server to the list if needed
			if( !isExistServer )
			{
				serverList.add(server);
				isNeedSave = true;
			}			
		}
		else 
		{
			isNeedSave = true;
			serverList = new ArrayList<BBServer>();
			serverList.add(server);
		}
		//save current servers to the preferences
		if( isNeedSave)
			setObjectForKey(SERVER_POST_KEY, serverList);
	}
	
	public void saveLastServer(BBServer server)
	{	
		setObjectForKey(LAST_SERVER,server);
	}
	
	/**
	 * Returns null when no last server has been stored.
	 */
	public BBServer getLastServer()
	{
		BBServer server;		
		Object o = SettingsManager.getSingleton().getObjectForKey(LAST_SERVER);
		if( o != null )
			server = (BBServer)o;
		else
			server = null;
		return server;
	}
}
