/*
 * Preference whose click action depends on its url attribute. clear-theme clears the theme and
 * confirms it in a toast. themes opens the in-app web view on a themes page, titled with the theme
 * preference name. Any other value is opened as a link by a viewing activity.
 */
package com.telbeza.chess;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

public class LinkPreference extends Preference{
	Context context;
	String url;

	public LinkPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		url = attrs.getAttributeValue(null, "url");
	}

	@Override
	protected void onClick() {
		super.onClick();
		if ("clear-theme".equals(url)) {
			Theming.clearTheme(getContext());
			Toast.makeText(getContext(), R.string.theme_cleared, Toast.LENGTH_LONG).show();
		}
		else if ("themes".equals(url)) {
		    Intent intentThemes = new Intent(getContext(), WebViewActivity.class);
		    intentThemes.putExtra("title", getContext().getResources().getString(R.string.preferences_theme));
		    intentThemes.putExtra("url", "http://www.boardthemes.example/chess-themes/");
		    getContext().startActivity(intentThemes);
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		}
	}
}
