package com.telbeza.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.telbeza.chess.server.ChessServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The screens the lobby's and the board's menus lead to: chat, console and game lists. */
public abstract class OnlineScreensBase extends StandInTestBase {
	OnlineScreensBase(String type) {
		super(type);
	}

	static ChessServer connection() {
		return ChessServer.getConnection();
	}

	/**
	 * The next activity of the class the app started (others are skipped), created and resumed
	 * after the screen shown before it pauses.
	 */
	<T extends Activity> T next(Class<T> screen) throws InterruptedException {
		Intent[] found = new Intent[1];
		await(screen.getSimpleName(), () -> {
			for (Intent i; found[0] == null
					&& (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
			}
			return found[0] != null;
		});
		resumed.remove(resumed.size() - 1).pause();
		return start(screen, found[0]).get();
	}

	/** Taps an item (an OnlineActivity.MENU_ id) of the screen's options menu, which must show it. */
	static void menu(Activity screen, int item) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(item));
	}

	/** A screen of the lobby's menu. */
	<T extends Activity> T fromLobbyMenu(int item, Class<T> screen) throws InterruptedException {
		menu(lobby, item);
		return next(screen);
	}

	/** The dialog shown last, once it is a showing AlertDialog other than a spinner or the one given. */
	static AlertDialog dialogAfter(Dialog before) throws InterruptedException {
		await("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types a line into the console or a conversation and presses its send button. */
	static void send(Activity screen, String line) {
		((EditText) screen.findViewById(R.id.CommandEditText)).setText(line);
		screen.findViewById(R.id.ConsoleSendCommand).performClick();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
