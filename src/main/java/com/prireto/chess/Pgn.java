/*
 * Parses one PGN game into tag fields and a list of SAN move strings, splits a multi-game stream
 * into game texts, and writes a Board's game out as PGN. parsePgn scans the text character by
 * character and sends bracketed tags to parseTag and setTag and other tokens to addToken. setBoard
 * parses first, then resolves each SAN on a scratch board before replaying the moves on the
 * caller's board. getPgn replays the board's history from its initial FEN on a fresh Board, so
 * that sanAndPlay can name each move in the position before it. The fields hold only the last
 * parsed game, because every parse resets them.
 */
package com.prireto.chess;

import com.prireto.chess.bitboard.BitboardUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads one PGN game (tags and main line SAN moves) and writes a Board's game as PGN.
 */
public class Pgn {
    /**
     * Tag values of the last parsed game; reset() restores the PGN unknown markers ("?",
     * "????.??.??", "*") and empty Elo strings.
     */
    private String event;
    private String date;
    private String round;
    private String white;
    private String black;
    private String whiteElo;
    private String blackElo;
    private String result;
    /**
     * Null means the standard start position, which getFenStartPosition substitutes.
     */
    private String fenStartPosition;
    /**
     * Main line SAN strings in play order, with check and capture marks kept. getMoves returns
     * this same list, and the next parse clears it.
     */
    private final List<String> moves = new ArrayList<String>();

    public Pgn() {
        reset();
    }

    private void reset() {
        event = "?";
        date = "????.??.??";
        round = "?";
        white = "?";
        black = "?";
        whiteElo = "";
        blackElo = "";
        result = "*";
        fenStartPosition = null;
        moves.clear();
    }

