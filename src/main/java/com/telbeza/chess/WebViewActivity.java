package com.telbeza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebViewActivity extends Activity implements DialogInterface.OnClickListener {

	final static String TAG = "HelpActivity";

	AlertDialog errorDialog;
	
	TextView title;
	String titleText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		// Both "title" and "url" extras are required; without them finish() is called, though
		// onCreate still runs to the end.
		if(!this.getIntent().getExtras().containsKey("title")) {
			this.finish();
		} else {
			this.titleText=(String)this.getIntent().getExtras().get("title");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);	
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setTitle(R.string.webview_error_title);
		builder.setMessage(R.string.webview_error_message);
		this.errorDialog = builder.create();
		
		setContentView(R.layout.webview);
		
		title=(TextView)findViewById(R.id.Title);
				
		WebView webView=(WebView)findViewById(R.id.WebView);
		
		webView.getSettings().setJavaScriptEnabled(true);
				
		webView.setWebChromeClient(new WebChromeClient() {

			// The title shows the loading text on every progress step until progress reaches 100.
			public void onProgressChanged(WebView view, int progress) {		
				title.setText(R.string.loading);
				if(progress==100) {					
					title.setText(titleText);
				}
			}			
		});

		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, 
					String description, String failingUrl) {
				errorDialog.show();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret;
				Log.d(TAG,"shouldOverrideUrlLoading("+url+")");
			
				// Any URL containing ".html" stays inside this WebView, loaded here once.
				if(url.contains(".html")) {
					view.loadUrl(url);
					ret=true;
				} else if(url.contains(".chesstheme")) {							
					final Intent installThemeIntent = new Intent(getApplicationContext(), InstallThemeActivity.class);
					installThemeIntent.setData(Uri.parse(url));
					startActivity(installThemeIntent);					
					ret=true;
				} else {
					// Every other link is handed to an external app via ACTION_VIEW.
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(viewIntent);
					ret=true;
				}
				return ret;
			}

		});		
		
		if(!this.getIntent().getExtras().containsKey("url")) {
			this.finish();
		} else {
			webView.loadUrl((String)this.getIntent().getExtras().get("url"));
		}
		
	}

	/**
	 * Called when your activity's visible to the user and it's interacting with 
	 * the user. At this point the activity is at the top of the activity stack, 
	 * with user input going to it. 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Called when a part of your UI is about to be covered by another activity. 
	 * This activity is only partially visible. 
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The final call you receive before your activity is destroyed.
	 */
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		Log.d(TAG,"onDestroy()");
	}
	
	
    public void onBackAction(View view){       
    	this.finish();
    }
	
    /**
     * The error dialog has only this button, and dismissing it closes the whole activity.
     */
    public void onClick(DialogInterface dialog, int which) {
		this.finish();		
	}
	
}
