/*
 * Holds a chess position as colour and piece-type bitboards, a per-square piece array and a
 * Zobrist key, and keeps them in step through toggle, which is the only place the bitboards and
 * key change apart from the reset in setFen. setFen parses into locals and commits only after all
 * checks pass. doMove checks a move int built by Move, pushes the prior key, half-move clock and a
 * packed undo word, then updates pieces and key incrementally; undoMove pops that record. generate
 * produces pseudo-legal moves per piece kind and, for legal moves, filters each through
 * leavesKingSafe using state cached in the gen fields for one call.
 */
package com.prireto.chess;

import com.prireto.chess.bitboard.BitboardUtils;

import java.util.Arrays;
import java.util.Random;

/**
 * Chess position with bitboards (square 0 = h1, 7 = a1, 63 = a8), a piece array, a Zobrist key
 * kept up to date on every move, and a history stack for undoMove.
 */
public class Board {
    static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * Piece numbers index LETTERS and fill Move's piece field; toggle treats any value outside 1-5
     * as a king.
     */
    static final int PAWN = 1;
    static final int KNIGHT = 2;
    static final int BISHOP = 3;
    static final int ROOK = 4;
    static final int QUEEN = 5;
    static final int KING = 6;

    /** Letters by piece number, lowercase for black; 0 is empty */
    private static final String LETTERS = ".PNBRQK";
    /** Piece a promotion move type 4-7 gives */
    private static final int[] PROMOTED = {0, 0, 0, 0, QUEEN, KNIGHT, BISHOP, ROOK};

    /**
     * Bits follow the order of "KQkq", so setFen and getFen map the letter at index i to bit 1 <<
     * i.
     */
    private static final int WHITE_KINGSIDE = 1;
    private static final int WHITE_QUEENSIDE = 2;
    private static final int BLACK_KINGSIDE = 4;
    private static final int BLACK_QUEENSIDE = 8;

    /**
     * Filled in the static block from file/rank offsets; offsets that leave the board add nothing.
     */
    private static final long[] KNIGHT_ATTACKS = new long[64];
    private static final long[] KING_ATTACKS = new long[64];
    /** [0] squares a white pawn on the square attacks, [1] a black one */
    private static final long[][] PAWN_ATTACKS = new long[2][64];
    /** Rays N, W, NE, NW (index grows) and S, E, SE, SW (index falls), board edge excluded */
    private static final long[][] RAYS = new long[8][64];
    /**
     * Union of all eight rays; leavesKingSafe uses it to tell whether a moving piece stands on any
     * line through its king.
     */
    private static final long[] QUEEN_RAYS = new long[64];
    /**
     * ANDed with the rights for both the from and the to square of each move; 15 keeps every
     * right, and the six king and rook home squares clear their own bits.
     */
    private static final int[] CASTLING_MASK = new int[64];
    /**
     * Squares whose file + rank is even, a1 included; used to test whether all bishops share one
     * square colour.
     */
    private static final long DARK_SQUARES;

    /** Zobrist keys by piece (1-6 white, 7-12 black) and square */
    private static final long[][] ZOBRIST_PIECES = new long[13][64];
    /**
     * Indexed by the 4-bit castling rights value.
     */
    private static final long[] ZOBRIST_CASTLING = new long[16];
    private static final long[] ZOBRIST_EP_FILE = new long[8];
    private static final long ZOBRIST_WHITE_TO_MOVE;