    /**
     * Text of game gameNumber (0-based) of the stream, or null when there are fewer games. A game
     * starts at each line beginning with "[Event "; text before the first one counts as a game.
     */
    public String getGameNumber(InputStream is, int gameNumber) throws IOException {
        // Closing the reader in the finally block also closes the caller's stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            StringBuilder sb = new StringBuilder();
            int counter = 0;
            while (true) {
                String line = br.readLine();
                // A game is flushed when the next "[Event " line, or the end of input, arrives
                // with text buffered. With two games and gameNumber 1, the first "[Event " meets
                // an empty buffer and is just appended. The second flushes game 0, which is
                // skipped, and counter becomes 1. The end of input then returns game 1.
                if ((line == null || line.indexOf("[Event ") == 0) && sb.length() > 0) {
                    if (counter == gameNumber) {
                        return sb.toString();
                    }
                    counter++;
                    sb.setLength(0);
                }
                // This is checked after the flush, so the last game is still returned at the end
                // of input.
                if (line == null) {
                    return null;
                }
                sb.append(line).append('\n');
            }
        } finally {
            br.close();
        }
    }

    /**
     * Reads tags and main line moves; move numbers, comments, variations, NAGs, annotation marks
     * and the result are skipped. Every call first clears the previous game.
     */
    public void parsePgn(String pgn) {
        reset();
        if (pgn == null) {
            return;
        }
        int n = pgn.length();
        // Nesting level of ( ) variations. Tags and tokens are taken only at level 0, and an
        // unmatched ')' cannot push the level below zero.
        int depth = 0;
        int i = 0;
        while (i < n) {
            char c = pgn.charAt(i);
            // A brace comment runs to the next '}' with no nesting; an unclosed one swallows the
            // rest of the text.
            if (c == '{') {
                int end = pgn.indexOf('}', i);
                i = end < 0 ? n : end + 1;
            } else if (c == ';' || (c == '%' && (i == 0 || pgn.charAt(i - 1) == '\n'))) {
                int end = pgn.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (c == '(') {
                depth++;
                i++;
            } else if (c == ')') {
                depth = Math.max(0, depth - 1);
                i++;
            } else if (c == '[' && depth == 0) {
                i = parseTag(pgn, i + 1);
            } else if (Character.isWhitespace(c)) {
                i++;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(pgn.charAt(i)) && "{}();[".indexOf(pgn.charAt(i)) < 0) {
                    i++;
                }
                // Reached for a stray '}' or for a '[' inside a variation. No character was
                // consumed, so one is skipped to keep the loop moving.
                if (i == start) {
                    i++;
                } else if (depth == 0) {
                    addToken(pgn.substring(start, i));
                }
            }
        }
    }

    /** Reads `Name "value"]` from i; returns the index after the ']' */
    private int parseTag(String pgn, int i) {
        int n = pgn.length();
        int start = i;
        while (i < n && !Character.isWhitespace(pgn.charAt(i)) && pgn.charAt(i) != '"' && pgn.charAt(i) != ']') {
            i++;
        }
        String name = pgn.substring(start, i);
        while (i < n && pgn.charAt(i) != '"' && pgn.charAt(i) != ']') {
            i++;
        }
        StringBuilder value = new StringBuilder();
        // A backslash escapes the next character. A tag with no quoted value gets an empty value,
        // which setTag still stores for known names.
        if (i < n && pgn.charAt(i) == '"') {
            for (i++; i < n && pgn.charAt(i) != '"'; i++) {
                if (pgn.charAt(i) == '\\' && i + 1 < n) {
                    i++;
                }
                value.append(pgn.charAt(i));
            }
        }
        // The search starts at the closing quote, so a ']' inside the value does not end the tag.
        int end = pgn.indexOf(']', i);
        setTag(name, value.toString());
        return end < 0 ? n : end + 1;
    }

    /**
     * Only these nine tag names are kept; any other tag is read and dropped.
     */
    private void setTag(String name, String value) {
        if ("Event".equals(name)) {
            event = value;
        } else if ("Date".equals(name)) {
            date = value;
        } else if ("Round".equals(name)) {
            round = value;
        } else if ("White".equals(name)) {
            white = value;
        } else if ("Black".equals(name)) {
            black = value;
        } else if ("Result".equals(name)) {
            result = value;
        } else if ("WhiteElo".equals(name)) {
            whiteElo = value;
        } else if ("BlackElo".equals(name)) {
            blackElo = value;
        } else if ("FEN".equals(name)) {
            fenStartPosition = value;
        }
    }

    private void addToken(String token) {
        // A move number followed by one or more dots is cut. With the trailing ! and ? marks also
        // removed, "12...Nxe5!?" becomes "Nxe5". Results such as "1-0" contain no dot and reach
        // the check below unchanged.
        String move = token.replaceFirst("^[0-9]+\\.+", "");
        int end = move.length();
        while (end > 0 && "!?".indexOf(move.charAt(end - 1)) >= 0) {
            end--;
        }
        move = move.substring(0, end);
        // A bare move number leaves an empty string and NAGs start with '$'; neither these nor the
        // four result markers are moves.
        if (move.length() == 0 || move.charAt(0) == '$' || "1-0".equals(move) || "0-1".equals(move)
                || "1/2-1/2".equals(move) || "*".equals(move)) {
            return;
        }
        moves.add(move);
    }

    public String getFenStartPosition() {
        return fenStartPosition != null ? fenStartPosition : Board.START_FEN;
    }

    public List<String> getMoves() {
        return moves;
    }

    public String getEvent() {
        return event;
    }

    public String getDate() {
        return date;
    }

    public String getRound() {
        return round;
    }

    public String getWhite() {
        return white;
    }

    public String getBlack() {
        return black;
    }

    public String getWhiteElo() {
        return whiteElo;
    }

    public String getBlackElo() {
        return blackElo;
    }

    public String getResult() {
        return result;
    }

    /**
     * The board's game since its initial position, result from isEndGame.
     */
    public String getPgn(Board board, String whiteName, String blackName) {
        // isEndGame codes 1, -1 and 99 map to "1-0", "0-1" and "1/2-1/2"; any other code gives
        // "*".
        int endGame = board.isEndGame();
        String gameResult = endGame == 1 ? "1-0" : endGame == -1 ? "0-1" : endGame == 99 ? "1/2-1/2" : "*";
        return getPgn(board, whiteName, blackName, null, null, gameResult);
    }

    /**
     * The board's game with the given Site (where) and Round tags; null or empty values are
     * written as "?", or "*" for the result.
     */
    public String getPgn(Board board, String whiteName, String blackName, String where, String gameRound, String gameResult) {
        String res = gameResult == null || gameResult.length() == 0 ? "*" : gameResult;
        StringBuilder sb = new StringBuilder();
        // Event is always "?"; Date is today's date in yyyy.MM.dd form.
        appendTag(sb, "Event", null);
        appendTag(sb, "Site", where);
        appendTag(sb, "Date", new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date()));
        appendTag(sb, "Round", gameRound);
        appendTag(sb, "White", whiteName);
        appendTag(sb, "Black", blackName);
        appendTag(sb, "Result", res);
        // SetUp and FEN are written only when the game did not start from Board.START_FEN.
        String initialFen = board.getInitialFen();
        if (!Board.START_FEN.equals(initialFen)) {
            appendTag(sb, "SetUp", "1");
            appendTag(sb, "FEN", initialFen);
        }
        sb.append('\n');

        // sanAndPlay plays the moves on this separate board, because each SAN depends on the
        // position before its move.
        Board replay = new Board();
        replay.setFen(initialFen);
        // The full-move number is the FEN's last field, kept at 1 or more; a non-numeric last
        // field makes parseInt throw.
        int fullMove = Math.max(1, Integer.parseInt(initialFen.substring(initialFen.lastIndexOf(' ') + 1)));
        int lineLength = 0;
        // The loop has one pass per move plus a final pass for the result token, so a game with no
        // moves still prints its result.
        for (int i = 0; i <= board.getMoveNumber(); i++) {
            String token;
            if (i == board.getMoveNumber()) {
                token = res;
            } else {
                boolean whiteMoves = replay.getTurn();
                // A black move gets "N... " only when it opens the movetext, as after a FEN with
                // black to move; the number increases after each black move.
                token = (whiteMoves ? fullMove + ". " : i == 0 ? fullMove + "... " : "") + sanAndPlay(replay, board.getMove(i));
                if (!whiteMoves) {
                    fullMove++;
                }
            }
            // Lines wrap before 80 characters. With 75 characters on the line, "12. Nf3" would
            // reach 75 + 1 + 7 = 83, so it starts a new line. A move number and its move form one
            // token and are never split.
            if (lineLength > 0 && lineLength + 1 + token.length() > 79) {
                sb.append('\n');
                lineLength = 0;
            } else if (lineLength > 0) {
                sb.append(' ');
                lineLength++;
            }
            sb.append(token);
            lineLength += token.length();
        }
        sb.append("\n\n");
        return sb.toString();
    }

    private static void appendTag(StringBuilder sb, String name, String value) {
        // Backslashes are escaped before quotes; in the other order, the backslash added in front
        // of a quote would be doubled.
        String v = value == null || value.length() == 0 ? "?" : value.replace("\\", "\\\\").replace("\"", "\\\"");
        sb.append('[').append(name).append(" \"").append(v).append("\"]\n");
    }

    /**
     * SAN of the move in the board's position; the move is then played on the board.
     */
    private static String sanAndPlay(Board board, int move) {
        int from = Move.getFromIndex(move);
        int to = Move.getToIndex(move);
        int type = Move.getMoveType(move);
        String target = BitboardUtils.index2Algebraic(to);
        String san;
        if (type == Move.CASTLE_KINGSIDE) {
            san = "O-O";
        } else if (type == Move.CASTLE_QUEENSIDE) {
            san = "O-O-O";
        } else {
            int piece = Move.PIECE_LETTERS.indexOf(Character.toUpperCase(board.getPieceAt(1L << from)));
            // A pawn that changes file is a capture even onto an empty square, which covers en
            // passant; (from & 7) is the file part of the index.
            boolean capture = board.getPieceAt(1L << to) != '.' || (piece == Board.PAWN && (from & 7) != (to & 7));
            if (piece == Board.PAWN) {
                san = (capture ? BitboardUtils.index2Algebraic(from).charAt(0) + "x" : "") + target;
                if (Move.isPromotion(move)) {
                    san += "=" + Character.toUpperCase(Move.PROMOTION_LETTERS.charAt(type - Move.PROMOTION_QUEEN));
                }
            } else {
                boolean ambiguous = false;
                boolean sameFile = false;
                boolean sameRank = false;
                int[] moves = new int[256];
                // Other legal normal moves of the same piece type to the same square make the SAN
                // ambiguous. The from file is used when no rival shares it, otherwise the rank
                // when none shares that, otherwise the whole square. For rooks on a1 and a5 that
                // both reach a3, the move from a1 is "R1a3".
                for (int i = board.getLegalMoves(moves) - 1; i >= 0; i--) {
                    int other = Move.getFromIndex(moves[i]);
                    if (Move.getToIndex(moves[i]) == to && other != from && Move.getMoveType(moves[i]) == Move.NORMAL
                            && Move.getPieceMoved(moves[i]) == piece) {
                        ambiguous = true;
                        sameFile |= (other & 7) == (from & 7);
                        sameRank |= (other >> 3) == (from >> 3);
                    }
                }
                String square = BitboardUtils.index2Algebraic(from);
                String disambiguation = !ambiguous ? "" : !sameFile ? square.substring(0, 1) : !sameRank ? square.substring(1) : square;
                san = Move.PIECE_LETTERS.charAt(piece) + disambiguation + (capture ? "x" : "") + target;
            }
        }
        // The move is played before the suffix is chosen: check with no legal reply is "#", other
        // checks "+".
        board.doMove(move);
        if (board.getCheck()) {
            san += board.getLegalMoves(new int[256]) == 0 ? "#" : "+";
        }
        return san;
    }

    /**
     * Loads a PGN game on the board: its start position and then every move, so the board ends
     * at the game's last position with the whole history. A null PGN does nothing; a move that
     * cannot be played throws IllegalArgumentException and leaves the board as it was.
     */
    public void setBoard(Board board, String pgn) {
        if (pgn == null) {
            return;
        }
        parsePgn(pgn);
        // Each SAN is resolved on a scratch board in the position it was played from, so a bad
        // move throws before the caller's board is touched.
        Board check = new Board();
        check.setFen(getFenStartPosition());
        int[] played = new int[moves.size()];
        for (int i = 0; i < played.length; i++) {
            played[i] = Move.getFromString(check, moves.get(i), true);
            if (!check.doMove(played[i])) {
                throw new IllegalArgumentException("Bad move " + moves.get(i));
            }
        }
        board.setFen(getFenStartPosition());
        for (int move : played) {
            board.doMove(move);
        }
    }
}
