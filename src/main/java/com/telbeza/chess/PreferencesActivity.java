/*
 * Shows the settings screen from the XML resource supplied by ChessApplication.getPreferencesXml,
 * inside its own title-less layout with a back action.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;

public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(((ChessApplication) getApplication())
				.getPreferencesXml());
		setContentView(R.layout.preferences);
	}

	public void onBackAction(View v) {
		this.finish();
	}
}
