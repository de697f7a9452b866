/*
 * Exercises the PGN viewer from the launcher's PGN button. Before each test, files are written to
 * external storage: a two-game PGN under games/, a copy in the root with an upper-case extension,
 * and a .txt copy. viewer starts PgnActivity the way the button does once a file path is stored in
 * preferences. pick runs the game list activity that the viewer starts, checks the four texts of
 * one row, clicks that row and resumes the viewer so it loads the chosen game. fen builds the
 * expected positions with the engine's own Board, so the board checks compare whole FEN strings.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prireto.chess.Board;
import com.prireto.chess.Move;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The PGN viewer: the launcher's PGN button, the file manager, the game list and the viewer. */
public class PgnViewerTest extends ViewerBase {
	/**
	 * The second game has an unknown round and an unknown month and day, which the info toast
	 * shows with the unknown parts removed.
	 */
	static final String GAMES = "[Event \"Club\"]\n[Date \"1999.05.01\"]\n[Round \"3\"]\n[White \"Anna\"]\n[Black \"Boris\"]\n"
			+ "[Result \"1-0\"]\n\n1. e4 e5 2. Nf3 Nc6 3. Bb5 1-0\n\n[Event \"Open\"]\n[Date \"2001.??.??\"]\n[Round \"?\"]\n"
			+ "[White \"Carl\"]\n[Black \"Dora\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n";
	File root, two;
	ActivityController<PgnActivity> controller;
	PgnActivity viewer;

