package com.prireto.chess;

import com.prireto.chess.bitboard.BitboardUtils;

/**
 * Moves are ints packing only from (bits 0-5), to (6-11), piece moved (12-14), capture (15) and
 * move type (16-18), so equal moves are equal ints. 0 is no move.
 */
public class Move {
    static final int NORMAL = 0;
    static final int CASTLE_KINGSIDE = 1;
    static final int CASTLE_QUEENSIDE = 2;
    static final int PROMOTION_QUEEN = 4;
    static final int PROMOTION_KNIGHT = 5;
    static final int PROMOTION_BISHOP = 6;
    static final int PROMOTION_ROOK = 7;

    /** Piece letters by piece number: 1 pawn .. 6 king */
    static final String PIECE_LETTERS = " PNBRQK";
    /** Promotion letters by move type 4-7 */
    static final String PROMOTION_LETTERS = "qnbr";

    public static int genMove(int from, int to, int pieceMoved, boolean capture, int moveType) {
        return from | (to << 6) | (pieceMoved << 12) | (capture ? 1 << 15 : 0) | (moveType << 16);
    }

    public static int getFromIndex(int move) {
        return move & 0x3f;
    }

    public static int getToIndex(int move) {
        return (move >>> 6) & 0x3f;
    }

    public static long getFromSquare(int move) {
        return 1L << (move & 0x3f);
    }

    public static long getToSquare(int move) {
        return 1L << ((move >>> 6) & 0x3f);
    }

    static int getPieceMoved(int move) {
        return (move >>> 12) & 0x7;
    }

    public static boolean isCapture(int move) {
        return (move & (1 << 15)) != 0;
    }

    public static int getMoveType(int move) {
        return (move >>> 16) & 0x7;
    }

    public static boolean isPromotion(int move) {
        return getMoveType(move) >= PROMOTION_QUEEN;
    }

    /**
     * Coordinate text as "e2e4", "e7e8q" or "e1g1", which getFromString reads back.
     */
    public static String toString(int move) {
        if (move == 0) {
            return "none";
        }
        String s = BitboardUtils.index2Algebraic(getFromIndex(move)) + BitboardUtils.index2Algebraic(getToIndex(move));
        return isPromotion(move) ? s + PROMOTION_LETTERS.charAt(getMoveType(move) - PROMOTION_QUEEN) : s;
    }

    /**
     * Debug text with every field, e.g. "Pe7xd8=q type 4".
     */
    public static String toStringExt(int move) {
        return PIECE_LETTERS.charAt(getPieceMoved(move)) + BitboardUtils.index2Algebraic(getFromIndex(move))
                + (isCapture(move) ? "x" : "-") + BitboardUtils.index2Algebraic(getToIndex(move))
                + (isPromotion(move) ? "=" + PROMOTION_LETTERS.charAt(getMoveType(move) - PROMOTION_QUEEN) : "")
                + " type " + getMoveType(move);
    }

