/*
 * Exercises Board through its public move, FEN and key calls. Small helpers build a board from a
 * FEN, play moves given as text, count leaf positions and count legal moves of one type. Each test
 * checks a rule by comparing FEN strings, counts or keys. Moves go from Move.getFromString, which
 * returns 0 for text naming no legal move, into Board.doMove, and undoMove must restore the exact
 * earlier FEN and key.
 */
package com.prireto.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {

    static Board board(String fen) {
        Board b = new Board();
        b.setFen(fen);
        return b;
    }

    /**
     * Each text is resolved against the board as it stands after the previous move, so the list
     * must be in play order. A move that resolves to 0 or is refused fails with its own text as
     * the message.
     */
    static void play(Board b, String... moves) {
        for (String m : moves) {
            assertTrue(m, b.doMove(Move.getFromString(b, m, true)));
        }
    }

    /**
     * Counts leaf positions depth plies ahead, so depth must be at least 1: at depth 1 the
     * legal-move count is returned without playing the moves. Every doMove is paired with
     * undoMove, so the board ends where it began, which the perft test checks.
     */
    static long perft(Board b, int depth) {
        // Each recursion level needs its own buffer, because the caller keeps iterating over its
        // array after the inner call returns.
        int[] moves = new int[256];
        int n = b.getLegalMoves(moves);
        if (depth == 1) {
            return n;
        }
        long total = 0;
        for (int i = 0; i < n; i++) {
            b.doMove(moves[i]);
            total += perft(b, depth - 1);
            b.undoMove();
        }
        return total;
    }

    static int countType(Board b, int type) {
        int[] moves = new int[256];
        int count = 0;
        // Scans the legal moves from the end; the order has no effect on a count.
        for (int i = b.getLegalMoves(moves) - 1; i >= 0; i--) {
            if (Move.getMoveType(moves[i]) == type) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void perftCountsAndUndoRestoresPosition() {
        // Each row holds a FEN, a depth and the expected leaf count. A wrong count points to move
        // generation, and the FEN and key checks after it show whether the undo chain restored
        // everything.
        String[][] cases = {
                {Board.START_FEN, "3", "8902"},
                {"r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1", "2", "2039"},
                {"8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 0 1", "4", "43238"},
                {"r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1", "3", "9467"}};
        for (String[] c : cases) {
            Board b = board(c[0]);
            // The key is read before the search, so the comparison afterwards catches any
            // incremental key change that undo fails to reverse.
            long key = b.getKey();
            assertEquals(c[0], Long.parseLong(c[2]), perft(b, Integer.parseInt(c[1])));
            assertEquals(c[0], b.getFen());
            assertEquals(key, b.getKey());
        }
    }

    @Test
    public void castlingRights() {
        // Both sides have both rights here, but only white's moves are generated, so exactly one
        // kingside castle is expected.
        assertEquals(1, countType(board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"), Move.CASTLE_KINGSIDE));
        // f1 attacked: no O-O, O-O-O still allowed; in check: none
        Board b = board("5r2/8/8/8/8/8/8/R3K2R w KQ - 0 1");
        assertEquals(0, countType(b, Move.CASTLE_KINGSIDE));
        assertEquals(1, countType(b, Move.CASTLE_QUEENSIDE));
        assertEquals(0, countType(board("4r3/8/8/8/8/8/8/R3K2R w KQ - 0 1"), Move.CASTLE_QUEENSIDE));
        // b1 attacked does not stop O-O-O
        assertEquals(1, countType(board("1r6/8/8/8/8/8/8/R3K2R w KQ - 0 1"), Move.CASTLE_QUEENSIDE));

        // Black's Bxh1 takes the rook on h1, costing white its K right. Ke2 drops white's other
        // right and Ra7 drops black's queenside right, leaving only "k". The halfmove clock goes 0
        // (capture), 1, 2, and the fullmove number goes from 1 to 3 because it grows after each
        // black move.
        b = board("r3k2r/8/8/8/8/8/6b1/R3K2R b KQkq - 0 1");
        play(b, "Bxh1", "Ke2", "Ra7");
        assertTrue(b.getFen().startsWith("4k2r/r7/8/8/8/8/4K3/R6b w k - 2 3"));
        b.undoMove();
        b.undoMove();
        b.undoMove();
        // Three undos restore the FEN string exactly, including rights, clocks and side to move.
        assertEquals("r3k2r/8/8/8/8/8/6b1/R3K2R b KQkq - 0 1", b.getFen());
        // Black O-O then white O-O-O clear all rights; neither is a capture or pawn move, so the
        // halfmove clock reads 2.
        play(b, "O-O", "O-O-O");
        assertEquals("r4rk1/8/8/8/8/8/6b1/2KR3R b - - 2 2", b.getFen());
    }

    @Test
    public void enPassant() {
        Board b = board("4k3/8/8/8/3p4/8/4P3/4K3 w - - 0 1");
        play(b, "e4");
        // The e3 target appears after the double step, with the black pawn on d4 beside e4.
        assertEquals("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1", b.getFen());
        int ep = Move.getFromString(b, "dxe3", true);
        assertTrue(Move.isCapture(ep));
        // SAN and coordinate text give the same int, and the capture flag is set although e3 is
        // empty.
        assertEquals(ep, Move.getFromString(b, "d4e3", true));
        b.doMove(ep);
        // The capture removes the white pawn from e4, not from e3, and the pawn move resets the
        // halfmove clock.
        assertEquals("4k3/8/8/8/8/4p3/8/4K3 w - - 0 2", b.getFen());
        b.undoMove();
        assertEquals("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1", b.getFen());
        // e.p. field from a FEN; the capture would expose the king on the rank, so it is illegal
        assertNotEquals(0, Move.getFromString(board("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2"), "exd6", true));
        // With the king on a5 and a rook on h5, exd6 would lift both pawns off rank 5, so
        // getFromString returns 0. In the line before, the same capture without that rook is
        // accepted.
        assertEquals(0, Move.getFromString(board("4k3/8/8/K2pP2r/8/8/8/8 w - d6 0 2"), "exd6", true));
    }

    @Test
    public void promotion() {
        Board b = board("8/4P3/8/8/8/8/k7/4K3 w - - 0 1");
        // One pawn move yields four promotion moves, one for each piece.
        assertEquals(4, countType(b, Move.PROMOTION_QUEEN) + countType(b, Move.PROMOTION_KNIGHT)
                + countType(b, Move.PROMOTION_BISHOP) + countType(b, Move.PROMOTION_ROOK));
        // Coordinate text without a piece letter resolves to a queen promotion.
        int letterless = Move.getFromString(b, "e7e8", true);
        assertEquals(Move.PROMOTION_QUEEN, Move.getMoveType(letterless));
        int knight = Move.getFromString(b, "e7e8n", true);
        assertEquals(Move.PROMOTION_KNIGHT, Move.getMoveType(knight));
        b.doMove(knight);
        // Bit 59 is e8 in the numbering where h1 is 0: 59 & 7 = 3 counts files back from h to e,
        // and 59 >> 3 = 7 is the eighth rank. Bit 51 is e7 the same way.
        assertEquals('N', b.getPieceAt(1L << 59));
        b.undoMove();
        assertEquals('P', b.getPieceAt(1L << 51));
    }

    @Test
    public void endGame() {
        Board b = new Board();
        play(b, "f3", "e5", "g4");
        // isEndGame gives 0 while play goes on, -1 when white is mated (next lines), 1 when black
        // is mated, and 99 for the draws tried below.
        assertEquals(0, b.isEndGame());
        play(b, "Qh4#");
        assertTrue(b.getCheck());
        assertEquals(-1, b.isEndGame());
        assertEquals(1, board("R5k1/5ppp/8/8/8/8/8/6K1 b - - 0 1").isEndGame());
        // Stalemate, king and bishop against king, and reaching halfmove 100 each give 99; two
        // knights against a king gives 0.
        assertEquals(99, board("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").isEndGame());
        assertEquals(99, board("8/8/8/4k3/8/8/8/4KB2 w - - 0 1").isEndGame());
        assertEquals(0, board("8/8/8/4k3/8/8/8/4KN1N w - - 0 1").isEndGame());
        // The halfmove clock is 99, so the quiet rook move makes it 100 and triggers the draw.
        b = board("8/8/8/4k3/8/8/8/R3K3 w - - 99 80");
        assertEquals(0, b.isEndGame());
        play(b, "Ra2");
        assertEquals(99, b.isEndGame());

        b = new Board();
        // The knights go out and back. After these seven plies no position has come up three
        // times; the eighth ply brings the start position back a third time, counting the first.
        play(b, "Nf3", "Nf6", "Ng1", "Ng8", "Nf3", "Nf6", "Ng1");
        assertEquals(0, b.isEndGame());
        play(b, "Ng8");
        assertEquals(99, b.isEndGame());
    }

    @Test
    public void fenHistoryAndBogusMoves() {
        // The castling field is given as QKqk and written back as KQkq; getTurn false means black
        // to move.
        Board b = board("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R b QKqk e3 0 0");
        assertEquals("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R b KQkq e3 0 0", b.getFen());
        assertFalse(b.getTurn());
        // undoMove with nothing played must be harmless.
        b.undoMove();
        assertFalse(b.doMove(0));
        // genMove(11, 27, 1, false, 0) is e2e4, as MoveTest shows. A white move with black to move
        // is refused, and lastMove stays 0.
        assertFalse(b.doMove(Move.genMove(11, 27, 1, false, 0))); // white pawn, black to move
        assertEquals(0, b.getLastMove());
        int move = Move.getFromString(b, "Bxe2", true);
        play(b, "Bxe2");
        assertEquals(move, b.getLastMove());
        assertEquals(1, b.getMoveNumber());
        // Reloading the same FEN clears the history: moveNumber and lastMove return to 0 though
        // the position is unchanged.
        b.setFen(b.getFen());
        assertEquals(0, b.moveNumber);
        assertEquals(0, b.getLastMove());

        // Clears e1 (bit 3) and puts a black queen on e2 (bit 11). getPieceAt reports the emptied
        // square as '.', not the ' ' passed in.
        b.setPieceAt(1L << 3, ' ');
        b.setPieceAt(1L << 11, 'q');
        assertEquals('.', b.getPieceAt(1L << 3));
        assertTrue(b.getFen().startsWith("r3k2r/p1ppqpb1/1n2pnp1/3PN3/1p2P3/2N2Q1p/PPPBqPPP/R6R w "));
        // An empty board gives no legal moves rather than an error.
        assertEquals(0, board("8/8/8/8/8/8/8/8 w - - 0 0").getLegalMoves(new int[256]));
        try {
            // A rank of 9 squares is rejected, and the catch checks that the failed setFen left
            // the old position in place.
            b.setFen("rnbqkbnr/pppppppp/9/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
            assertTrue(b.getFen().startsWith("r3k2r/p1ppqpb1/1n2"));
        }
    }

    @Test
    public void keyFollowsPositionNotPath() {
        Board a = new Board();
        Board b = new Board();
        play(a, "Nf3", "Nf6", "Nc3");
        play(b, "Nc3", "Nf6", "Nf3");
        assertEquals(a.getKey(), b.getKey());
        // an e.p. square no pawn can use does not change the key
        assertEquals(board("4k3/8/8/8/4P3/8/8/4K3 b - e3 0 1").getKey(), board("4k3/8/8/8/4P3/8/8/4K3 b - - 0 1").getKey());
        // With a black pawn on d4 able to take en passant, the e3 field does change the key.
        assertNotEquals(board("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1").getKey(), board("4k3/8/8/8/3pP3/8/8/4K3 b - - 0 1").getKey());
    }

    @Test
    public void setFenMove() {
        Board b = new Board();
        play(b, "e4");
        // setFenMove takes a FEN and the move that led to it. Here the board already stands after
        // e4, and moveNumber stays 1.
        b.setFenMove("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b QKqk e3 0 1", "e4");
        assertEquals(1, b.getMoveNumber());
        // A FEN reached by e5 from the current position extends the history to 2.
        b.setFenMove("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w QKqk e6 0 2", "e5");
        assertEquals(2, b.getMoveNumber());
        // With "none" the history restarts at 0, and the castling field is normalised as setFen
        // does.
        b.setFenMove("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b QKqk - 1 2", "none");
        assertEquals(0, b.getMoveNumber());
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", b.getFen());
    }
}