	@Before
	public void files() throws Exception {
		root = Environment.getExternalStorageDirectory();
		two = new File(root, "games/two.pgn");
		two.getParentFile().mkdirs();
		Files.write(two.toPath(), GAMES.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "b.PGN").toPath(), GAMES.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "notes.txt").toPath(), GAMES.getBytes(StandardCharsets.UTF_8));
	}

	/** The viewer as the PGN button opens it once a file was read before. */
	PgnActivity viewer(File file) {
		// With pgn_file stored, the PGN button opens the viewer itself;
		// opensAFileThroughTheFileManager shows that without it the button starts the file
		// manager.
		prefs.edit().putString("pgn_file", file.getPath()).commit();
		controller = start(PgnActivity.class, click(R.id.PgnButton));
		return viewer = controller.get();
	}

	/** The game list the viewer started, shown while the viewer waits; picks a row, back to the viewer. */
	void pick(int row, String white, String black, String result, String date) {
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		// The viewer is paused while the list is in front, so the resume further down is the point
		// where the picked game is loaded.
		controller.pause();
		PgnGameListActivity list = start(PgnGameListActivity.class, intent).get();
		ListView games = (ListView) list.findViewById(R.id.GameList);
		// Passing a null convertView makes the adapter build a fresh row view for this position.
		View view = games.getAdapter().getView(row, null, games);
		assertEquals(Arrays.asList(white, black, result, date), Arrays.asList(text(view, R.id.WhiteName),
				text(view, R.id.BlackName), text(view, R.id.GameResult), text(view, R.id.Date)));
		shadowOf(games).performItemClick(row);
		assertTrue(list.isFinishing());
		controller.resume();
		ShadowLooper.idleMainLooper();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static List<String> listed(FileManagerActivity manager) {
		ListAdapter adapter = manager.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter's items are the shown names, with a trailing slash on folders, as in
			// "games/".
			names.add((String) adapter.getItem(i));
		}
		return names;
	}

	/** The position after these moves from the start. */
	static String fen(String... moves) {
		Board board = new Board();
		board.startPosition();
		for (String move : moves) {
			board.doMove(Move.getFromString(board, move, true));
		}
		return board.getFen();
	}

	void press(int button, boolean longPress) {
		View view = viewer.findViewById(button);
		if (longPress) {
			view.performLongClick();
		} else {
			view.performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensAFileThroughTheFileManager() throws Exception {
		Intent open = click(R.id.PgnButton);
		FileManagerActivity manager = start(FileManagerActivity.class, open).get();
		// notes.txt is not listed, while b.PGN is, so the extension check ignores case.
		List<String> top = Arrays.asList("b.PGN", "games/");
		assertEquals(top, listed(manager));
		shadowOf(manager.getListView()).performItemClick(1);
		assertEquals(Arrays.asList("two.pgn"), listed(manager));
		// onUpAction and onSdAction each bring back the root listing here, because games/ sits
		// directly under the storage root.
		manager.onUpAction(null);
		assertEquals(top, listed(manager));
		shadowOf(manager.getListView()).performItemClick(1);
		manager.onSdAction(null);
		assertEquals(top, listed(manager));
		shadowOf(manager.getListView()).performItemClick(1);
		shadowOf(manager.getListView()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
		// The manager's result intent is handed back to the launcher by hand, and the launcher
		// then starts the viewer with the file's URI.
		shadowOf(launcher).receiveResult(open, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
		Intent view = shadowOf(launcher).getNextStartedActivity();
		// Both paths are made canonical so that different spellings of the path to two.pgn still
		// compare equal.
		assertEquals(two.getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());
		controller = start(PgnActivity.class, view);
		viewer = controller.get();
		pick(0, "Anna", "Boris", "1-0", "1999.05.01");
		// The toast lines are: the players, the event and round, the date, and the result.
		assertEquals("Anna - Boris\nClub 3\n1999.05.01\nResult: 1-0", toast());
	}

	@Test
	public void picksAGameOfSeveral() {
		viewer(two);
		choose(viewer, R.string.menu_pgn_gamelist);
		pick(1, "Carl", "Dora", "0-1", "2001.??.??");
		// The stored game number is zero-based: the second row saves 1.
		assertEquals(1, prefs.getInt("pgn_game_number", 0));
		// The round "?" becomes empty, leaving "Open " with a trailing space, and the date keeps
		// only its year.
		assertEquals("Carl - Dora\nOpen \n2001\nResult: 0-1", toast());
	}

	@Test
	public void stepsThroughTheMoves() {
		viewer(two);
		// A short press steps one half-move; a long press on the right goes to the end (after
		// Bb5), and a long press on the left goes back to the start.
		press(R.id.RightButton, false);
		press(R.id.RightButton, false);
		assertEquals(fen("e4", "e5"), viewer.chessBoard.getFen());
		press(R.id.LeftButton, false);
		assertEquals(fen("e4"), viewer.chessBoard.getFen());
		press(R.id.RightButton, true);
		assertEquals(fen("e4", "e5", "Nf3", "Nc6", "Bb5"), viewer.chessBoard.getFen());
		press(R.id.LeftButton, true);
		assertEquals(fen(), viewer.chessBoard.getFen());
	}

	@Test
	public void showsTheGameInfo() {
		viewer(two);
		int toasts = ShadowToast.shownToastCount();
		choose(viewer, R.string.menu_pgn_info);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Anna - Boris\nClub 3\n1999.05.01\nResult: 1-0", toast());
	}

	@Test
	public void playsOnFromTheShownPosition() throws Exception {
		viewer(two);
		// Three presses give e4 e5 Nf3, the position that must reach the offline game's engine.
		for (int i = 0; i < 3; i++) {
			press(R.id.RightButton, false);
		}
		choose(viewer, R.string.menu_pgn_play_position);
		yes();
		assertTrue(viewer.isFinishing());
		String fen = fen("e4", "e5", "Nf3");
		start(OfflinePlayActivity.class, shadowOf(viewer).getNextStartedActivity());
		// The engine field is static and filled after the offline activity starts, so the test
		// polls instead of asserting once.
		await(() -> OfflinePlayActivity.engine != null && fen.equals(OfflinePlayActivity.engine.getBoard().getFen()));
	}

	@Test
	public void opensAPgnHandedOverByAnotherApp() {
		Uri content = Uri.parse("content://com.example.mail/attachments/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(content,
				() -> new ByteArrayInputStream(GAMES.getBytes(StandardCharsets.UTF_8)));
		// A file URI and a content URI typed as PGN must each resolve to exactly one activity of
		// the manifest; that class is then set on the intent so it can be started explicitly.
		for (Intent intent : new Intent[] { new Intent(Intent.ACTION_VIEW, Uri.fromFile(two)),
				new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/x-chess-pgn") }) {
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
			assertEquals(intent.toString(), 1, found.size());
			intent.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
			controller = start(PgnActivity.class, intent);
			viewer = controller.get();
			pick(1, "Carl", "Dora", "0-1", "2001.??.??");
			assertEquals("Carl - Dora\nOpen \n2001\nResult: 0-1", toast());
			// Turned: the same game at the same move, with no game list opened again
			press(R.id.RightButton, false);
			viewer = controller.recreate().get();
			ShadowLooper.idleMainLooper();
			assertNull(shadowOf(viewer).getNextStartedActivity());
			// One right press on the second game gives the position after f3, which must survive
			// the recreate.
			assertEquals(fen("f3"), viewer.chessBoard.getFen());
		}
	}

	@Test
	public void aFileThatIsNotPgn() throws Exception {
		File junk = new File(root, "junk.pgn");
		Files.write(junk.toPath(), "Shopping list\nmilk, eggs\n".getBytes(StandardCharsets.UTF_8));
		viewer(junk);
		choose(viewer, R.string.menu_pgn_gamelist);
		// A file with no PGN tags still yields one game, listed with "?", "?", "*" and an
		// all-unknown date, and it has no moves, so stepping right leaves the start position.
		pick(0, "?", "?", "*", "????.??.??");
		press(R.id.RightButton, false);
		assertEquals(fen(), viewer.chessBoard.getFen());
	}
}