    /**
     * Reads a coordinate move ("e2e4", "e7e8q", "e1g1"; "e7e8" gives the queen promotion) or a SAN
     * move ("Nf3", "exd5", "e8=Q", "Nbd7", "O-O", "0-0-0", with optional + # ! ?) in the board's
     * position, without playing it. Returns the board's own move int, or 0 when the text matches
     * no move. Without checkLegality, pseudo-legal moves also match, and an unmatched coordinate
     * move is built from the piece on its from square.
     */
    public static int getFromString(Board board, String move, boolean checkLegality) {
        if (move == null) {
            return 0;
        }
        String s = move.trim();
        int end = s.length();
        while (end > 0 && "+#!?".indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        s = s.substring(0, end);
        int[] moves = new int[256];
        int count = board.getLegalMoves(moves);
        int found = find(board, s, moves, count);
        if (found == 0 && !checkLegality) {
            moves = new int[2048];
            count = board.getPseudoLegalMoves(moves);
            found = find(board, s, moves, count);
            if (found == 0 && s.matches("[a-h][1-8][a-h][1-8][qrbnQRBN]?")) {
                found = buildCoordinateMove(board, s);
            }
        }
        return found;
    }

    private static int find(Board board, String s, int[] moves, int count) {
        if (s.matches("[a-h][1-8][a-h][1-8][qrbnQRBN]?")) {
            int from = BitboardUtils.algebraic2Index(s.substring(0, 2));
            int to = BitboardUtils.algebraic2Index(s.substring(2, 4));
            int type = s.length() == 5 ? PROMOTION_QUEEN + PROMOTION_LETTERS.indexOf(Character.toLowerCase(s.charAt(4))) : -1;
            return match(moves, count, 0, from, to, -1, -1, type);
        }
        if (s.matches("[O0o]-[O0o]")) {
            return match(moves, count, Board.KING, -1, -1, -1, -1, CASTLE_KINGSIDE);
        }
        if (s.matches("[O0o]-[O0o]-[O0o]")) {
            return match(moves, count, Board.KING, -1, -1, -1, -1, CASTLE_QUEENSIDE);
        }
        // SAN: [piece][file][rank][x]square[[=]promotion]
        int type = -1;
        int len = s.length();
        if (len > 2 && "QRBNqrbn".indexOf(s.charAt(len - 1)) >= 0) {
            type = PROMOTION_QUEEN + PROMOTION_LETTERS.indexOf(Character.toLowerCase(s.charAt(len - 1)));
            len--;
            if (s.charAt(len - 1) == '=') {
                len--;
            }
        }
        if (len < 2 || !s.substring(len - 2, len).matches("[a-h][1-8]")) {
            return 0;
        }
        int to = BitboardUtils.algebraic2Index(s.substring(len - 2, len));
        int piece = Board.PAWN;
        int start = 0;
        if (len > 2 && "PNBRQK".indexOf(s.charAt(0)) >= 0) {
            piece = PIECE_LETTERS.indexOf(s.charAt(0));
            start = 1;
        }
        int file = -1;
        int rank = -1;
        for (int i = start; i < len - 2; i++) {
            char c = s.charAt(i);
            if (c >= 'a' && c <= 'h') {
                file = c - 'a';
            } else if (c >= '1' && c <= '8') {
                rank = c - '1';
            } else if (c != 'x' && c != ':' && c != '-') {
                return 0;
            }
        }
        return match(moves, count, piece, -1, to, file, rank, type);
    }

    /**
     * First move fitting every given field (-1 or 0 = any). Without a requested promotion type a
     * promotion matches as queen promotion; castling types match only when asked for.
     */
    private static int match(int[] moves, int count, int piece, int from, int to, int file, int rank, int type) {
        for (int i = 0; i < count; i++) {
            int m = moves[i];
            int f = getFromIndex(m);
            int t = getMoveType(m);
            if ((piece == 0 || getPieceMoved(m) == piece)
                    && (from < 0 || f == from)
                    && (to < 0 || getToIndex(m) == to)
                    && (file < 0 || 7 - (f & 7) == file)
                    && (rank < 0 || f >> 3 == rank)
                    && (type >= 0 ? t == type : t == NORMAL || t == PROMOTION_QUEEN || (from >= 0 && t < PROMOTION_QUEEN))) {
                return m;
            }
        }
        return 0;
    }

    /**
     * A coordinate move no generated move matched (wild games): from the piece on the from square.
     */
    private static int buildCoordinateMove(Board board, String s) {
        int from = BitboardUtils.algebraic2Index(s.substring(0, 2));
        int to = BitboardUtils.algebraic2Index(s.substring(2, 4));
        char c = board.getPieceAt(1L << from);
        if (c == '.') {
            return 0;
        }
        int piece = PIECE_LETTERS.indexOf(Character.toUpperCase(c));
        boolean capture = board.getPieceAt(1L << to) != '.';
        int type = NORMAL;
        if (piece == Board.KING && (from == 3 || from == 59) && (to == from - 2 || to == from + 2)) {
            type = to < from ? CASTLE_KINGSIDE : CASTLE_QUEENSIDE;
        } else if (piece == Board.PAWN && (to >> 3 == 7 || to >> 3 == 0)) {
            type = s.length() == 5 ? PROMOTION_QUEEN + PROMOTION_LETTERS.indexOf(Character.toLowerCase(s.charAt(4))) : PROMOTION_QUEEN;
        }
        return genMove(from, to, piece, capture, type);
    }
}
