/*
 * Drives the offline play screen through its menu, dialogs, arrow buttons and board taps, starting
 * from the base class's fresh preferences. The computer moves on other threads, so tests use
 * waitFor until the engine's move count and the activity's status agree. They idle the main looper
 * after clicks so posted handler messages run. The static engine holds the game, and its board is
 * checked against what the activity shows.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class OfflinePlayTest extends OfflinePlayBase {

	/** The new-game dialog's choices: opponent, Elo and level by position in their arrays. */
	void newGame(int opponent, int elo, int level) {
		// The menu item builds newGameView and newGameDialog. The spinners are set before the
		// positive button is clicked, and idling the looper lets the new game start.
		shadowOf(activity).clickMenuItem(OfflinePlayActivity.MENU_NEW);
		View view = activity.newGameView;
		((Spinner) view.findViewById(R.id.NewGameOpponent)).setSelection(opponent);
		((Spinner) view.findViewById(R.id.NewGameElo)).setSelection(elo);
		((Spinner) view.findViewById(R.id.NewGameLevel)).setSelection(level);
		activity.newGameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newGameAgainstTheComputerPlayingWhite() throws Exception {
		start();
		newGame(1, 0, 0); // computer plays white, Elo 800, 1 second a move
		assertEquals("New game", ShadowToast.getTextOfLatestToast());
		// Choosing the computer as white stores "whites" in the opponent preference and sets the
		// engine's Elo.
		assertEquals("whites", prefs.getString("opponent", null));
		assertEquals(800, OfflinePlayActivity.engine.getConfig().getElo());
		// The computer opens; the human, black, sees the board from black's side
		waitFor(() -> activity.status == OfflinePlayActivity.STATUS_WAITING_USER_MOVE
				&& OfflinePlayActivity.engine.getBoard().getMoveNumber() == 1);
		assertFalse(activity.chessBoard.getTurn());
		assertTrue(activity.chessBoard.isFlipBoard());
		// The name and Elo labels change after the game starts, so they are awaited too.
		waitFor(() -> text(R.id.name1).equals("Computer") && text(R.id.elo1).equals("800"));
	}

	@Test
	public void humanAgainstHumanByTappingSquares() throws Exception {
		start();
		// Opponent position 3 is human against human, as the checks below show.
		newGame(3, 7, 0);
		move("e2", "e4");
		assertEquals('P', pieceAt("e4"));
		assertEquals(' ', pieceAt("e2"));
		// No computer: black moves next, from a board turned to black
		assertEquals(OfflinePlayActivity.STATUS_WAITING_USER_MOVE, activity.status);
		assertTrue(activity.chessBoard.isFlipBoard());
		move("e7", "e5");
		assertEquals('p', pieceAt("e5"));
		// The game is saved to the "pgn" preference after each move.
		assertTrue(prefs.getString("pgn", "").contains("1. e4 e5"));
	}

	@Test
	public void theEngineAnswersATouchedMove() throws Exception {
		// The preference is set before start, so the screen loads with the computer as black.
		prefs.edit().putString("opponent", "blacks").commit();
		start();
		move("e2", "e4");
		waitFor(() -> OfflinePlayActivity.engine.getBoard().getMoveNumber() == 2
				&& activity.status == OfflinePlayActivity.STATUS_WAITING_USER_MOVE);
		// The reply is shown: a black piece stands where it went, and white is to move
		int reply = activity.chessBoard.getLastMove();
		assertNotEquals(0, reply);
		assertTrue(activity.chessBoard.getTurn());
		assertTrue(Character.isLowerCase(pieceAt(BitboardUtils.index2Algebraic(Move.getToIndex(reply)))));
	}

	@Test
	public void aReplyFoundBeforeANewGameIsNotPlayedInIt() throws Exception {
		// After black's g6 the computer, white, takes the queen: Rxa5
		prefs.edit().putString("opponent", "whites").putString("elo", "2100")
				.putString("pgn", game("7k/6pp/8/q7/8/8/5PPP/RK6 b - - 0 1")).commit();
		start();
		// After g6, white's rook on a1 can take the queen on a5.
		move("g7", "g6");
		// A new game is queued while the computer still searches, so Rxa5 arrives after it began
		shadowOf(activity).clickMenuItem(OfflinePlayActivity.MENU_NEW);
		activity.newGameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Main-looper tasks run one at a time until the new-game message is queued, so the search
		// for Rxa5 is still running when the new game begins.
		while (!activity.handler.hasMessages(OfflinePlayActivity.MESSAGE_NEW_GAME)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Joining the loading thread and waiting out the search lets the old reply arrive. The
		// rook still on a1 after the new game's first move shows it was not played.
		activity.thread.join();
		while (OfflinePlayActivity.engine.isSearching()) {
			Thread.sleep(10);
		}
		waitFor(() -> OfflinePlayActivity.engine.getBoard().getMoveNumber() == 1
				&& activity.status == OfflinePlayActivity.STATUS_WAITING_USER_MOVE);
		assertEquals('R', pieceAt("a1"));
	}

	@Test
	public void hintShowsTheBookMoveThenMarksIt() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(OfflinePlayActivity.MENU_HINT);
		ShadowLooper.idleMainLooper();
		// The hint text is filled in later by the search, so the test waits for the "Book: "
		// prefix.
		TextView message = activity.hintDialog.findViewById(android.R.id.message);
		waitFor(() -> message.getText().toString().startsWith("Book: "));
		activity.hintDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		int hint = activity.chessBoard.getHintMove();
		// The positive button marks the hint on the board. The message holds that move in
		// coordinate form, and the user is still to move.
		assertEquals("Book: " + Move.toString(hint), message.getText().toString());
		assertEquals(OfflinePlayActivity.STATUS_WAITING_USER_MOVE, activity.status);
	}

	@Test
	public void hintOutOfBookShowsScoreAndLine() throws Exception {
		prefs.edit().putString("pgn", game("r3k3/8/8/8/8/8/8/4K2R w K - 0 1")).commit();
		start();
		shadowOf(activity).clickMenuItem(OfflinePlayActivity.MENU_HINT);
		ShadowLooper.idleMainLooper();
		TextView message = activity.hintDialog.findViewById(android.R.id.message);
		// Out of book, the hint text begins with "Score ".
		waitFor(() -> message.getText().toString().startsWith("Score "));
		activity.hintDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotEquals(0, activity.chessBoard.getHintMove());
	}

	@Test
	public void takeBackAndForwardWithTheArrows() throws Exception {
		prefs.edit().putString("opponent", "blacks").commit();
		start();
		move("e2", "e4");
		waitFor(() -> OfflinePlayActivity.engine.getBoard().getMoveNumber() == 2
				&& activity.status == OfflinePlayActivity.STATUS_WAITING_USER_MOVE);
		String fen = activity.chessBoard.getFen();
		View left = activity.findViewById(R.id.LeftButton), right = activity.findViewById(R.id.RightButton);
		// Back takes the computer's reply and the user's move: white to move, the computer idle
		left.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, OfflinePlayActivity.engine.getBoard().getMoveNumber());
		assertEquals(OfflinePlayActivity.STATUS_WAITING_USER_MOVE, activity.status);
		right.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(fen, activity.chessBoard.getFen());
		// Long presses jump to the start of the game and back to its end.
		left.performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals('P', pieceAt("e2"));
		right.performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals(fen, activity.chessBoard.getFen());
	}

	@Test
	public void promotionAsksForThePiece() throws Exception {
		prefs.edit().putString("pgn", game("k7/4P3/8/8/8/8/8/4K3 w - - 0 1")).commit();
		start();
		move("e7", "e8");
		AlertDialog dialog = activity.chessBoard.promotionDialog;
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.isShowing());
		((Spinner) activity.chessBoard.promotionView.findViewById(R.id.PromotionPiece)).setSelection(3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals('N', pieceAt("e8"));
		assertEquals('N', OfflinePlayActivity.engine.getBoard().getPieceAt(1L << 59));
	}

	@Test
	public void autoQueenPromotesWithoutAsking() throws Exception {
		// With promote_queen set, the move ends as a queen promotion and the dialog stays hidden.
		prefs.edit().putBoolean("promote_queen", true).putString("pgn", game("k7/4P3/8/8/8/8/8/4K3 w - - 0 1")).commit();
		start();
		move("e7", "e8");
		assertFalse(activity.chessBoard.promotionDialog.isShowing());
		assertEquals('Q', pieceAt("e8"));
	}

	@Test
	public void checkMateAndStalemateAreAnnounced() throws Exception {
		prefs.edit().putString("pgn", game("7k/8/6K1/8/8/8/8/Q7 w - - 0 1")).commit();
		start();
		View left = activity.findViewById(R.id.LeftButton);
		// From a1 the queen checks on h1, stalemates on a2 and mates on a8. The toast reports
		// each, and a back press restores the position for the next try.
		String[][] moves = { { "h1", "Check" }, { "a2", "Draw" }, { "a8", "White wins" } };
		for (String[] m : moves) {
			move("a1", m[0]);
			assertEquals(m[0], m[1], ShadowToast.getTextOfLatestToast());
			left.performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void theClockOfTheSideToMoveRuns() throws Exception {
		start();
		move("e2", "e4");
		// Black to move: the board turned to black shows black's clock at the bottom, white's stopped
		waitFor(() -> text(R.id.clock2).startsWith("00:00:01"));
		// White's stopped clock shows "00:00:00 " with a trailing space, and getCurrentWhiteTime
		// is 0.
		assertEquals("00:00:00 ", text(R.id.clock1));
		assertEquals(0, activity.chessBoard.getCurrentWhiteTime());
	}

	@Test
	public void blackClockIgnoresTimeAwayLikeWhite() throws Exception {
		start();
		move("e2", "e4");
		// Black to move when the app went away; it comes back an hour after the last move
		controller.pause().stop();
		// The saved lastTime is moved an hour back while paused, so a clock that charged time away
		// would show far more than a minute.
		prefs.edit().putLong("lastTime", System.currentTimeMillis() - 3600000).commit();
		controller.restart().start().resume();
		loaded();
		assertTrue(activity.chessBoard.getCurrentBlackTime() < 60000);
	}

	@Test
	public void flipFromTheSettings() throws Exception {
		prefs.edit().putString("human_white_name", "Alice").putString("human_black_name", "Bob").commit();
		start();
		// name2 is the label at the bottom, white's name until the board is flipped in the
		// preferences.
		assertEquals("Alice", text(R.id.name2));
		shadowOf(activity).clickMenuItem(OfflinePlayActivity.MENU_PREFERENCES);
		// The menu only starts PreferencesActivity; the flip is written straight to preferences
		// and read on restart.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		prefs.edit().putString("board_flip", "blacksDown").commit();
		controller.pause().stop().restart().start().resume();
		loaded();
		assertTrue(activity.chessBoard.isFlipBoard());
		assertEquals("Bob", text(R.id.name2));
		// Taps follow the flipped view, so e2 to e4 still lands.
		move("e2", "e4");
		assertEquals('P', pieceAt("e4"));
	}

	@Test
	public void gaugeShowsAndHidesCapturedPieces() throws Exception {
		prefs.edit().putString("pgn", "[Event \"?\"]\n\n1. e4 d5 2. exd5 *").commit();
		start();
		View captured = activity.findViewById(R.id.CapturedPiecesView);
		GaugeButton gauge = activity.findViewById(R.id.GaugeButton);
		// The gauge reads 1 for this game. Each click toggles the captured-pieces view and stores
		// show_captured_pieces.
		assertEquals(1f, gauge.value, 0);
		assertEquals(View.GONE, captured.getVisibility());
		gauge.performClick();
		assertEquals(View.VISIBLE, captured.getVisibility());
		assertTrue(prefs.getBoolean("show_captured_pieces", false));
		gauge.performClick();
		assertEquals(View.GONE, captured.getVisibility());
	}
}
