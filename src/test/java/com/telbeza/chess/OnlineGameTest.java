/*
 * Plays games on the board screen, with tester as White against a socket client. opening() adds 1.
 * e4 e5 on top of game(), so most tests start past the first move. Tester's moves are tapped on
 * the board and checked through the lines the other client reads. The other client's moves and
 * commands are sent as text and awaited on the board. awaitEnd waits for the endgame status and
 * the end dialog, then checks the dialog's title.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;

import com.telbeza.chess.server.ChessServer;

import chessserver.LineClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A game on the board screen, tester (White) against a socket client. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OnlineGameTest extends StandInTestBase {
	public OnlineGameTest(String type) {
		super(type);
	}

	/** e4 by a tap on each square, e5 from the other side */
	LineClient opening() throws Exception {
		LineClient other = game();
		tapMove("e2", "e4");
		// The expected line is other's board update naming the pawn's e2-e4 move; waiting for it
		// means the reply is sent only after the server has the move.
		other.expect("<12> .* P/e2-e4 ");
		other.send("e7e5");
		// piece gives the board's character on a square; a black pawn is 'p' and an empty square
		// is ' '.
		await("e5", () -> piece("e5") == 'p');
		return other;
	}

	void awaitEnd(String title) throws InterruptedException {
		await("the end", () -> play.chessServer.getStatus() == ChessServer.STATUS_ENDGAME && play.endGameDialog != null);
		// The expected title is the result string followed by the server's reason in parentheses.
		assertEquals(title, shadowOf(play.endGameDialog).getTitle().toString());
	}

	@Test
	public void movesBothWaysWithClocksAndConfirmation() throws Exception {
		// With confirmation on, a tapped move waits until the left button confirms it.
		prefs.edit().putBoolean("online_confirm_moves", true).commit();
		LineClient other = game();
		// 300000 ms is the five minutes of the game's clock.
		assertEquals(300000, play.chessBoard.getWhiteTime());
		tapMove("e2", "e4");
		assertTrue(play.chessBoard.isConfirmingMove());
		play.findViewById(R.id.LeftButton).performClick();
		// The main looper is idled so the confirmed move is actually sent before other waits for
		// it.
		ShadowLooper.idleMainLooper();
		other.expect("<12> .* P/e2-e4 ");
		other.send("e7e5");
		// White's clock falling below its start shows that it runs once Black has moved.
		await("e5 and White's clock running", () -> piece("e5") == 'p' && play.chessBoard.getCurrentWhiteTime() < 300000);
		assertEquals(' ', piece("e7"));
	}

	@Test
	public void drawOfferedAndDeclinedThenOfferedAndAccepted() throws Exception {
		LineClient other = opening();
		shadowOf(play).clickMenuItem(OnlinePlayActivity.MENU_OFFER_DRAW);
		other.expect("tester offers you a draw\\.");
		other.send("decline draw");
		// offers the user lets lapse go when play goes on
		other.send("draw");
		// The declined draw is followed by a new draw offer and a takeback request, so two offers
		// are pending together.
		other.send("takeback 1");
		await("two offers", () -> play.chessServer.getOffers().length == 2 && play.onlineGuiCommon.newOfferDialog.isShowing());
		// The neutral button closes the dialog without answering, so both offers lapse when Nf3 is
		// played.
		click(AlertDialog.BUTTON_NEUTRAL);
		tapMove("g1", "f3");
		other.expect("<12> .* N/g1-f3 ");
		other.send("b8c6");
		await("Nc6", () -> piece("c6") == 'n');
		if (play.onlineGuiCommon.newOfferDialog.isShowing()) {
			// an offer that lapsed on the move may still be on screen (ICC's offers come as states)
			click(AlertDialog.BUTTON_NEUTRAL);
		}
		other.send("draw");
		await("the draw offer", () -> play.onlineGuiCommon.newOfferDialog.isShowing());
		// The positive button accepts the draw offer.
		click(AlertDialog.BUTTON_POSITIVE);
		awaitEnd(play.getString(R.string.endgame_draw) + " (Game drawn by mutual agreement)");
	}

	@Test
	public void resignEndDialogAndGameAppendedAsPgn() throws Exception {
		File pgn = new File(Environment.getExternalStorageDirectory(), "online_games.pgn");
		// An earlier game is written first, so the check below shows that the new game is appended
		// after it and does not replace it.
		Files.write(pgn.toPath(), "[Event \"earlier\"]\n\n1. d4 *\n".getBytes());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prefs.edit().putBoolean("online_save_pgn", true).commit();
		LineClient other = opening();
		shadowOf(play).clickMenuItem(OnlinePlayActivity.MENU_RESIGN);
		click(AlertDialog.BUTTON_POSITIVE);
		awaitEnd(play.getString(R.string.endgame_blacks_won) + " (tester resigns)");
		String saved = new String(Files.readAllBytes(pgn.toPath()));
		// The file must start with the earlier game and end with the resigned game, 1. e4 e5 0-1.
		assertTrue(saved, saved.startsWith("[Event \"earlier\"]") && saved.contains("[White \"tester\"]") && saved.endsWith("\n1. e4 e5 0-1\n\n"));
		// Item 2 of the end dialog offers a rematch; the regex expects tester's challenge with the
		// colour given as black, the plus signs escaped and case ignored.
		shadowOf(play.endGameDialog).clickOnItem(2);
		other.expect("(?i)Challenge: tester \\(1500\\) " + other.name + " \\(\\+\\+\\+\\+\\) unrated blitz 5 0 \\[black\\]\\.");
		// Item 1 closes the dialog and leaves the board open; item 4 then examines the game, and
		// item 0 finishes the screen.
		shadowOf(play.endGameDialog).clickOnItem(1);
		assertTrue(!play.isFinishing() && !play.endGameDialog.isShowing());
		shadowOf(play.endGameDialog).clickOnItem(4);
		await("the game examined", () -> play.chessServer.getExaminating());
		shadowOf(play.endGameDialog).clickOnItem(0);
		assertTrue(play.isFinishing());
	}

	@Test
	public void takebackThenAbort() throws Exception {
		LineClient other = opening();
		// With no move waiting, the left button asks for a takeback; the positive button confirms
		// a one half-move takeback.
		play.findViewById(R.id.LeftButton).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		other.expect("tester would like to take back 1 half move\\(s\\)\\.");
		other.send("accept");
		await("e5 taken back", () -> piece("e5") == ' ' && piece("e7") == 'p');
		shadowOf(play).clickMenuItem(OnlinePlayActivity.MENU_OFFER_ABORT);
		click(AlertDialog.BUTTON_POSITIVE);
		// An aborted game's title uses the game_info string with the server's reason.
		awaitEnd(play.getString(R.string.game_info) + " (Game aborted on move 1)");
	}
}
