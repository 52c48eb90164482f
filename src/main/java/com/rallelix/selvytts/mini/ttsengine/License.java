/*
 * Screen that shows the bundled "licences.html" asset in a zoomable WebView. onCreate reads the
 * asset whole into a string before loading it, and onKeyDown lets Back step through the WebView's
 * page history before it closes the screen.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class License extends Activity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		setTitle(getString(R.string.License_Title));

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
		mWebView.getSettings().setUseWideViewPort(true);
		// Starts at 250 percent, and the built-in zoom controls let the user change it.
		mWebView.setInitialScale(250);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);

		String licenseDesc = null;

		Context farContext = this.getApplicationContext();
		Resources resources = farContext.getResources();
		AssetManager assetmanager = resources.getAssets();
		String assetsFileName = "licences.html";

		InputStream in = null;
		try {
			in = assetmanager.open(assetsFileName);
			// available() serves as the full length, and a single read fills the buffer. If the
			// read returns nothing, licenseDesc stays null and the WebView gets no text.
			int size = in.available();
			byte[] buffer = new byte[size];
			int n = in.read(buffer);
			if (n > 0) {
				licenseDesc = new String(buffer, "UTF-8");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable asset shows this message instead.
			licenseDesc = "Not Find License File!!";
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Given with a base URL, the page is shown as it is: loadData would read '%' and '#' in
		// the text as URL escapes.
		mWebView.loadDataWithBaseURL(null, licenseDesc, "text/html", "UTF-8", null);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Back returns to the previous page inside the WebView, e.g. after following a link in the
		// license text. With no history, the default handling takes over and closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			bRet = true;
		}

		else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
}
