/*
 * Opens the settings screen from the launcher with preferences cleared, and checks the full sorted
 * set of defaults that the screen stores. It then changes three settings through their list rows,
 * starts the offline game and checks that the board reflects them. openSettings builds the
 * launcher and the PreferencesActivity its Settings button starts; click finds a row by preference
 * key, or by url for a LinkPreference, and clicks it.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telbeza.chess.app.ChessDroidActivity;

import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's Settings button, the settings screen, and what the board makes of it. */
public class SettingsTest extends OfflinePlayBase {

	static PreferencesActivity openSettings() {
		ChessDroidActivity launcher = Robolectric.buildActivity(ChessDroidActivity.class).setup().get();
		launcher.findViewById(R.id.SettingsButton).performClick();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/** Clicks the row of the setting with this key (or, for a link, this url). */
	static void click(PreferencesActivity settings, String name) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Preference row = (Preference) rows.getItem(i);
			if (name.equals(row.getKey()) || row instanceof LinkPreference && name.equals(((LinkPreference) row).url)) {
				// The row position is also passed as the item id.
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached only when no row has this key or url.
		throw new AssertionError("No setting " + name);
	}

	@Test
	public void settingsChangeTheBoard() throws Exception {
		// Opening the screen stores its defaults: they must be the code's own
		prefs.edit().clear().commit();
		PreferencesActivity settings = openSettings();
		// A TreeMap sorts the keys, so the string does not depend on the order getAll returns them
		// in.
		assertEquals("{allow_premove=false, animation_time=1000, board_3d=false, board_flip=autoflip, "
				+ "console_text_size=10, elo=2100, human_black_name=, human_white_name=, keep_screen_on=false, "
				+ "level=1, online_confirm_moves=false, online_popups=true, online_save_pgn=false, "
				+ "online_server=fics, online_show_flags=true, online_timeseal=true, "
				+ "online_use_alternative_port=false, opponent=alternate, problem_level=easy, problem_play=true, "
				+ "problem_show_info=true, promote_queen=false, show_coordinates=true, show_last_move_style=arrow, "
				+ "show_legal_moves=true, sound=true, tts=false, vibration=true}", new TreeMap<>(prefs.getAll()).toString());

		// These two clicks toggle checkbox rows from their defaults: board_3d from false to true,
		// and show_coordinates from true to false.
		click(settings, "board_3d");
		click(settings, "show_coordinates");
		click(settings, "show_last_move_style");
		// Item 1 of the list dialog stores "square", as the next assertion checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals("square", prefs.getString("show_last_move_style", null));

		start();
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.root);
		// With board_3d on, the last child of the root is a GLSurfaceView and the 2D ChessBoard
		// view is absent.
		assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof GLSurfaceView);
		assertNull(activity.findViewById(R.id.ChessBoard));
		assertFalse(activity.chessBoard.showCoordinates);
		assertEquals("square", activity.chessBoard.showLastMoveStyle);
	}
}
