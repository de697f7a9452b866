/*
 * Preference whose action comes from three unnamespaced XML attributes read by the constructor. An
 * activity class name wins over url and is launched with an optional "type" extra. Otherwise url
 * "clear-theme" deletes the theme files, "themes" opens an in-app web page, and any other value
 * opens as a view intent.
 */
package com.telbeza.chess.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.Preference;

import app.client.chess.GameFragment;
import app.client.chess.ThemeFiles;

import com.prireto.chessdroid.lite.R;
import com.telbeza.chess.CapturedPiecesView;
import com.telbeza.chess.ChessBoard2d;
import com.telbeza.chess.WebViewActivity;

import java.io.File;

/**
 * Preference to launch activities
 * or show an URL
 */
public class LinkPreference extends Preference {
	public String url, activity, type;
	public Context context;

	@Override
	public void E() {
		if (activity != null) {
			try {
				// The class is resolved by name at runtime; if it is not found the stack trace is
				// printed and nothing is launched.
				Intent intent = new Intent(context, Class.forName(activity));
				if (type != null)
					intent.putExtra("type", type);
				context.startActivity(intent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else if ("clear-theme".equals(url)) {
			String[] files = ThemeFiles.files;
			for (int i = 0; i < files.length; i++) {
				File themeFile = new File(this.b_4.getFilesDir() + "/"
						+ files[i]);
				// Files that are absent are skipped, so clearing twice does no harm.
				if (themeFile.exists())
					themeFile.delete();
			}
			// Three static flags are raised so the game screen, board and captured pieces view
			// each see that the theme changed.
			GameFragment.themeChanged = true;
			ChessBoard2d.themeChanged = true;
			CapturedPiecesView.themeChanged = true;
			Toast.makeText(this.b_4, R.string.theme_cleared,
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = null;
			Context ctx;
			if ("themes".equals(url)) {
				intent = new Intent(this.b_4, WebViewActivity.class);
				intent.putExtra("title", this.b_4.getResources().getString(
						R.string.preferences_theme));
				intent.putExtra("url", "http://www.vendor.example/chess-themes/");
				ctx = this.b_4;
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Other URLs start through the context saved by the constructor instead of the one
				// used for the themes page.
				ctx = context;
			}
			ctx.startActivity(intent);	
		}
	}

	public LinkPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.url = attrs.getAttributeValue(null, "url");
		this.activity = attrs.getAttributeValue(null, "activity");
		this.type = attrs.getAttributeValue(null, "type");
	}
}
