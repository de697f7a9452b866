/*
 * Checks the square numbering, where h1 is 0 and a8 is 63, and how Move.getFromString turns
 * coordinate and SAN text into the same ints Move.genMove builds. e2 is 11 because files count
 * back from h: (7 - 4) + 8 * 1. The last flag of getFromString enforces legality: e2e5 is 0 with
 * it and nonzero without it.
 */
package com.prireto.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.prireto.chess.bitboard.BitboardUtils;

import org.junit.Test;

public class MoveTest {

    @Test
    public void coordinateMovesUseTheSquareNumbering() {
        Board b = new Board();
        assertEquals("h1", BitboardUtils.index2Algebraic(0));
        assertEquals("a8", BitboardUtils.index2Algebraic(63));
        assertEquals(11, BitboardUtils.algebraic2Index("e2"));
        int move = Move.getFromString(b, "e2e4", true);
        assertEquals(Move.genMove(11, 27, 1, false, 0), move);
        assertEquals(move, Move.getFromString(b, "e4", true));
        assertEquals("e2e4", Move.toString(move));
        assertEquals(0, Move.getFromString(b, "e2e5", true));
        assertNotEquals(0, Move.getFromString(b, "e2e5", false));
    }

    @Test
    public void sanAndCastling() {
        Board b = BoardTest.board("r3k2r/8/8/3p4/4P3/4R3/8/4R1K1 w kq - 0 1");
        // Rooks on e1 (3) and e3 (19) both reach e2, so the rank digit picks one. Suffixes such as
        // "+" and "!?" are ignored.
        assertEquals(Move.genMove(3, 11, 4, false, 0), Move.getFromString(b, "R1e2", true));
        assertEquals(Move.genMove(19, 11, 4, false, 0), Move.getFromString(b, "R3e2+", true));
        assertEquals(Move.genMove(27, 36, 1, true, 0), Move.getFromString(b, "exd5!?", true));
        assertEquals(0, Move.getFromString(b, "Nf3", true));
        b.setFen("r3k2r/8/8/8/8/8/8/4K3 b kq - 0 1");
        // O-O and e8g8 give the same move, king 59 to 57 (e8 to g8), and the "0-0-0" form with
        // zeros is accepted.
        assertEquals(Move.genMove(59, 57, 6, false, 1), Move.getFromString(b, "O-O", true));
        assertEquals(Move.genMove(59, 57, 6, false, 1), Move.getFromString(b, "e8g8", true));
        assertEquals(Move.genMove(59, 61, 6, false, 2), Move.getFromString(b, "0-0-0", true));
        b.setFen("1n2k3/8/5n2/8/8/8/8/4K3 b - - 0 1");
        // Knights on b8 (62) and f6 both reach d7 (52); the file letter selects b8.
        assertEquals(Move.genMove(62, 52, 2, false, 0), Move.getFromString(b, "Nbd7", true));
        b.setFen("4k3/8/8/8/8/8/p7/4K3 b - - 0 1");
        // Both promotions go from a2 (15) to a1 (7) and differ only in the last genMove argument;
        // a missing "=" is accepted.
        assertEquals(Move.genMove(15, 7, 1, false, 7), Move.getFromString(b, "a1=R", true));
        assertEquals(Move.genMove(15, 7, 1, false, 4), Move.getFromString(b, "a1Q#", true));
    }
}
