/*
 * A game on the stand-in chess server (see StandInServer): played on the project's own Board,
 * with clocks, or a finished game replayed for examining. Sends style-12 board lines.
 */
package chessserver;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Game {
    /** A move as typed: e2e4, e2-e4, e7e8q, e7e8=q, SAN (Nf3, exd5, e8=Q) or castling. */
    static final String MOVE = "([a-h][1-8][-x]?[a-h][1-8](=?[qrbnQRBN])?|[KQRBN]?[a-h]?[1-8]?[x:]?[a-h][1-8](=?[QRBNqrbn])?|[Oo0]-[Oo0](-[Oo0])?)[+#!?]*";

    final int number;
    final boolean icc;
    final Session white, black, examiner;
    final StandInServer.Account whiteAccount, blackAccount;
    final String whiteName, blackName;
    final int whiteRating, blackRating;
    final StandInServer.Terms terms;
    final Board board = new Board();
    final List<Integer> moves = new ArrayList<>();
    final List<String> sans = new ArrayList<>(), verbose = new ArrayList<>(), taken = new ArrayList<>();
    final Set<Session> observers = new LinkedHashSet<>();
    final long started = System.currentTimeMillis();
    long whiteMs, blackMs, turnStart, ended;
    String result, reason;
    private int shown;

    Game(int number, Session white, Session black, StandInServer.Terms terms) {
        this.number = number;
        this.icc = white.server.icc;
        this.white = white;
        this.black = black;
        this.examiner = null;
        whiteAccount = white.account;
        blackAccount = black.account;
        whiteName = white.name;
        blackName = black.name;
        whiteRating = whiteAccount.rating;
        blackRating = blackAccount.rating;
        this.terms = terms;
        whiteMs = blackMs = terms.time * 60000L;
        board.startPosition();
    }

    /** A copy of a finished game for examining, shown from its first position. */
    Game(int number, Game src, Session examiner) {
        this.number = number;
        this.icc = src.icc;
        this.white = null;
        this.black = null;
        this.examiner = examiner;
        whiteAccount = src.whiteAccount;
        blackAccount = src.blackAccount;
        whiteName = src.whiteName;
        blackName = src.blackName;
        whiteRating = src.whiteRating;
        blackRating = src.blackRating;
        terms = src.terms;
        whiteMs = src.whiteMs;
        blackMs = src.blackMs;
        moves.addAll(src.moves);
        sans.addAll(src.sans);
        verbose.addAll(src.verbose);
        taken.addAll(src.taken);
        board.startPosition();
    }

    List<Session> audience() {
        List<Session> l = new ArrayList<>();
        for (Session p : new Session[] {white, black, examiner}) {
            if (p != null) l.add(p);
        }
        l.addAll(observers);
        return l;
    }

    int shown() {
        return shown;
    }

    boolean running() {
        return examiner == null && result == null && (terms.time > 0 || terms.inc > 0) && !moves.isEmpty();
    }

    long remaining(boolean whiteSide) {
        long ms = whiteSide ? whiteMs : blackMs;
        if (running() && board.getTurn() == whiteSide) ms -= System.currentTimeMillis() - turnStart;
        return ms;
    }

    /** Plays a typed move; returns why it was refused, or null. */
    String move(Session s, String text) {
        if (examiner == null && (board.getTurn() ? white : black) != s) return "It is not your move.";
        boolean rules = terms.wild() == 0;
        String t = text.replaceAll("[+#!?]+$", "");
        if (t.matches("[a-h][1-8][-x]?[a-h][1-8](=?[qrbnQRBN])?")) {
            t = t.replaceAll("[-x=]", "");
            // a pawn reaching the last rank becomes the piece chosen with "promote"
            if (t.length() == 4 && Move.isPromotion(Move.getFromString(board, t + s.promote, rules))) t += s.promote;
        }
        int m = Move.getFromString(board, t, rules);
        if (m == 0) return "Illegal move (" + text + ").";
        while (moves.size() > shown) {
            int last = moves.size() - 1;
            moves.remove(last);
            sans.remove(last);
            verbose.remove(last);
            taken.remove(last);
        }
        long now = System.currentTimeMillis();
        boolean w = board.getTurn();
        long used = running() ? now - turnStart : 0;
        if (examiner == null && (terms.time > 0 || terms.inc > 0)) {
            if (w) whiteMs += terms.inc * 1000L - used; else blackMs += terms.inc * 1000L - used;
        }
        int from = Move.getFromIndex(m), type = Move.getMoveType(m);
        char piece = Character.toUpperCase(board.getPieceAt(1L << from));
        String san = san(m, piece);
        verbose.add(type == 1 ? "o-o" : type == 2 ? "o-o-o" : piece + "/" + BitboardUtils.index2Algebraic(from) + "-"
                + BitboardUtils.index2Algebraic(Move.getToIndex(m)) + (Move.isPromotion(m) ? "=" + "QNBR".charAt(type - 4) : ""));
        board.doMove(m);
        if (board.getCheck()) san += board.getLegalMoves(new int[256]) == 0 ? "#" : "+";
        sans.add(san);
        moves.add(m);
        taken.add("(" + clock(used) + ")");
        turnStart = now;
        shown++;
        return null;
    }

    private String san(int m, char piece) {
        int type = Move.getMoveType(m), from = Move.getFromIndex(m), to = Move.getToIndex(m);
        if (type == 1) return "O-O";
        if (type == 2) return "O-O-O";
        String f = BitboardUtils.index2Algebraic(from), t = BitboardUtils.index2Algebraic(to);
        if (piece == 'P') return (Move.isCapture(m) ? f.charAt(0) + "x" : "") + t + (Move.isPromotion(m) ? "=" + "QNBR".charAt(type - 4) : "");
        boolean other = false, sameFile = false, sameRank = false;
        int[] legal = new int[256];
        for (int i = board.getLegalMoves(legal) - 1; i >= 0; i--) {
            int o = Move.getFromIndex(legal[i]);
            if (o != from && Move.getToIndex(legal[i]) == to && Character.toUpperCase(board.getPieceAt(1L << o)) == piece) {
                other = true;
                sameFile |= o % 8 == from % 8;
                sameRank |= o / 8 == from / 8;
            }
        }
        return piece + (!other ? "" : !sameFile ? f.substring(0, 1) : !sameRank ? f.substring(1) : f) + (Move.isCapture(m) ? "x" : "") + t;
    }

    void takeback(int plies) {
        for (int i = Math.min(plies, moves.size()); i > 0; i--) {
            board.undoMove();
            int last = moves.size() - 1;
            moves.remove(last);
            sans.remove(last);
            verbose.remove(last);
            taken.remove(last);
            shown--;
        }
        turnStart = System.currentTimeMillis();
    }

    /** Examining: shows the position after the given number of plies. */
    void goTo(int plies) {
        shown = Math.max(0, Math.min(plies, moves.size()));
        board.startPosition();
        for (int i = 0; i < shown; i++) board.doMove(moves.get(i));
    }

    /** Reason and result when the position ends the game (normal chess only), else null. */
    String[] ending() {
        int e = terms.wild() == 0 ? board.isEndGame() : 0;
        if (e == 0) return null;
        if (e == 1) return new String[] {blackName + " checkmated", "1-0"};
        if (e == -1) return new String[] {whiteName + " checkmated", "0-1"};
        String[] fen = board.getFen().split(" ");
        String why = board.getLegalMoves(new int[256]) == 0 ? "by stalemate"
                : Integer.parseInt(fen[4]) >= 100 ? "by the 50 move rule"
                : fen[0].matches("[^pPrRqQ]*") && fen[0].replaceAll("[^nNbB]", "").length() <= 1 ? "because neither player has mating material"
                : "by repetition";
        return new String[] {"Game drawn " + why, "1/2-1/2"};
    }

    String endCode() {
        String r = reason == null ? "" : reason;
        return r.contains("resigns") ? "Res" : r.contains("checkmated") ? "Mat" : r.contains("on time") ? "Fla" : r.contains("agreement") ? "Agr"
                : r.contains("stalemate") ? "Stl" : r.contains("disconnection") ? "Dis" : r.isEmpty() ? "" : "Drw";
    }

    String rating(boolean whiteSide) {
        StandInServer.Account a = whiteSide ? whiteAccount : blackAccount;
        return a.registered() ? String.valueOf(a.rating) : "++++";
    }

    String header() {
        return whiteName + " (" + rating(true) + ") " + blackName + " (" + rating(false) + ") " + terms.describe(icc);
    }

    int material(boolean whiteSide) {
        int sum = 0;
        for (char c : board.getFen().split(" ")[0].toCharArray()) {
            int v = "PNBRQ".indexOf(Character.toUpperCase(c));
            if (v >= 0 && Character.isUpperCase(c) == whiteSide) sum += new int[] {1, 3, 3, 5, 9}[v];
        }
        return sum;
    }

    static String clock(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s / 60 + ":" + String.format("%02d", s % 60);
    }

    /** The position for one receiver: a style-12 line when it set style 12, else a plain board. */
    String board(Session to) {
        String[] fen = board.getFen().split(" ");
        String last = shown == 0 ? "none" : verbose.get(shown - 1);
        StringBuilder sb = new StringBuilder();
        if (!to.var("style").equals("12")) {
            sb.append("Game ").append(number).append(" (").append(whiteName).append(" vs. ").append(blackName).append("), last move ")
                    .append(shown == 0 ? "none" : sans.get(shown - 1)).append('\n');
            for (String row : fen[0].split("/")) {
                sb.append("   ");
                for (char c : row.toCharArray()) sb.append(Character.isDigit(c) ? " .".repeat(c - '0') : " " + c);
                sb.append('\n');
            }
            return sb.append(board.getTurn() ? "White" : "Black").append(" to move.  White ").append(clock(remaining(true)))
                    .append("  Black ").append(clock(remaining(false))).toString();
        }
        int relation = to == examiner ? 2 : to == white || to == black ? (board.getTurn() == (to == white) ? 1 : -1) : examiner != null ? -2 : 0;
        int doublePush = last.startsWith("P/") && Math.abs(last.charAt(3) - last.charAt(6)) == 2 ? last.charAt(2) - 'a' : -1;
        sb.append("<12>");
        for (String row : fen[0].split("/")) {
            sb.append(' ');
            for (char c : row.toCharArray()) sb.append(Character.isDigit(c) ? "-".repeat(c - '0') : String.valueOf(c));
        }
        sb.append(' ').append(fen[1].toUpperCase()).append(' ').append(doublePush);
        for (char c : "KQkq".toCharArray()) sb.append(' ').append(fen[2].indexOf(c) >= 0 ? 1 : 0);
        return sb.append(' ').append(fen[4]).append(' ').append(number).append(' ').append(whiteName).append(' ').append(blackName)
                .append(' ').append(relation).append(' ').append(terms.time).append(' ').append(terms.inc)
                .append(' ').append(material(true)).append(' ').append(material(false))
                .append(' ').append(Math.round(remaining(true) / 1000.0)).append(' ').append(Math.round(remaining(false) / 1000.0))
                .append(' ').append(fen[5]).append(' ').append(last).append(' ').append(shown == 0 ? "(0:00)" : taken.get(shown - 1))
                .append(' ').append(shown == 0 ? "none" : sans.get(shown - 1)).append(' ').append(to == black ? 1 : 0)
                .append(' ').append(running() ? 1 : 0).append(" 0").toString();
    }
}
