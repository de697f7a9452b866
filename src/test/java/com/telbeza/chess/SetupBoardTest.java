/*
 * Tests the board set-up screen started for a result from the offline game's menu. openSetup opens
 * it, pauses the game and sizes the set-up board as a 480x800 portrait surface, so that x and y
 * map squares to pixels. Positions are edited through drags, menu items and the turn/castling and
 * FEN dialogs. leave closes the screen through the confirm dialog and feeds its result code and
 * intent back to the game, which resumes and must then show the expected position.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Set-up from the offline game's menu: edit, FEN dialog, turn/castling dialog, Yes/No. */
public class SetupBoardTest extends OfflinePlayBase {
	/**
	 * No move counters are included; comparisons use startsWith.
	 */
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -";
	Intent request;
	SetupBoardActivity setup;
	ChessBoard2d board;

	@Before
	public void openSetup() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(OfflinePlayActivity.MENU_SETUP);
		ShadowLooper.idleMainLooper();
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause();
		setup = Robolectric.buildActivity(SetupBoardActivity.class, request).setup().get();
		// a portrait surface of 480x800: squares of 60, the board from y 160 to 640
		board = (ChessBoard2d) setup.findViewById(R.id.ChessBoard);
		board.surfaceChanged(board.getHolder(), 0, 480, 800);
	}

	/** Drags with a finger between two points of the set-up board. */
	void drag(int x1, int y1, int x2, int y2) {
		board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	static int x(char file) {
		// This gives the centre of a file's 60-pixel column: a gives 30, e gives 4*60+30 = 270.
		return (file - 'a') * 60 + 30;
	}

	static int y(int rank) {
		// Rank 8 is at the top of the board: rank 8 gives 160+30 = 190, and rank 2 gives
		// 160+6*60+30 = 550.
		return 160 + (8 - rank) * 60 + 30;
	}

	static void press(AlertDialog dialog, int button) {
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Leaves with the confirm dialog's answer; the game resumes with the result. */
	int leave(int button) throws Exception {
		shadowOf(setup).clickMenuItem(SetupBoardActivity.MENU_EXIT);
		press(setup.confirmDialog, button);
		assertTrue(setup.isFinishing());
		int code = shadowOf(setup).getResultCode();
		shadowOf(activity).receiveResult(request, code, shadowOf(setup).getResultIntent());
		controller.resume();
		loaded();
		return code;
	}

	@Test
	public void editedPositionIsPlayedOn() throws Exception {
		assertTrue(setup.chessBoard.getFen().startsWith(START));
		shadowOf(setup).clickMenuItem(SetupBoardActivity.MENU_EMPTY);
		assertTrue(setup.chessBoard.getFen().startsWith("8/8/8/8/8/8/8/8 w - -"));
		shadowOf(setup).clickMenuItem(SetupBoardActivity.MENU_STARTPOSITION);
		drag(x('e'), y(2), x('e'), y(4));
		// the white spare queen (5th of the row below the board) to d4, then a2 dropped off the board
		drag(330, 685, x('d'), y(4));
		drag(x('a'), y(2), 30, 790);
		shadowOf(setup).clickMenuItem(SetupBoardActivity.MENU_TURN_CASTLING_PASSANT);
		((CheckBox) setup.TCPView.findViewById(R.id.SetupTurn)).setChecked(false);
		((CheckBox) setup.TCPView.findViewById(R.id.SetupCastlingWhiteQueenside)).setChecked(false);
		press(setup.TCPDialog, DialogInterface.BUTTON_POSITIVE);
		// Expected result: the e-pawn on e4, a queen on d4, a2 gone, Black to move, and White's
		// queenside castling removed.
		String fen = "rnbqkbnr/pppppppp/8/8/3QP3/8/1PPP1PPP/RNBQKBNR b Kkq -";
		assertTrue(setup.chessBoard.getFen(), setup.chessBoard.getFen().startsWith(fen));

		// Yes returns RESULT_SET_BOARD, and the game then plays on from the edited position.
		assertEquals(SetupBoardActivity.RESULT_SET_BOARD, leave(DialogInterface.BUTTON_POSITIVE));
		assertTrue(activity.chessBoard.getFen().startsWith(fen));
		// Black moves next because the turn box was unchecked.
		move("e7", "e5");
		waitFor(() -> pieceAt("e5") == 'p');
	}

	@Test
	public void noKeepsThePosition() throws Exception {
		shadowOf(setup).clickMenuItem(SetupBoardActivity.MENU_TURN_CASTLING_PASSANT);
		((CheckBox) setup.TCPView.findViewById(R.id.SetupTurn)).setChecked(false);
		// The negative button discards the dialog's changes, so White is still to move.
		press(setup.TCPDialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(setup.chessBoard.getTurn());
		drag(x('e'), y(2), x('e'), y(4));

		assertEquals(Activity.RESULT_CANCELED, leave(DialogInterface.BUTTON_NEGATIVE));
		// After cancelling, the game keeps the start position even though e2-e4 was dragged on the
		// set-up board.
		assertTrue(activity.chessBoard.getFen().startsWith(START));
	}

	@Test
	public void fenDialogSetsValidPositionsOnly() throws Exception {
		shadowOf(setup).clickMenuItem(SetupBoardActivity.MENU_FEN);
		// The dialog is prefilled with the board's current FEN.
		assertEquals(setup.chessBoard.getFen(), setup.fenEditText.getText().toString());
		String fen = "4k3/8/8/8/8/8/8/4K2R w K - 0 1";
		setup.fenEditText.setText(fen);
		press(setup.fenDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(fen, setup.chessBoard.getFen());

		shadowOf(setup).clickMenuItem(SetupBoardActivity.MENU_FEN);
		// An FEN with only three ranks is rejected: an error toast is shown, the dialog stays open
		// and the board is unchanged.
		setup.fenEditText.setText("4k3/8/8 w K - 0 1");
		press(setup.fenDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(setup.getString(R.string.error_fen), ShadowToast.getTextOfLatestToast());
		assertTrue(setup.fenDialog.isShowing());
		assertEquals(fen, setup.chessBoard.getFen());
	}
}
