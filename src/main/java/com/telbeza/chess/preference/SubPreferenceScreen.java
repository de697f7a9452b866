/*
 * Preference that opens a nested settings page by placing a SubPreferenceFragment in the
 * R.id.Fragment container of the activity behind its context. The constructor reads the page title
 * from the android namespace "title" attribute and the settings XML from the unnamespaced "xml"
 * attribute, both -1 when absent. When clicked these two ids are passed to the fragment in a
 * bundle under "title" and "xml".
 */
package com.telbeza.chess.preference;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import b.b.c.l;
import b.b.h.c_2;
import b.m.b.a_2;
import b.m.b.q;

import app.client.chess.preferences.SubPreferenceFragment;

import com.prireto.chessdroid.lite.R;

/**
 * Preference screen to mimic PreferenceScreen behavior
 * This opens a new sub preference fragment
 */
public class SubPreferenceScreen extends Preference {
	public Context context;
	public int xmlRes;
	public int titleRes;

	public static final String TAG = SubPreferenceScreen.class.getSimpleName();

	@Override
	public void E() {
		l activity = null;

		// Find the activity behind the context, which may be wrapped
		if ((context instanceof ContextThemeWrapper)
				&& ((ContextThemeWrapper) context).getBaseContext() instanceof l) {
			activity = (l) ((ContextThemeWrapper) context)
					.getBaseContext();
		} else if ((context instanceof c_2)
				&& ((c_2) context).getBaseContext() instanceof l) {
			activity = (l) ((c_2) context)
					.getBaseContext();
		} else if (context instanceof l) {
			activity = (l) context;
		}
		if (activity != null) {
			Bundle args = new Bundle();
			args.putInt("title", titleRes);
			args.putInt("xml", xmlRes);

			Fragment fragment = new SubPreferenceFragment();
			fragment.y0(args);
			
			q manager = activity.w();
			a_2 transaction = new a_2(manager);
			transaction.h(R.id.Fragment, fragment, "subpreferences");
			// Given the same "subpreferences" name as the fragment tag.
			transaction.d("subpreferences");
			transaction.k();
		} else {
			// Nothing opens in this case; the context is only logged.
			Log.d(TAG, "Error, could not get an AppCompatActivity from "
					+ context);
		}
	}

	public SubPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.titleRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", -1);
		xmlRes = attrs.getAttributeResourceValue(null, "xml", -1);
	}

}
