package com.zenmevel.bandinabox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmevel.bandinabox.R;

public class WebViewClass extends Activity{
	private WebView webView;
	String code = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webcontent);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		Intent in = getIntent();
		String url = (String) in.getSerializableExtra("url");
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only URLs with this prefix are checked. A code longer than 20 characters is
				// returned with result 1001, and the activity closes.
				if (url.startsWith("http://localhost"))
				{
					code = parseResponseCode(url);	
					if(code.length() > 20)
					{
						Intent result = new Intent();
						result.putExtra("code", code);
						setResult(1001, result);
						finish();
					}
				}
				return false; // let the WebView load the URL itself
			}
		});
	}
	
	/**
	 * Returns the text after the last '='. For example, "a=b=xyz" gives "xyz". With no '=',
	 * lastEquals stays 0 and only the first character is dropped.
	 */
	public String  parseResponseCode(String url){
		int len1 = url.length();
		int lastEquals = 0;
		// position of the last '='
		for (int i = 0; i < len1; i++) {
			char ch1 = url.charAt(i);
			if (ch1 == '='){
				Log.v(null,"HAVE =  "+ i);
				lastEquals = i;
			}
		}
		return url.substring(lastEquals+1, url.length());
	}
}
