package com.telbeza.chess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telbeza.chess.app.ChessDroidActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts offline play as a person does (launcher, then its play button) and drives the board:
 * squares are touched where a person sees them, a1 at the bottom left unless the board is flipped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OfflinePlayBase {
	SharedPreferences prefs;
	ActivityController<OfflinePlayActivity> controller;
	OfflinePlayActivity activity;

	@Before
	public void freshApp() {
		// Each test is a freshly started app: no engine yet, a fast and weak computer
		OfflinePlayActivity.engine = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("level", "1").putString("elo", "800").putString("opponent", "humans").commit();
	}

	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Launcher, play button, then the screen it starts, loaded; the game can be put in pref "pgn" first. */
	OfflinePlayActivity start() throws Exception {
		ChessDroidActivity launcher = Robolectric.buildActivity(ChessDroidActivity.class).setup().get();
		launcher.findViewById(R.id.OfflineButton).performClick();
		controller = Robolectric.buildActivity(OfflinePlayActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		loaded();
		return activity;
	}

	/** Waits for the loading thread of a resume, then lays out the 2D board as its surface would. */
	void loaded() throws Exception {
		activity.thread.join(20000);
		ShadowLooper.idleMainLooper();
		ChessBoard2d board2d = activity.chessBoard.chessBoard2d;
		if (board2d != null) {
			board2d.surfaceChanged(board2d.getHolder(), 0, board2d.getWidth(), board2d.getHeight());
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(condition.getAsBoolean());
	}

	/** Touches from, then to, on the 2D board (e.g. "e2", "e4"). */
	void move(String from, String to) {
		tap(from);
		tap(to);
		ShadowLooper.idleMainLooper();
	}

	void tap(String square) {
		ViewerBase.tap(activity.chessBoard, square);
	}

	/** The piece a person sees on a square, ' ' for none. */
	char pieceAt(String square) {
		return activity.chessBoard.getPieceAt(com.prireto.chess.bitboard.BitboardUtils.algebraic2Index(square));
	}

	static String game(String fen) {
		return "[Event \"?\"]\n[SetUp \"1\"]\n[FEN \"" + fen + "\"]\n\n*";
	}
}