    static {
        int[][] knight = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
        int[][] king = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        // Direction deltas in RAYS order: 0 N, 1 W, 2 NE, 3 NW, 4 S, 5 E, 6 SE, 7 SW. With index 8
        // * rank + 7 - file, moving toward the a-file raises the index, so the first four
        // directions grow and the last four fall.
        int[] dirFile = {0, -1, 1, -1, 0, 1, 1, -1};
        int[] dirRank = {1, 0, 1, 1, -1, 0, -1, -1};
        long dark = 0;
        for (int sq = 0; sq < 64; sq++) {
            // The index starts at h1, so sq 7 gives file 0, rank 0 (a1) and sq 0 gives file 7
            // (h1).
            int file = 7 - (sq & 7);
            int rank = sq >> 3;
            for (int[] d : knight) {
                KNIGHT_ATTACKS[sq] |= square(file + d[0], rank + d[1]);
            }
            for (int[] d : king) {
                KING_ATTACKS[sq] |= square(file + d[0], rank + d[1]);
            }
            // White pawns attack one rank up, black ones one rank down; off-board diagonals drop
            // out because square returns 0.
            PAWN_ATTACKS[0][sq] = square(file - 1, rank + 1) | square(file + 1, rank + 1);
            PAWN_ATTACKS[1][sq] = square(file - 1, rank - 1) | square(file + 1, rank - 1);
            for (int dir = 0; dir < 8; dir++) {
                // Steps until square() returns 0 at the edge, so each ray holds every square up to
                // the edge, ignoring blockers.
                for (int f = file + dirFile[dir], r = rank + dirRank[dir]; square(f, r) != 0; f += dirFile[dir], r += dirRank[dir]) {
                    RAYS[dir][sq] |= square(f, r);
                }
                QUEEN_RAYS[sq] |= RAYS[dir][sq];
            }
            if (((file + rank) & 1) == 0) {
                dark |= 1L << sq;
            }
            CASTLING_MASK[sq] = 15;
        }
        DARK_SQUARES = dark;
        // Square 3 is e1, 0 is h1 and 7 is a1; a move from or onto them drops the matching rights.
        // The next three lines do the same for e8, h8 and a8.
        CASTLING_MASK[3] = 15 & ~(WHITE_KINGSIDE | WHITE_QUEENSIDE);
        CASTLING_MASK[0] = 15 & ~WHITE_KINGSIDE;
        CASTLING_MASK[7] = 15 & ~WHITE_QUEENSIDE;
        CASTLING_MASK[59] = 15 & ~(BLACK_KINGSIDE | BLACK_QUEENSIDE);
        CASTLING_MASK[56] = 15 & ~BLACK_KINGSIDE;
        CASTLING_MASK[63] = 15 & ~BLACK_QUEENSIDE;

        // A fixed seed yields the same keys on every run, so keys from separate Board instances
        // compare, as setFenMove needs.
        Random random = new Random(20100401L);
        for (int piece = 1; piece < 13; piece++) {
            for (int sq = 0; sq < 64; sq++) {
                ZOBRIST_PIECES[piece][sq] = random.nextLong();
            }
        }
        for (int i = 1; i < 16; i++) {
            ZOBRIST_CASTLING[i] = random.nextLong();
        }
        for (int i = 0; i < 8; i++) {
            ZOBRIST_EP_FILE[i] = random.nextLong();
        }
        ZOBRIST_WHITE_TO_MOVE = random.nextLong();
    }

    public long whites;
    public long blacks;
    public long pawns;
    public long knights;
    public long bishops;
    public long rooks;
    public long queens;
    public long kings;
    /** Plies played since the initial position (startPosition, setFen) */
    public int moveNumber;

    /**
     * Piece type 1-6 per square, 0 when empty; colour comes from whites and blacks, which must
     * agree with this array.
     */
    private final byte[] pieces = new byte[64];
    private boolean turn;
    private int castling;
    /**
     * Square passed over by a pawn that just moved two squares, or -1.
     */
    private int epSquare;
    /**
     * Half-move clock for the fifty-move rule; reset by pawn moves and captures.
     */
    private int halfMoves;
    private int fullMoves;
    private long key;
    private String initialFen;

    /**
     * History stacks indexed by ply: entry n holds the state before move n, so historyKey[i] is
     * the key of the position at ply i. All four double together when full.
     */
    private int[] historyMove = new int[256];
    /** captured piece | 8 for e.p. | castling << 4 | (epSquare + 1) << 8 */
    private int[] historyUndo = new int[256];
    private int[] historyHalfMoves = new int[256];
    private long[] historyKey = new long[256];

    // Move generation state
    private int[] genMoves;
    /**
     * Set at the start of generate and read by add and leavesKingSafe during that call only.
     */
    private int genCount;
    private boolean genLegal;
    /**
     * -1 when the side to move has no king; add then skips the legality test.
     */
    private int genKing;
    private boolean genInCheck;
    private long genOccupied;
    private long genOthers;
    /**
     * Scratch buffer so isEndGame allocates nothing.
     */
    private final int[] endGameMoves = new int[256];

    public Board() {
        startPosition();
    }

    private static long square(int file, int rank) {
        // Returns 0 for off-board coordinates, letting the table builders add offsets without
        // bounds checks. Example: square(4, 0), e1, gives 1L << 3.
        return file < 0 || file > 7 || rank < 0 || rank > 7 ? 0 : 1L << (8 * rank + 7 - file);
    }

    private static long slide(int dir, int sq, long occupied) {
        // Finds the nearest blocker (lowest bit for growing directions, highest for falling ones)
        // and XORs away that blocker's own ray, keeping the blocker as attacked. Example: rook on
        // h1 (0) going N with a blocker on h4 (24): h2..h8 XOR h5..h8 leaves h2, h3, h4.
        long ray = RAYS[dir][sq];
        long blockers = ray & occupied;
        if (blockers == 0) {
            return ray;
        }
        return ray ^ RAYS[dir][dir < 4 ? Long.numberOfTrailingZeros(blockers) : 63 - Long.numberOfLeadingZeros(blockers)];
    }

