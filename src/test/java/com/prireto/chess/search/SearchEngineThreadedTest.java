/*
 * Runs the threaded search engine with a transposition table size of 1 and a small opening book.
 * bestMove and info callbacks from the search thread go into blocking queues that the tests poll
 * with timeouts. Tests cover timed mates, an infinite search ended by stop, and book answers.
 * tearDown stops any engine still running so its thread does not outlive the test.
 */
package com.prireto.chess.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.prireto.chess.Board;
import com.prireto.chess.Config;
import com.prireto.chess.Move;
import com.prireto.chess.book.FileBook;

public class SearchEngineThreadedTest {
    /**
     * Filled by the search thread and drained by the test thread; poll with a timeout bounds each
     * wait.
     */
    final LinkedBlockingQueue<Integer> bestMoves = new LinkedBlockingQueue<Integer>();
    final LinkedBlockingQueue<SearchStatusInfo> infos = new LinkedBlockingQueue<SearchStatusInfo>();
    SearchEngineThreaded engine;

    /**
     * The FEN goes onto the engine's own board after the observer is set. Tests that change
     * getBoard() directly rely on it being the board the search uses.
     */
    SearchEngineThreaded engine(String fen) {
        Config config = new Config();
        config.setTranspositionTableSize(1);
        config.setBook(new FileBook("/book_small.bin"));
        engine = new SearchEngineThreaded(config);
        engine.setObserver(new SearchObserver() {
            public void bestMove(int bestMove, int ponder) {
                bestMoves.add(bestMove);
            }

            public void info(SearchStatusInfo info) {
                infos.add(info);
            }
        });
        engine.getBoard().setFen(fen);
        return engine;
    }

    int timedSearch(String fen) throws InterruptedException {
        SearchParameters parameters = new SearchParameters();
        parameters.setMoveTime(2000);
        engine(fen).go(parameters);
        // Waits up to 20 seconds for a 2000 ms search; null means no move was reported.
        Integer move = bestMoves.poll(20, TimeUnit.SECONDS);
        assertNotNull(move);
        return move;
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.stop();
        }
    }

    /**
     * True when some legal move gives mate.
     */
    static boolean canMate(Board board) {
        // isEndGame() == 1 is black mated, so this finds only mates by white. Each trial move is
        // undone before returning.
        int[] moves = new int[256];
        int count = board.getLegalMoves(moves);
        for (int i = 0; i < count; i++) {
            board.doMove(moves[i]);
            boolean mate = board.isEndGame() == 1;
            board.undoMove();
            if (mate) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void findsMateInOne() throws Exception {
        int move = timedSearch("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
        engine.getBoard().doMove(move);
        assertEquals(1, engine.getBoard().isEndGame());
    }

    @Test
    public void findsMateInTwoAndLeavesTheBoardAsItWas() throws Exception {
        engine("6k1/8/8/8/8/8/R7/1R4K1 b - - 0 1");
        Board board = engine.getBoard();
        // Black's forced Kh8 is played on the engine board before go, so the search starts with
        // one move in history. After stop, the board must be the same object with the same FEN,
        // last move and move count.
        board.doMove(Move.getFromString(board, "g8h8", true));
        String fen = board.getFen();
        int lastMove = board.getLastMove();
        SearchParameters parameters = new SearchParameters();
        parameters.setMoveTime(2000);
        engine.go(parameters);
        Integer move = bestMoves.poll(20, TimeUnit.SECONDS);
        assertNotNull(move);

        engine.stop();
        assertSame(board, engine.getBoard());
        assertEquals(fen, board.getFen());
        assertEquals(lastMove, board.getLastMove());
        assertEquals(1, board.moveNumber);
        // Not mate in one but mate in two: white has no mating move now, and after the engine's
        // move every black reply leaves one.
        assertFalse(canMate(board));
        board.doMove(move);
        int[] replies = new int[256];
        int count = board.getLegalMoves(replies);
        assertTrue(count > 0);
        for (int i = 0; i < count; i++) {
            board.doMove(replies[i]);
            assertTrue(Move.toString(replies[i]), canMate(board));
            board.undoMove();
        }
    }

    @Test
    public void infiniteSearchRunsUntilStop() throws Exception {
        SearchParameters parameters = new SearchParameters();
        parameters.setInfinite(true);
        engine("r2q1rk1/pp2bppp/2n1pn2/3p4/3P4/2NBPN2/PP3PPP/R2Q1RK1 w - - 0 10").go(parameters);
        // An infinite search never reports a move on its own, so none arrives in 1.5 seconds while
        // isSearching stays true.
        assertNull(bestMoves.poll(1500, TimeUnit.MILLISECONDS));
        assertTrue(engine.isSearching());
        SearchStatusInfo info = infos.poll(1, TimeUnit.SECONDS);
        assertNotNull(info);
        assertNotNull(info.getPv());

        engine.stop();
        // The second stop has nothing left to stop; afterwards the search has ended.
        engine.stop();
        assertFalse(engine.isSearching());
        int best = engine.getBestMove();
        int[] moves = new int[256];
        int count = engine.getBoard().getLegalMoves(moves);
        boolean legal = false;
        for (int i = 0; i < count; i++) {
            legal |= moves[i] == best;
        }
        assertTrue(legal);
        // The stopped search reports its move once, before stop() returns
        assertEquals(Integer.valueOf(best), bestMoves.poll());
        assertNull(bestMoves.poll());
    }

    @Test
    public void bookAnswersHintsAtOnce() throws Exception {
        SearchParameters parameters = new SearchParameters();
        parameters.setInfinite(true);
        // In the start position the book answers at once, even for an infinite search, and
        // getBestMove reports the same move.
        engine("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1").go(parameters);
        Integer move = bestMoves.poll(5, TimeUnit.SECONDS);
        assertNotNull(move);
        String text = coordinates(move);
        // The move must be one of these four coordinate strings in the space-joined list.
        assertTrue(text, "e2e4 d2d4 c2c4 g1f3".contains(text));
        assertEquals(move.intValue(), engine.getBestMove());
    }

    @Test
    public void missingBookHasNoMoves() {
        Board board = new Board();
        board.startPosition();
        // A book file that cannot be found yields move 0.
        assertEquals(0, new FileBook("/missing_book.bin").getMove(board));
    }

    static String coordinates(int move) {
        return square(Move.getFromIndex(move)) + square(Move.getToIndex(move));
    }

    static String square(int index) {
        // Files count back from h: index 11 gives 'a' + 7 - 3 = 'e' and '1' + 1 = '2', so "e2".
        return "" + (char) ('a' + 7 - (index & 7)) + (char) ('1' + (index >> 3));
    }
}
