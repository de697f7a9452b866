package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.Pgn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each level's file holds as many problems as the screen counts; a problem's main line is legal,
 * as long as its Event says ("Mate in N"), and ends in mate by the side to move, the Result's winner.
 */
@RunWith(RobolectricTestRunner.class)
public class ProblemFilesTest {

	@Test
	public void problemsAreMatesForTheSideToMove() throws Exception {
		check(R.raw.problems_easy, 311, 1);
		check(R.raw.problems_medium, 928, 2);
		check(R.raw.problems_hard, 1666, 3);
	}

	static void check(int raw, int count, int mateIn) throws Exception {
		for (int number : new int[] { 1, 2, count / 2, count }) {
			Pgn problem = new Pgn();
			problem.parsePgn(new Pgn().getGameNumber(RuntimeEnvironment.getApplication().getResources().openRawResource(raw), number - 1));
			String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(raw) + " " + number;
			assertEquals(name, "Mate in " + mateIn, problem.getEvent());
			assertEquals(name, 2 * mateIn - 1, problem.getMoves().size());
			Board board = new Board();
			board.setFen(problem.getFenStartPosition());
			assertEquals(name, board.getTurn() ? "1-0" : "0-1", problem.getResult());
			for (String san : problem.getMoves()) {
				assertEquals(name + " " + san, 0, board.isEndGame());
				int move = Move.getFromString(board, san, true);
				assertNotEquals(name + " " + san, 0, move);
				board.doMove(move);
			}
			assertEquals(name, "1-0".equals(problem.getResult()) ? 1 : -1, board.isEndGame());
		}
		assertNull(new Pgn().getGameNumber(RuntimeEnvironment.getApplication().getResources().openRawResource(raw), count));
	}
}