    private static long rookAttacks(int sq, long occupied) {
        return slide(0, sq, occupied) | slide(1, sq, occupied) | slide(4, sq, occupied) | slide(5, sq, occupied);
    }

    private static long bishopAttacks(int sq, long occupied) {
        return slide(2, sq, occupied) | slide(3, sq, occupied) | slide(6, sq, occupied) | slide(7, sq, occupied);
    }

    /**
     * Whether a piece in attackers (of the given colour) attacks sq with the given occupancy.
     */
    private boolean isAttacked(int sq, boolean byWhite, long occupied, long attackers) {
        // Works backwards from sq: a piece attacks sq if it stands where the same piece on sq
        // would reach. Pawns use the opposite colour's table, since a white attacker stands where
        // a black pawn on sq would attack. Passing occupied and attackers lets callers test a
        // hypothetical position without changing the board.
        return (KNIGHT_ATTACKS[sq] & knights & attackers) != 0
                || (PAWN_ATTACKS[byWhite ? 1 : 0][sq] & pawns & attackers) != 0
                || (KING_ATTACKS[sq] & kings & attackers) != 0
                || (bishopAttacks(sq, occupied) & (bishops | queens) & attackers) != 0
                || (rookAttacks(sq, occupied) & (rooks | queens) & attackers) != 0;
    }

    /**
     * Adds or removes a piece in the bitboards and the key; the piece array is set by the caller.
     */
    private void toggle(int sq, int piece, boolean white) {
        // XOR, so a second call with the same arguments undoes the first; the caller must pass the
        // piece actually being added or removed.
        long bit = 1L << sq;
        if (white) {
            whites ^= bit;
        } else {
            blacks ^= bit;
        }
        switch (piece) {
            case PAWN: pawns ^= bit; break;
            case KNIGHT: knights ^= bit; break;
            case BISHOP: bishops ^= bit; break;
            case ROOK: rooks ^= bit; break;
            case QUEEN: queens ^= bit; break;
            default: kings ^= bit; break;
        }
        // Black pieces use rows 7-12.
        key ^= ZOBRIST_PIECES[white ? piece : piece + 6][sq];
    }

    /**
     * The e.p. part of the key: only when a pawn of the side to move can capture there, so equal
     * positions get equal keys.
     */
    private long epKey() {
        // Uses the same reversed pawn table as isAttacked, with turn as the capturing side.
        // Callers must have turn, epSquare and the pawns already in the state the key is meant
        // for.
        if (epSquare < 0 || (PAWN_ATTACKS[turn ? 1 : 0][epSquare] & pawns & (turn ? whites : blacks)) == 0) {
            return 0;
        }
        return ZOBRIST_EP_FILE[epSquare & 7];
    }

    public void startPosition() {
        setFen(START_FEN);
    }

