package com.telbeza.chess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

/**
 * Opened by WebViewActivity for a ".chesstheme" link (the intent data): downloads the theme
 * archive on a worker thread, installs it with Theming, tells the result and finishes.
 */
public class InstallThemeActivity extends Activity implements Runnable {
	static final String TAG = "InstallThemeActivity";

	ProgressDialog loadingDialog;
	String url;

	/**
	 * The message is the string id of the result to show.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingDialog.dismiss();
			Toast.makeText(getApplicationContext(), msg.what, Toast.LENGTH_LONG).show();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getData().toString();
		loadingDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true);
		new Thread(this).start();
	}

	public void run() {
		int result;
		try {
			InputStream in = new URL(url).openStream();
			try {
				Theming.installTheme(this, in);
			} finally {
				in.close();
			}
			result = R.string.theme_installed;
		} catch (Exception e) {
			Log.e(TAG, "Error installing theme " + url, e);
			result = R.string.error_installing_theme;
		}
		handler.sendEmptyMessage(result);
	}
}
