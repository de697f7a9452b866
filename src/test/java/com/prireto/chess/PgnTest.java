/*
 * Tests Pgn both ways. It splits a multi-game stream and parses tags and move text into SAN lists
 * with defaults. It also writes a Board's game back to PGN and replays it with setBoard. Writing
 * reads the board's own move history, so the start position, move numbers and result tags depend
 * on how that history was built.
 */
package com.prireto.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class PgnTest {

    @Test
    public void gameNumberSplitsAtEventLines() throws Exception {
        String games = "\n[Event \"A\"]\n\n1. e4 *\n\n[Event \"B\"]\n[Round \"[Event \"]\n\n1. d4 *\n";
        Pgn pgn = new Pgn();
        // Each call reads its own fresh stream because getGameNumber consumes it. Game 0 is the
        // text before the first "[Event" line, here just a newline.
        assertEquals("\n", pgn.getGameNumber(new ByteArrayInputStream(games.getBytes(StandardCharsets.UTF_8)), 0));
        // A game runs up to the next line that starts with "[Event", so the Round tag whose value
        // holds "[Event" does not split it.
        assertEquals("[Event \"A\"]\n\n1. e4 *\n\n", pgn.getGameNumber(new ByteArrayInputStream(games.getBytes(StandardCharsets.UTF_8)), 1));
        assertTrue(pgn.getGameNumber(new ByteArrayInputStream(games.getBytes(StandardCharsets.UTF_8)), 2).endsWith("1. d4 *\n"));
        // Asking past the last game returns null.
        assertNull(pgn.getGameNumber(new ByteArrayInputStream(games.getBytes(StandardCharsets.UTF_8)), 3));
    }

    @Test
    public void parseSkipsCommentsVariationsAndNags() {
        Pgn pgn = new Pgn();
        // The move text mixes a brace comment holding parentheses, nested variations, a "2..."
        // number, a "!?" suffix, a NAG, a semicolon comment whose Nc6 must be skipped, and the
        // result. Only the six main-line moves are kept, and escaped quotes in the Event tag are
        // unescaped.
        pgn.parsePgn("[Event \"Open \\\"X\\\"\"]\n[White \"Ann\"]\n[WhiteElo \"2100\"]\n[Result \"1-0\"]\n\n"
                + "1.e4 {best (by test)} e5 (1... c5 2. Nf3 (2. c3) d6) 2. Nf3!? $1 ; rest of line Nc6\n"
                + "2... Nc6 3. Bb5 a6 1-0\n");
        assertEquals(Arrays.asList("e4", "e5", "Nf3", "Nc6", "Bb5", "a6"), pgn.getMoves());
        assertEquals("Open \"X\"", pgn.getEvent());
        assertEquals("2100", pgn.getWhiteElo());
        assertEquals("1-0", pgn.getResult());
        // With no FEN tag the start position is the standard one.
        assertEquals(Board.START_FEN, pgn.getFenStartPosition());

        // A second parse resets every field: absent tags fall back to "?", an empty Elo,
        // "????.??.??" and "*".
        pgn.parsePgn("[FEN \"4k3/8/8/8/8/8/8/4K3 w - - 0 1\"]\n");
        assertEquals(0, pgn.getMoves().size());
        assertEquals("", pgn.getWhiteElo());
        assertEquals("?", pgn.getWhite());
        assertEquals("?", pgn.getRound());
        assertEquals("????.??.??", pgn.getDate());
        assertEquals("*", pgn.getResult());
        assertEquals("4k3/8/8/8/8/8/8/4K3 w - - 0 1", pgn.getFenStartPosition());
    }

    /**
     * The timeout catches a parser that stops advancing on a stray "}" or on a tag inside a
     * variation.
     */
    @Test(timeout = 5000)
    public void strayBraceAndTagInAVariationAreSkipped() {
        Pgn pgn = new Pgn();
        pgn.parsePgn("1. e4 } e5 2. Nf3 *");
        assertEquals(Arrays.asList("e4", "e5", "Nf3"), pgn.getMoves());
        pgn.parsePgn("1. e4 (1. d4 [x] d5) e5 *");
        assertEquals(Arrays.asList("e4", "e5"), pgn.getMoves());
    }

    @Test
    public void takeBackBySetFenMoveKeepsTheGameFromTheStart() {
        Board board = new Board();
        BoardTest.play(board, "e4", "e5", "Nf3");
        // Setting back to the position after e5, with that move, takes back Nf3 but keeps the game
        // from the start. So the written PGN has no FEN tag and lists all four moves.
        board.setFenMove("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", "e5");
        board.setFenMove("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", "Nf3");
        board.setFenMove("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3", "Nc6");
        String text = new Pgn().getPgn(board, "a", "b", null, null, "1/2-1/2");
        assertTrue(text, !text.contains("[FEN") && text.endsWith("\n1. e4 e5 2. Nf3 Nc6 1/2-1/2\n\n"));
    }

    @Test
    public void writeAndSetBoardRoundTrip() {
        // Black to move at move 12 with a halfmove clock of 3. The game covers castling, en
        // passant dxe3, the capture-promotion exf1=N, and Rhxf1, where both white rooks can take
        // on f1.
        Board board = BoardTest.board("r3k2r/8/8/8/3p4/8/4P3/R3KBNR b KQkq - 3 12");
        BoardTest.play(board, "O-O-O", "e4", "dxe3", "Nf3", "e2", "Kf2", "exf1=N", "Rhxf1");
        Pgn pgn = new Pgn();
        // Missing names are written as "?". A game from a set-up position gets SetUp and FEN tags
        // and starts its numbering at "12...".
        String text = pgn.getPgn(board, "Ann", null);
        assertTrue(text, text.startsWith("[Event \"?\"]\n[Site \"?\"]\n"));
        assertTrue(text, text.contains("[Black \"?\"]\n[Result \"*\"]\n[SetUp \"1\"]\n"
                + "[FEN \"r3k2r/8/8/8/3p4/8/4P3/R3KBNR b KQkq - 3 12\"]\n\n"
                + "12... O-O-O 13. e4 dxe3 14. Nf3 e2 15. Kf2 exf1=N 16. Rhxf1 *\n\n"));

        Board copy = new Board();
        // Replaying the text rebuilds the history: 8 plies and the same last move, and eight undos
        // reach the FEN from the tag.
        pgn.setBoard(copy, text);
        assertEquals(board.getFen(), copy.getFen());
        assertEquals(8, copy.getMoveNumber());
        assertEquals(board.getLastMove(), copy.getLastMove());
        for (int i = 0; i < 8; i++) {
            copy.undoMove();
        }
        assertEquals("r3k2r/8/8/8/3p4/8/4P3/R3KBNR b KQkq - 3 12", copy.getFen());

        pgn.setBoard(copy, null);
        try {
            // Ke3 cannot be played after 1. e4 e5, so setBoard throws, and the board keeps the
            // position it had before the call.
            pgn.setBoard(copy, "1. e4 e5 2. Ke3");
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
            assertEquals("r3k2r/8/8/8/3p4/8/4P3/R3KBNR b KQkq - 3 12", copy.getFen());
        }
    }

    @Test
    public void resultsAndServerTags() {
        Board board = new Board();
        BoardTest.play(board, "f3", "e5", "g4", "Qh4");
        Pgn pgn = new Pgn();
        // A mated position makes getPgn write 0-1 and add "#" to the last move.
        assertTrue(pgn.getPgn(board, "a", "b").endsWith("[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n\n"));
        // An empty result is written as "*" and a null round as "?".
        String text = pgn.getPgn(board, "a", "b", "FICS:freechess.org", null, "");
        assertTrue(text, text.contains("[Site \"FICS:freechess.org\"]\n"));
        assertTrue(text, text.contains("[Round \"?\"]\n"));
        assertTrue(text, text.endsWith("[Result \"*\"]\n\n1. f3 e5 2. g4 Qh4# *\n\n"));
    }
}