    /**
     * Loads a FEN and drops the history. Castling letters may come in any order; halfmove and
     * fullmove counters may be missing. Throws IllegalArgumentException (or NumberFormatException)
     * on text that is no FEN, leaving the board as it was.
     */
    public void setFen(String fen) {
        // Only the placement field is required; the others fall back to defaults below.
        String[] fields = fen.trim().split("\\s+");
        byte[] newPieces = new byte[64];
        long newWhites = 0;
        int rank = 7;
        int file = 0;
        // Ranks run from 8 down and files from a to h; digits skip empty squares. '.' gives index
        // 0 and unknown letters -1, so both are rejected.
        for (char c : fields[0].toCharArray()) {
            if (c == '/') {
                rank--;
                file = 0;
            } else if (c >= '1' && c <= '8') {
                file += c - '0';
            } else {
                int piece = LETTERS.indexOf(Character.toUpperCase(c));
                if (piece <= 0 || file > 7 || rank < 0) {
                    throw new IllegalArgumentException("Bad FEN " + fen);
                }
                newPieces[8 * rank + 7 - file] = (byte) piece;
                if (Character.isUpperCase(c)) {
                    newWhites |= 1L << (8 * rank + 7 - file);
                }
                file++;
            }
            // A full rank may bring file to 8 but not past it, and a '/' after the first rank
            // drives rank negative.
            if (file > 8 || rank < 0) {
                throw new IllegalArgumentException("Bad FEN " + fen);
            }
        }
        // Exactly eight ranks must be given.
        if (rank != 0) {
            throw new IllegalArgumentException("Bad FEN " + fen);
        }
        boolean newTurn = fields.length < 2 || "w".equals(fields[1]);
        if (fields.length > 1 && !newTurn && !"b".equals(fields[1])) {
            throw new IllegalArgumentException("Bad FEN turn " + fen);
        }
        int newCastling = 0;
        if (fields.length > 2 && !"-".equals(fields[2])) {
            for (char c : fields[2].toCharArray()) {
                int right = "KQkq".indexOf(c);
                if (right < 0) {
                    throw new IllegalArgumentException("Bad FEN castling " + fen);
                }
                // Repeated letters just set the same bit again.
                newCastling |= 1 << right;
            }
        }
        int newEp = -1;
        if (fields.length > 3 && !"-".equals(fields[3])) {
            if (!fields[3].matches("[a-h][1-8]")) {
                throw new IllegalArgumentException("Bad FEN e.p. " + fen);
            }
            newEp = BitboardUtils.algebraic2Index(fields[3]);
        }
        // Both counters are parsed before any field changes, so a NumberFormatException leaves the
        // board untouched.
        int newHalfMoves = fields.length > 4 ? Integer.parseInt(fields[4]) : 0;
        int newFullMoves = fields.length > 5 ? Integer.parseInt(fields[5]) : 1;

        // Commit phase: nothing below throws.
        whites = blacks = pawns = knights = bishops = rooks = queens = kings = 0;
        key = 0;
        for (int sq = 0; sq < 64; sq++) {
            pieces[sq] = newPieces[sq];
            if (newPieces[sq] != 0) {
                toggle(sq, newPieces[sq], (newWhites & 1L << sq) != 0);
            }
        }
        turn = newTurn;
        castling = newCastling;
        epSquare = newEp;
        halfMoves = newHalfMoves;
        fullMoves = newFullMoves;
        // epKey reads turn, epSquare and pawns, so it must come after the assignments and toggles
        // above.
        key ^= (turn ? ZOBRIST_WHITE_TO_MOVE : 0) ^ ZOBRIST_CASTLING[castling] ^ epKey();
        moveNumber = 0;
        // Stored in getFen's form: all six fields, castling letters in KQkq order.
        initialFen = getFen();
    }

