package com.telbeza.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.UUID;

/**
 * Small helpers shared by the screens.
 */
public class TelbezaUtil {

	public static String ifNullBlank(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Index of the value in the array, for a spinner selection; 0 (the first entry) when absent.
	 */
	public static int arrayPosition(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * A random id made on first use and kept in the preferences, so it stays the same for this
	 * installation.
	 */
	public static String getUniqueId(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String id = prefs.getString("unique_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("unique_id", id).commit();
		}
		return id;
	}

	/**
	 * Frees a view tree: drops the background callbacks and removes the children, to release
	 * memory. A null view (never inflated) is ignored.
	 */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// An AdapterView's children belong to its adapter
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}
}
