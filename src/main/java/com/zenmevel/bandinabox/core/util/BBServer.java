package com.zenmevel.bandinabox.core.util;

import java.io.Serializable;

/**
 * A desktop server the app connects to: its address, name, password and the identity it
 * announces in discovery. Stored in the settings through ObjectSerializer.
 */
public class BBServer implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host;
	private String name;
	private String password;
	private String uuid;
	private int version;

	public BBServer(String host, String name) {
		this.host = host;
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