    public String getFen() {
        StringBuilder sb = new StringBuilder();
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                // Reads a8 first, going across each rank toward h and down to rank 1.
                char c = getPieceAt(1L << (8 * rank + 7 - file));
                if (c == '.') {
                    empty++;
                } else {
                    if (empty > 0) {
                        sb.append(empty);
                        empty = 0;
                    }
                    sb.append(c);
                }
            }
            if (empty > 0) {
                sb.append(empty);
            }
            if (rank > 0) {
                sb.append('/');
            }
        }
        sb.append(turn ? " w " : " b ");
        for (int i = 0; i < 4; i++) {
            if ((castling & 1 << i) != 0) {
                sb.append("KQkq".charAt(i));
            }
        }
        if (castling == 0) {
            sb.append('-');
        }
        sb.append(' ').append(epSquare < 0 ? "-" : BitboardUtils.index2Algebraic(epSquare));
        sb.append(' ').append(halfMoves).append(' ').append(fullMoves);
        return sb.toString();
    }

    /**
     * Online sync: nothing when the board already is at fen, the move lastMoveSan when it leads
     * there (keeping the history), undoing back to it when it is an earlier position of the
     * history (a take-back), else a plain setFen.
     */
    public void setFenMove(String fen, String lastMoveSan) {
        // Parsing into a separate Board leaves this one unchanged if fen throws.
        Board target = new Board();
        target.setFen(fen);
        if (samePosition(target)) {
            return;
        }
        // Legal moves only; 0 when the text matches none.
        int move = Move.getFromString(this, lastMoveSan, true);
        if (move != 0) {
            doMove(move);
            if (samePosition(target)) {
                return;
            }
            // The move led elsewhere, so take it back before searching the history.
            undoMove();
        }
        // Newest first; historyKey[i] is the position at ply i, so undoing until moveNumber equals
        // i restores it. Positions are matched by key alone here.
        for (int i = moveNumber - 1; i >= 0; i--) {
            if (historyKey[i] == target.key) {
                while (moveNumber > i) {
                    undoMove();
                }
                return;
            }
        }
        // No move or take-back fits, so the history is dropped.
        setFen(fen);
    }

    private boolean samePosition(Board other) {
        return key == other.key && whites == other.whites && blacks == other.blacks && pawns == other.pawns
                && kings == other.kings && queens == other.queens && rooks == other.rooks && bishops == other.bishops;
    }

    /** '.' on an empty square */
    public char getPieceAt(long square) {
        // square is expected to hold a single bit.
        if ((square & (whites | blacks)) == 0) {
            return '.';
        }
        char c = LETTERS.charAt(pieces[Long.numberOfTrailingZeros(square)]);
        return (square & whites) != 0 ? c : Character.toLowerCase(c);
    }

    /**
     * Setup edit: puts a piece letter on the square, ' ' empties it. The edited position becomes
     * the initial one (history dropped).
     */
    public void setPieceAt(long square, char piece) {
        int sq = Long.numberOfTrailingZeros(square);
        // Removing the old piece first clears its bitboard bits and key part.
        if (pieces[sq] != 0) {
            toggle(sq, pieces[sq], (whites & square) != 0);
            pieces[sq] = 0;
        }
        int type = LETTERS.indexOf(Character.toUpperCase(piece));
        if (type > 0) {
            toggle(sq, type, Character.isUpperCase(piece));
            pieces[sq] = (byte) type;
        }
        // Rebuilding from the edited board resets history and moveNumber and recomputes the full
        // key, including the side, castling and e.p. parts the toggles above leave alone.
        setFen(getFen());
    }

    /** true = white to move */
    public boolean getTurn() {
        return turn;
    }

    public long getMines() {
        return turn ? whites : blacks;
    }

    public long getOthers() {
        return turn ? blacks : whites;
    }

    /** Position hash: pieces, side to move, castling rights and a capturable e.p. square */
    public long getKey() {
        return key;
    }

    public int getMoveNumber() {
        return moveNumber;
    }

    /** The last int given to doMove, 0 at the initial position */
    public int getLastMove() {
        return moveNumber == 0 ? 0 : historyMove[moveNumber - 1];
    }

    String getInitialFen() {
        return initialFen;
    }

    /** Move played at ply i (0-based) since the initial position */
    int getMove(int i) {
        return historyMove[i];
    }

    /** Side to move in check */
    public boolean getCheck() {
        long mine = turn ? whites : blacks;
        long king = kings & mine;
        // Without an own king the side is never in check.
        return king != 0 && isAttacked(Long.numberOfTrailingZeros(king), !turn, whites | blacks, turn ? blacks : whites);
    }

    /**
     * 0 game running, 1 white wins, -1 black wins, 99 draw (stalemate, 50 moves, threefold
     * repetition, insufficient material).
     */
    public int isEndGame() {
        // With no legal moves, check means the side to move is mated (white to move gives -1);
        // otherwise it is stalemate.
        if (getLegalMoves(endGameMoves) == 0) {
            return getCheck() ? (turn ? -1 : 1) : 99;
        }
        // 100 half-moves are fifty moves by each side.
        if (halfMoves >= 100 || isRepetition() || isInsufficientMaterial()) {
            return 99;
        }
        return 0;
    }

    /** Third occurrence of the position since the initial one */
    private boolean isRepetition() {
        int count = 0;
        // Only positions since the last pawn move or capture can repeat, never before the initial
        // position, and steps of two keep the same side to move. Example: moveNumber 10, halfMoves
        // 4 checks plies 8 and 6; two matches plus the current position make three.
        int last = Math.max(0, moveNumber - halfMoves);
        for (int i = moveNumber - 2; i >= last; i -= 2) {
            if (historyKey[i] == key && ++count == 2) {
                return true;
            }
        }
        return false;
    }

    private boolean isInsufficientMaterial() {
        // Any pawn, rook or queen counts as enough material.
        if ((pawns | rooks | queens) != 0) {
            return false;
        }
        // Counts both sides together: bare kings or one minor piece in all is a draw, as are
        // bishops only that all stand on one square colour.
        return Long.bitCount(knights | bishops) <= 1
                || (knights == 0 && ((bishops & DARK_SQUARES) == 0 || (bishops & ~DARK_SQUARES) == 0));
    }

    /**
     * Fills moves with the legal moves (at most its length) and returns their count.
     */
    public int getLegalMoves(int[] moves) {
        return generate(moves, true);
    }

    /** Moves ignoring whether the own king is left in check */
    int getPseudoLegalMoves(int[] moves) {
        return generate(moves, false);
    }

    private int generate(int[] moves, boolean legal) {
        genMoves = moves;
        genCount = 0;
        genLegal = legal;
        long mine = turn ? whites : blacks;
        long others = turn ? blacks : whites;
        long occupied = whites | blacks;
        long king = kings & mine;
        genKing = king == 0 ? -1 : Long.numberOfTrailingZeros(king);
        genOccupied = occupied;
        genOthers = others;
        genInCheck = genKing >= 0 && isAttacked(genKing, !turn, occupied, others);
        // Own pieces and the enemy king are never destinations, so no generated move captures a
        // king.
        long targets = ~mine & ~(kings & others);

        long epMask = 0;
        // Allows e.p. only when the square is empty, on rank 6 for white (rank 3 for black) and an
        // enemy pawn stands just behind it, so an e.p. square from a FEN that does not fit the
        // position is ignored.
        if (epSquare >= 0 && (occupied & 1L << epSquare) == 0 && (epSquare >> 3) == (turn ? 5 : 2)
                && (pawns & others & 1L << (turn ? epSquare - 8 : epSquare + 8)) != 0) {
            epMask = 1L << epSquare;
        }
        int forward = turn ? 8 : -8;
        int lastRank = turn ? 7 : 0;
        for (long bits = pawns & mine; bits != 0; bits &= bits - 1) {
            int from = Long.numberOfTrailingZeros(bits);
            int to = from + forward;
            // The bounds check stops a pawn on its last rank (setFen accepts one) from running off
            // the board.
            if (to >= 0 && to < 64 && (occupied & 1L << to) == 0) {
                addPawnMove(from, to, false, lastRank);
                // Double push from the second rank needs both squares empty, e.g. white e2 (11)
                // over e3 (19) to e4 (27).
                if ((from >> 3) == (turn ? 1 : 6) && (occupied & 1L << (to + forward)) == 0) {
                    add(Move.genMove(from, to + forward, PAWN, false, Move.NORMAL));
                }
            }
            // Uses the mover's own colour table: enemy pieces other than the king, plus the e.p.
            // square.
            for (long att = PAWN_ATTACKS[turn ? 0 : 1][from] & ((others & targets) | epMask); att != 0; att &= att - 1) {
                addPawnMove(from, Long.numberOfTrailingZeros(att), true, lastRank);
            }
        }
        for (long bits = knights & mine; bits != 0; bits &= bits - 1) {
            int from = Long.numberOfTrailingZeros(bits);
            addMoves(from, KNIGHT, KNIGHT_ATTACKS[from] & targets, others);
        }
        for (long bits = bishops & mine; bits != 0; bits &= bits - 1) {
            int from = Long.numberOfTrailingZeros(bits);
            addMoves(from, BISHOP, bishopAttacks(from, occupied) & targets, others);
        }
        for (long bits = rooks & mine; bits != 0; bits &= bits - 1) {
            int from = Long.numberOfTrailingZeros(bits);
            addMoves(from, ROOK, rookAttacks(from, occupied) & targets, others);
        }
        for (long bits = queens & mine; bits != 0; bits &= bits - 1) {
            int from = Long.numberOfTrailingZeros(bits);
            addMoves(from, QUEEN, (rookAttacks(from, occupied) | bishopAttacks(from, occupied)) & targets, others);
        }
        for (long bits = king; bits != 0; bits &= bits - 1) {
            int from = Long.numberOfTrailingZeros(bits);
            addMoves(from, KING, KING_ATTACKS[from] & targets, others);
        }
        // base 0 is h1, 56 is h8; the king's home is base + 3.
        int base = turn ? 0 : 56;
        // No castling out of check, and the king must stand on its home square.
        if (!genInCheck && (castling & (turn ? 3 : 12)) != 0 && (king & 1L << (base + 3)) != 0) {
            // Kingside: rook in the h corner, f and g (0x6 << base) empty, and neither attacked,
            // as the king crosses f and lands on g.
            if ((castling & (turn ? WHITE_KINGSIDE : BLACK_KINGSIDE)) != 0 && (rooks & mine & 1L << base) != 0
                    && (occupied & 0x6L << base) == 0
                    && !isAttacked(base + 2, !turn, occupied, others) && !isAttacked(base + 1, !turn, occupied, others)) {
                add(Move.genMove(base + 3, base + 1, KING, false, Move.CASTLE_KINGSIDE));
            }
            // Queenside: b, c and d (0x70 << base) empty, but only d and c must be unattacked
            // since the king does not cross b.
            if ((castling & (turn ? WHITE_QUEENSIDE : BLACK_QUEENSIDE)) != 0 && (rooks & mine & 1L << (base + 7)) != 0
                    && (occupied & 0x70L << base) == 0
                    && !isAttacked(base + 4, !turn, occupied, others) && !isAttacked(base + 5, !turn, occupied, others)) {
                add(Move.genMove(base + 3, base + 5, KING, false, Move.CASTLE_QUEENSIDE));
            }
        }
        // Drops the caller's array reference.
        genMoves = null;
        return genCount;
    }

    private void addPawnMove(int from, int to, boolean capture, int lastRank) {
        // Reaching the last rank yields four moves, types 4-7 (queen, knight, bishop, rook).
        if ((to >> 3) == lastRank) {
            for (int type = Move.PROMOTION_QUEEN; type <= Move.PROMOTION_ROOK; type++) {
                add(Move.genMove(from, to, PAWN, capture, type));
            }
        } else {
            add(Move.genMove(from, to, PAWN, capture, Move.NORMAL));
        }
    }

    private void addMoves(int from, int piece, long destinations, long others) {
        for (; destinations != 0; destinations &= destinations - 1) {
            int to = Long.numberOfTrailingZeros(destinations);
            add(Move.genMove(from, to, piece, (others & 1L << to) != 0, Move.NORMAL));
        }
    }

    private void add(int move) {
        // Moves are filtered before storing; moves beyond the array length are dropped, so the
        // count never exceeds it.
        if (genLegal && genKing >= 0 && !leavesKingSafe(move)) {
            return;
        }
        if (genCount < genMoves.length) {
            genMoves[genCount++] = move;
        }
    }

    /**
     * Whether the own king is safe after the move; castling is checked when generated.
     */
    private boolean leavesKingSafe(int move) {
        int from = Move.getFromIndex(move);
        int to = Move.getToIndex(move);
        long fromBit = 1L << from;
        long toBit = 1L << to;
        if (from == genKing) {
            // Castling was fully checked when generated. For other king moves the from square is
            // cleared so a slider does not hide behind the king's old square, and a captured piece
            // is removed from the attackers.
            return Move.getMoveType(move) != Move.NORMAL || !isAttacked(to, !turn, (genOccupied ^ fromBit) | toBit, genOthers & ~toBit);
        }
        boolean ep = to == epSquare && Move.getPieceMoved(move) == PAWN;
        // A piece on no queen line through the king cannot be pinned, so when not in check its
        // move is always safe; e.p. is excluded because it also removes a second pawn.
        if (!genInCheck && !ep && (QUEEN_RAYS[genKing] & fromBit) == 0) {
            return true;
        }
        long occupied = (genOccupied ^ fromBit) | toBit;
        long others = genOthers & ~toBit;
        if (ep) {
            // The captured pawn is one rank behind to, down for white and up for black; removing
            // both pawns catches a king exposed along that rank.
            long captured = turn ? toBit >>> 8 : toBit << 8;
            occupied ^= captured;
            others ^= captured;
        }
        return !isAttacked(genKing, !turn, occupied, others);
    }

    /**
     * Plays a move and pushes it on the history. Values that cannot be played in this position
     * (0, no own piece on the from square, own piece or king on the target, castling without king
     * and rook in place, a promotion that is not a pawn reaching the last rank) are ignored and
     * return false.
     */
    public boolean doMove(int move) {
        int from = Move.getFromIndex(move);
        int to = Move.getToIndex(move);
        int type = Move.getMoveType(move);
        boolean white = turn;
        long mine = white ? whites : blacks;
        // Rejects null moves, own-piece or king targets, and move type 3, which matches none of
        // Move's constants.
        if (move == 0 || from == to || (mine & 1L << from) == 0 || (mine & 1L << to) != 0 || (kings & 1L << to) != 0 || type == 3) {
            return false;
        }
        int piece = pieces[from];
        int lastRank = white ? 7 : 0;
        int base = white ? 0 : 56;
        if (type == Move.CASTLE_KINGSIDE || type == Move.CASTLE_QUEENSIDE) {
            long between = type == Move.CASTLE_KINGSIDE ? 0x6L << base : 0x70L << base;
            // Checks only placement and empty squares between king and rook; rights and attacked
            // squares are not checked here.
            if (piece != KING || from != base + 3 || to != base + (type == Move.CASTLE_KINGSIDE ? 1 : 5)
                    || (rooks & mine & 1L << (base + (type == Move.CASTLE_KINGSIDE ? 0 : 7))) == 0 || ((whites | blacks) & between) != 0) {
                return false;
            }
        } else if ((piece == PAWN && (to >> 3) == lastRank) != (type != Move.NORMAL)) {
            return false;
        }

        int n = moveNumber;
        if (n == historyMove.length) {
            historyMove = Arrays.copyOf(historyMove, 2 * n);
            historyUndo = Arrays.copyOf(historyUndo, 2 * n);
            historyHalfMoves = Arrays.copyOf(historyHalfMoves, 2 * n);
            historyKey = Arrays.copyOf(historyKey, 2 * n);
        }
        historyMove[n] = move;
        historyKey[n] = key;
        historyHalfMoves[n] = halfMoves;
        // Packs the rights and the e.p. square, +1 so that -1 is stored as 0, for undoMove.
        int undo = castling << 4 | (epSquare + 1) << 8;
        // Removes the old e.p. and castling parts while turn, epSquare and pawns still describe
        // the position before the move; the new parts go in at the end.
        key ^= epKey() ^ ZOBRIST_CASTLING[castling];

        int captured = pieces[to];
        if (captured != 0) {
            toggle(to, captured, !white);
        } else if (piece == PAWN && to == epSquare && (from & 7) != (to & 7)) {
            int capturedSquare = white ? to - 8 : to + 8;
            if (pieces[capturedSquare] == PAWN && ((white ? blacks : whites) & 1L << capturedSquare) != 0) {
                toggle(capturedSquare, PAWN, !white);
                pieces[capturedSquare] = 0;
                captured = PAWN;
                // Flag 8 tells undoMove to put the pawn back behind to, not on it.
                undo |= 8;
            }
        }
        // The captured piece takes the low three bits, 0 for none.
        undo |= captured;
        toggle(from, piece, white);
        pieces[from] = 0;
        int newPiece = type >= Move.PROMOTION_QUEEN ? PROMOTED[type] : piece;
        toggle(to, newPiece, white);
        pieces[to] = (byte) newPiece;
        if (type == Move.CASTLE_KINGSIDE || type == Move.CASTLE_QUEENSIDE) {
            // The h-corner rook goes to f, the a-corner rook to d.
            int rookFrom = base + (type == Move.CASTLE_KINGSIDE ? 0 : 7);
            int rookTo = base + (type == Move.CASTLE_KINGSIDE ? 2 : 4);
            toggle(rookFrom, ROOK, white);
            pieces[rookFrom] = 0;
            toggle(rookTo, ROOK, white);
            pieces[rookTo] = ROOK;
        }
        // Rights go when anything leaves or lands on a king or rook home square, e.g. a capture on
        // h8 clears k.
        castling &= CASTLING_MASK[from] & CASTLING_MASK[to];
        // Midpoint of a double push: e2 (11) to e4 (27) gives 19, e3.
        epSquare = piece == PAWN && (to - from == 16 || from - to == 16) ? (from + to) >> 1 : -1;
        halfMoves = piece == PAWN || captured != 0 ? 0 : halfMoves + 1;
        // The full-move number rises after black's move.
        if (!white) {
            fullMoves++;
        }
        turn = !white;
        // Flips the side key and adds the new castling and e.p. parts; epKey now reads the new
        // turn.
        key ^= ZOBRIST_WHITE_TO_MOVE ^ ZOBRIST_CASTLING[castling] ^ epKey();
        historyUndo[n] = undo;
        moveNumber = n + 1;
        return true;
    }

    /** Takes back the last move; nothing at the initial position */
    public void undoMove() {
        if (moveNumber == 0) {
            return;
        }
        int n = --moveNumber;
        int move = historyMove[n];
        int undo = historyUndo[n];
        int from = Move.getFromIndex(move);
        int to = Move.getToIndex(move);
        int type = Move.getMoveType(move);
        // The mover is the side not on turn now.
        boolean white = !turn;
        int piece = pieces[to];
        toggle(to, piece, white);
        pieces[to] = 0;
        // A promotion turns back into a pawn.
        int original = type >= Move.PROMOTION_QUEEN ? PAWN : piece;
        toggle(from, original, white);
        pieces[from] = (byte) original;
        int captured = undo & 7;
        if (captured != 0) {
            // With flag 8 the pawn goes behind to: to - 8 when white moved, to + 8 when black did.
            int capturedSquare = (undo & 8) == 0 ? to : white ? to - 8 : to + 8;
            toggle(capturedSquare, captured, !white);
            pieces[capturedSquare] = (byte) captured;
        }
        if (type == Move.CASTLE_KINGSIDE || type == Move.CASTLE_QUEENSIDE) {
            int base = white ? 0 : 56;
            int rookFrom = base + (type == Move.CASTLE_KINGSIDE ? 0 : 7);
            int rookTo = base + (type == Move.CASTLE_KINGSIDE ? 2 : 4);
            toggle(rookTo, ROOK, white);
            pieces[rookTo] = 0;
            toggle(rookFrom, ROOK, white);
            pieces[rookFrom] = ROOK;
        }
        // The key is copied back from history below, so the key changes made by toggle above do
        // not matter.
        castling = (undo >> 4) & 15;
        epSquare = ((undo >> 8) & 127) - 1;
        halfMoves = historyHalfMoves[n];
        key = historyKey[n];
        if (!white) {
            fullMoves--;
        }
        turn = white;
    }
}
