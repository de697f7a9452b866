/*
 * Tests the problem screen opened from the launcher's problems button, with promote_queen set in
 * preferences. The problem helper reads a level's raw PGN file as the screen does, turning the
 * 1-based problem number into the zero-based game index. The after helper replays the first moves
 * of a problem's main line on a fresh Board, so the expected FENs come from the engine rather than
 * being written out. play turns an engine move int into its from and to squares and enters them on
 * the screen's board through the base class's move helper. Tests that leave problem_level unset
 * work on the easy file.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.Pgn;
import com.prireto.chess.bitboard.BitboardUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Problems: the launcher's problems button, then the problem screen and its menu. */
public class ProblemTest extends ViewerBase {
	ActivityController<ProblemActivity> controller;
	ProblemActivity activity;

	ProblemActivity open() {
		prefs.edit().putBoolean("promote_queen", true).commit();
		controller = start(ProblemActivity.class, click(R.id.ProblemsButton));
		return activity = controller.get();
	}

	/** Problem number of a level's file, read as the screen reads it. */
	static Pgn problem(int raw, int number) throws Exception {
		Pgn pgn = new Pgn();
		// Problem 1 is game index 0 of the file.
		pgn.parsePgn(pgn.getGameNumber(RuntimeEnvironment.getApplication().getResources().openRawResource(raw), number - 1));
		return pgn;
	}

	/** The problem's position after its first moves moves of the solution, and the move then due. */
	static Board after(Pgn problem, int moves) {
		Board board = new Board();
		board.setFen(problem.getFenStartPosition());
		for (int i = 0; i < moves; i++) {
			board.doMove(Move.getFromString(board, problem.getMoves().get(i), true));
		}
		return board;
	}

	void play(int move) {
		move(activity.chessBoard, BitboardUtils.index2Algebraic(Move.getFromIndex(move)),
				BitboardUtils.index2Algebraic(Move.getToIndex(move)));
	}

	String shown() {
		return activity.chessBoard.getFen();
	}

	@Test
	public void solvesAProblemOfTheChosenLevel() throws Exception {
		prefs.edit().putString("problem_level", "medium").commit();
		open();
		// The first visit starts at problem 1
		Pgn problem = problem(R.raw.problems_medium, 1);
		assertEquals(problem.getFenStartPosition(), shown());
		Board board = after(problem, 0);
		int right = Move.getFromString(board, problem.getMoves().get(0), true);
		// getLegalMoves fills this 256-slot array with the position's legal moves.
		int[] legal = new int[256];
		board.getLegalMoves(legal);
		// The wrong move is the first legal move, or the second one when the first is the solution
		// itself.
		int wrong = legal[0] == right ? legal[1] : legal[0];
		ShadowToast.reset();
		play(wrong);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.problem_not_right)));
		// The wrong move is taken back, so the board still shows the start position.
		assertEquals(problem.getFenStartPosition(), shown());
		play(right);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.problem_right)));
		// The opponent's reply and the rest of the line follow
		String end = after(problem, problem.getMoves().size()).getFen();
		// After the right move the screen plays the reply and the rest of the line by itself, so
		// the test polls until the final position of the whole line is shown.
		await(() -> end.equals(shown()));
	}

	@Test
	public void nextProblem() throws Exception {
		open();
		choose(activity, R.string.menu_problem_next);
		// The stored number is 1-based: "next" from problem 1 stores 2.
		assertEquals(2, prefs.getInt("problem_number_easy", 0));
		assertEquals(problem(R.raw.problems_easy, 2).getFenStartPosition(), shown());
	}

	@Test
	public void goesToProblemNumberN() throws Exception {
		open();
		choose(activity, R.string.menu_problem_go);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The easy file holds 311 problems, and that count appears in the prompt.
		assertEquals("Problem number (1-311)", ((TextView) dialog.findViewById(R.id.GoToProblemText)).getText().toString());
		EditText number = (EditText) dialog.findViewById(R.id.ProblemNumber);
		assertEquals("1", number.getText().toString());
		number.setText("7");
		yes();
		assertEquals(problem(R.raw.problems_easy, 7).getFenStartPosition(), shown());
		// No number keeps the problem; a number past the last wraps to the first
		choose(activity, R.string.menu_problem_go);
		number.setText("");
		yes();
		assertEquals(7, prefs.getInt("problem_number_easy", 0));
		assertEquals(problem(R.raw.problems_easy, 7).getFenStartPosition(), shown());
		choose(activity, R.string.menu_problem_go);
		// 312 is one past the last easy problem, so the screen wraps to problem 1.
		number.setText("312");
		yes();
		assertEquals(problem(R.raw.problems_easy, 1).getFenStartPosition(), shown());
	}

	@Test
	public void showsTheSolution() throws Exception {
		open();
		choose(activity, R.string.menu_problem_solution);
		Pgn problem = problem(R.raw.problems_easy, 1);
		String end = after(problem, problem.getMoves().size()).getFen();
		await(() -> end.equals(shown()));
	}

	@Test
	public void showsTheProblemInfo() throws Exception {
		open();
		int toasts = ShadowToast.shownToastCount();
		choose(activity, R.string.menu_problem_show);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		Pgn problem = problem(R.raw.problems_easy, 1);
		boolean white = after(problem, 0).getTurn();
		// The expected toast is the number, the players, the event and round with "?" removed, the
		// date with its unknown parts removed, the winning side taken from the side to move, and
		// the prompt.
		assertEquals("Problem number 1\n" + problem.getWhite() + " - " + problem.getBlack() + "\n"
				+ problem.getEvent().replace("?", "") + " " + problem.getRound().replace("?", "") + " "
				+ problem.getDate().replace(".??.??", "").replace("????", "") + "\n"
				+ activity.getString(white ? R.string.problem_white_win : R.string.problem_black_win) + "\n"
				+ activity.getString(R.string.problem_find), toast());
	}

	@Test
	public void playsThePositionOn() throws Exception {
		open();
		choose(activity, R.string.menu_problem_play_position);
		yes();
		assertTrue(activity.isFinishing());
		String fen = problem(R.raw.problems_easy, 1).getFenStartPosition();
		start(OfflinePlayActivity.class, shadowOf(activity).getNextStartedActivity());
		await(() -> OfflinePlayActivity.engine != null && fen.equals(OfflinePlayActivity.engine.getBoard().getFen()));
	}

	@Test
	public void aResumedProblemStartsAgain() throws Exception {
		prefs.edit().putBoolean("problem_play", false).commit();
		open();
		Pgn problem = problem(R.raw.problems_easy, 1);
		int right = Move.getFromString(after(problem, 0), problem.getMoves().get(0), true);
		play(right);
		// Back from the settings, say: the problem is shown from its start and still solvable
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(problem.getFenStartPosition(), shown());
		ShadowToast.reset();
		play(right);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.problem_right)));
		assertEquals(after(problem, 1).getFen(), shown());
	}
}
