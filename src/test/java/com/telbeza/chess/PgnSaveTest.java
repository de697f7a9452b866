/*
 * Drives the offline game's PGN dialog once White has played e4, covering both saving a file and
 * sending it. Each test first waits until the activity's PGN text holds the move. The save helper
 * opens the dialog from the menu, types a file name, picks the e-mail or save radio button and
 * presses the positive button. The tests then check the file written to external storage, the
 * toast, and the chooser that wraps an ACTION_SEND of the saved file's URI.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The offline game's "Save/Send PGN": a file on the external storage, sent by an ACTION_SEND chooser. */
public class PgnSaveTest extends OfflinePlayBase {

	@Before
	public void playE4() throws Exception {
		start();
		move("e2", "e4");
		// Without this wait the save could run before the PGN text holds the move, and the "1. e4"
		// check on the file would fail.
		waitFor(() -> activity.pgnString != null && activity.pgnString.contains("e4"));
	}

	/** Opens the PGN dialog, names the file, picks e-mail or saving, presses Yes. */
	void save(String name, boolean email) {
		shadowOf(activity).clickMenuItem(OfflinePlayActivity.MENU_PGN);
		ShadowLooper.idleMainLooper();
		EditText fileName = (EditText) activity.pgnView.findViewById(R.id.PgnFileName);
		// The suggested name is "game_", eight digits, "_", four digits and ".pgn", for example
		// "game_12345678_1234.pgn".
		assertTrue(fileName.getText().toString().matches("game_\\d{8}_\\d{4}\\.pgn"));
		fileName.setText(name);
		((RadioButton) activity.pgnView.findViewById(email ? R.id.PgnEmail : R.id.PgnSave)).setChecked(true);
		activity.pgnDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void savesAndSendsTheGame() throws Exception {
		save("mygame.pgn", false);
		File file = new File(Environment.getExternalStorageDirectory(), "mygame.pgn");
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("1. e4"));
		assertEquals(activity.getString(R.string.pgn_saved), ShadowToast.getTextOfLatestToast());

		save("sent.pgn", true);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/x-chess-pgn", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a file URI naming the file just written, so its path must equal the
		// external storage path of sent.pgn, and the file must not be empty.
		assertEquals("file", stream.getScheme());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "sent.pgn").getPath(), stream.getPath());
		assertTrue(new File(stream.getPath()).length() > 0);
	}

	@Test
	public void unwritableFileIsReported() {
		// setUp never creates the folder "no/such", so the write fails and error_pgn is toasted
		// instead of pgn_saved.
		save("no/such/folder.pgn", false);
		assertEquals(activity.getString(R.string.error_pgn), ShadowToast.getTextOfLatestToast());
	}
}
