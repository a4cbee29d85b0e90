// Stand-in for the Dropbox Android SDK's AndroidAuthSession; not the real service or its sign-in.
package com.dropbox.client2.android;

import java.net.URI;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;

import android.content.Context;

import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

/**
 * A session for the real DropboxAPI that talks to the stand-in cloud server named by the system
 * property {@value #URL_PROPERTY} (default {@value #DEFAULT_URL}). The real client builds
 * https://api.dropbox.com:443/... and https://api-content.dropbox.com:443/... URLs; the HTTP
 * client of this session routes every one of them to that server's plain HTTP port.
 * There is no sign-in page: startAuthentication links at once by asking the server for an access
 * token (POST /1/oauth/access_token), which the server checks on every later request.
 */
public class AndroidAuthSession extends AbstractSession {
	public static final String URL_PROPERTY = "stub.cloud.url";
	public static final String DEFAULT_URL = "http://127.0.0.1:8766";

	private AccessTokenPair pending;
	private String uid;
	private boolean routed;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	/** Links at once: the stand-in server hands out the access token that a sign-in would. */
	public void startAuthentication(Context context) {
		pending = null;
		try {
			Map<String, String> m = RESTUtility.parseAsQueryString(RESTUtility.streamRequest(
					RESTUtility.RequestMethod.POST, getAPIServer(), "/oauth/access_token", 1, null, this).response);
			String key = m.get("oauth_token"), secret = m.get("oauth_token_secret");
			if (key != null && secret != null) {
				pending = new AccessTokenPair(key, secret);
				uid = m.get("uid");
			}
		} catch (DropboxException e) {
			pending = null;
		}
	}

	public boolean authenticationSuccessful() {
		return pending != null;
	}

	/** Takes the token got by startAuthentication; returns the user id. */
	public String finishAuthentication() throws IllegalStateException {
		if (pending == null) throw new IllegalStateException("Authentication was not successful");
		setAccessTokenPair(pending);
		pending = null;
		return uid;
	}

	@Override
	public synchronized HttpClient getHttpClient() {
		HttpClient client = super.getHttpClient();
		if (!routed && client instanceof DefaultHttpClient) {
			URI u = URI.create(System.getProperty(URL_PROPERTY, DEFAULT_URL));
			final HttpRoute route = new HttpRoute(new HttpHost(u.getHost(), u.getPort() < 0 ? 80 : u.getPort(), "http"));
			((DefaultHttpClient) client).setRoutePlanner((target, request, context) -> route);
			routed = true;
		}
		return client;
	}
}
