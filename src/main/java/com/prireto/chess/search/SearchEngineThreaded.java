/*
 * Chooses moves by searching a copy of the game position on a background thread. go() copies the
 * board's position to searchBoard and derives depth, margin and book use from the configured Elo.
 * It then starts a thread running think(), which tries the book and otherwise calls search().
 * search() deepens iteratively over the root moves through negamax, which uses the transposition
 * table, killers and a check extension and hands leaves to quiesce and evaluate. Results reach the
 * observer's bestMove, and progress reaches its info. The volatile flags coordinate the caller's
 * thread with the search thread; the per-ply arrays and table belong to the search thread alone.
 */
package com.prireto.chess.search;

import java.util.Random;

import com.prireto.chess.Board;
import com.prireto.chess.Config;
import com.prireto.chess.Move;
import com.prireto.chess.book.FileBook;

/**
 * Chess engine searching on its own thread: iterative deepening negamax alpha-beta with a
 * transposition table, quiescence search on captures and a material plus piece-square
 * evaluation. The game board returned by getBoard() is never touched by a search; go() copies
 * its position to a private board, so the UI may read it at any time and change it between
 * searches.
 */
public class SearchEngineThreaded {
    /**
     * This is above every reachable score, MATE included, so any real score beats a best that
     * starts at -INFINITY.
     */
    static final int INFINITY = 1000000;
    /**
     * Score of giving mate now; a mate n plies away scores MATE - n.
     */
    static final int MATE = 100000;
    /**
     * Scores beyond plus or minus MATE_BOUND are mates; the 1000-ply gap exceeds MAX_PLY, so every
     * mate score lands beyond it.
     */
    static final int MATE_BOUND = MATE - 1000;
    /**
     * Searches stop at ply MAX_PLY - 1 with a static score, which leaves the last row of each
     * per-ply array free as scratch for principalVariation.
     */
    static final int MAX_PLY = 128;
    static final int MAX_DEPTH = 64;

    /**
     * These bound kinds occupy the low two bits of tableInfo. They start at 1, so a stored entry
     * is never 0, even at depth 0.
     */
    static final int TT_EXACT = 1;
    static final int TT_LOWER = 2;
    static final int TT_UPPER = 3;

    // Indexes: 0 pawn, 1 knight, 2 bishop, 3 rook, 4 queen, 5 king
    static final String PIECES = "PNBRQK";
    /**
     * Centipawn values by PIECES index. The king's 0 keeps it out of material, and evaluate counts
     * pawns separately.
     */
    static final int[] VALUES = { 100, 320, 330, 500, 900, 0 };

    // Piece-square tables for white, drawn from a8 (top left) to h1 (bottom right)
    static final int[][] TABLES = {
        { // Pawn
              0,  0,  0,  0,  0,  0,  0,  0,
             50, 50, 50, 50, 50, 50, 50, 50,
             10, 10, 20, 30, 30, 20, 10, 10,
              5,  5, 10, 25, 25, 10,  5,  5,
              0,  0,  0, 20, 20,  0,  0,  0,
              5, -5,-10,  0,  0,-10, -5,  5,
              5, 10, 10,-20,-20, 10, 10,  5,
              0,  0,  0,  0,  0,  0,  0,  0 },
        { // Knight
            -50,-40,-30,-30,-30,-30,-40,-50,
            -40,-20,  0,  0,  0,  0,-20,-40,
            -30,  0, 10, 15, 15, 10,  0,-30,
            -30,  5, 15, 20, 20, 15,  5,-30,
            -30,  0, 15, 20, 20, 15,  0,-30,
            -30,  5, 10, 15, 15, 10,  5,-30,
            -40,-20,  0,  5,  5,  0,-20,-40,
            -50,-40,-30,-30,-30,-30,-40,-50 },
        { // Bishop
            -20,-10,-10,-10,-10,-10,-10,-20,
            -10,  0,  0,  0,  0,  0,  0,-10,
            -10,  0,  5, 10, 10,  5,  0,-10,
            -10,  5,  5, 10, 10,  5,  5,-10,
            -10,  0, 10, 10, 10, 10,  0,-10,
            -10, 10, 10, 10, 10, 10, 10,-10,
            -10,  5,  0,  0,  0,  0,  5,-10,
            -20,-10,-10,-10,-10,-10,-10,-20 },
        { // Rook
              0,  0,  0,  0,  0,  0,  0,  0,
              5, 10, 10, 10, 10, 10, 10,  5,
             -5,  0,  0,  0,  0,  0,  0, -5,
             -5,  0,  0,  0,  0,  0,  0, -5,
             -5,  0,  0,  0,  0,  0,  0, -5,
             -5,  0,  0,  0,  0,  0,  0, -5,
             -5,  0,  0,  0,  0,  0,  0, -5,
              0,  0,  0,  5,  5,  0,  0,  0 },
        { // Queen
            -20,-10,-10, -5, -5,-10,-10,-20,
            -10,  0,  0,  0,  0,  0,  0,-10,
            -10,  0,  5,  5,  5,  5,  0,-10,
             -5,  0,  5,  5,  5,  5,  0, -5,
              0,  0,  5,  5,  5,  5,  0, -5,
            -10,  5,  5,  5,  5,  5,  0,-10,
            -10,  0,  5,  0,  0,  0,  0,-10,
            -20,-10,-10, -5, -5,-10,-10,-20 },
        { // King, middle game
            -30,-40,-40,-50,-50,-40,-40,-30,
            -30,-40,-40,-50,-50,-40,-40,-30,
            -30,-40,-40,-50,-50,-40,-40,-30,
            -30,-40,-40,-50,-50,-40,-40,-30,
            -20,-30,-30,-40,-40,-30,-30,-20,
            -10,-20,-20,-20,-20,-20,-20,-10,
             20, 20,  0,  0,  0,  0, 20, 20,
            20, 30, 10,  0,  0, 10, 30, 20 } };
    /**
     * Replaces the king's middle-game table when evaluate judges the position an endgame.
     */
    static final int[] KING_END_GAME = {
            -50,-40,-30,-20,-20,-30,-40,-50,
            -30,-20,-10,  0,  0,-10,-20,-30,
            -30,-10, 20, 30, 30, 20,-10,-30,
            -30,-10, 30, 40, 40, 30,-10,-30,
            -30,-10, 30, 40, 40, 30,-10,-30,
            -30,-10, 20, 30, 30, 20,-10,-30,
            -30,-30,  0,  0,  0,  0,-30,-30,
            -50,-30,-30,-30,-30,-30,-30,-50 };

    private final Config config;
    /**
     * searchBoard is the copy that the search thread plays moves on and undoes them from.
     */
    private final Board board = new Board();
    private final Board searchBoard = new Board();
    private volatile SearchObserver observer;
    private final Random random = new Random();

    private Thread thread;
    /**
     * These flags are shared between the caller's thread and the search thread; stopRequested is
     * polled by checkAbort and waitForStop.
     */
    private volatile boolean searching = false;
    private volatile boolean stopRequested = false;
    private volatile int bestMove = 0;

    // Set by go() before the search thread starts
    private boolean infinite;
    private int moveTime;
    private int maxDepth;
    private int margin;
    private boolean useBook;

    // Search state, only used by the search thread
    private long startTime;
    private long lastInfoTime;
    private long nodes;
    private int depthIteration;
    private boolean aborted;
    private int ponderMove;
    private String pv = "";
    private int pvScore;
    /**
     * Move lists and their ordering scores for each ply, reused at every node of that ply; quiesce
     * filters its captures in place in the same row.
     */
    private final int[][] moves = new int[MAX_PLY + 1][256];
    private final int[][] moveScores = new int[MAX_PLY + 1][256];
    private final int[][] killers = new int[MAX_PLY + 1][2];
    /**
     * Keys of the positions on the current path from the root, used for repetition detection.
     */
    private final long[] keys = new long[MAX_PLY + 1];
    private final int[] pvMoves = new int[MAX_PLY + 1];
    private final long[] pieceBoards = new long[6];

    // Transposition table
    private int tableMegabytes = -1;
    /**
     * The table size is a power of two, so masking a key with size - 1 gives its slot.
     */
    private int tableMask;
    private long[] tableKeys;
    private int[] tableMoves;
    private int[] tableScores;
    private short[] tableInfo; // depth << 2 | flag, 0 = empty

    public SearchEngineThreaded(Config config) {
        this.config = config;
        board.startPosition();
    }

    public void setObserver(SearchObserver observer) {
        this.observer = observer;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The game board; searches start from its position and never change it.
     */
    public Board getBoard() {
        return board;
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * The book move or the best move found so far, 0 if none.
     */
    public int getBestMove() {
        return bestMove;
    }

    /**
     * Starts searching the board's position and returns at once. A timed search reports its move
     * through the observer's bestMove after moveTime ms; an infinite one runs until stop(). A book
     * move is reported at once in both cases. Infinite searches ignore the Elo setting, so hints
     * are given at full strength.
     */
    public synchronized void go(SearchParameters parameters) {
        // Ending any running search first ensures that only one search thread exists at a time.
        stop();
        searchBoard.setFen(board.getFen());
        infinite = parameters.infinite;
        moveTime = parameters.moveTime;
        int elo = config.getElo();
        if (infinite || elo >= Config.FULL_STRENGTH_ELO) {
            maxDepth = MAX_DEPTH;
            margin = 0;
            useBook = true;
        } else {
            // 500 Elo searches 1 ply and may play any move up to 320 cp worse than the best
            maxDepth = Math.max(1, 1 + (elo - 500) / 200);
            margin = (Config.FULL_STRENGTH_ELO - elo) / 5;
            useBook = elo >= Config.BOOK_MIN_ELO;
        }
        // Cleared before the thread starts, so getBestMove never returns the previous search's
        // move.
        bestMove = 0;
        stopRequested = false;
        searching = true;
        thread = new Thread(new Runnable() {
            public void run() {
                think();
            }
        }, "search");
        thread.start();
    }

    /**
     * Ends the running search, if any, and returns once its final bestMove was delivered.
     */
    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        stopRequested = true;
        boolean interrupted = false;
        // join is retried until the thread is gone, even if this thread is interrupted; the
        // interrupt status is restored afterwards.
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        thread = null;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void think() {
        try {
            int move = 0;
            int ponder = 0;
            FileBook book = config.getBook();
            if (useBook && book != null) {
                move = book.getMove(searchBoard);
            }
            if (move != 0) {
                // A book move skips the search and is reported with no ponder move.
                bestMove = move;
            } else {
                search();
                move = bestMove;
                ponder = ponderMove;
            }
            if (move != 0) {
                observer.bestMove(move, ponder);
            }
        } finally {
            // Cleared in finally, so isSearching turns false even if the search throws.
            searching = false;
        }
    }

    private void search() {
        startTime = System.currentTimeMillis();
        lastInfoTime = startTime;
        nodes = 0;
        aborted = false;
        ponderMove = 0;
        pv = "";
        pvScore = 0;
        // The table is reallocated only when the configured size changes; otherwise entries from
        // earlier searches stay and can order this one.
        resizeTable();
        for (int[] k : killers) {
            k[0] = 0;
            k[1] = 0;
        }

        int[] rootMoves = new int[256];
        int count = searchBoard.getLegalMoves(rootMoves);
        // With no legal move the thread idles until stop(), and bestMove stays 0, so nothing is
        // reported.
        if (count == 0) {
            waitForStop();
            return;
        }
        long key = searchBoard.getKey();
        keys[0] = key;
        int index = (int) key & tableMask;
        // The root moves are fully sorted once, table move first. rootMoves[0] is the result if
        // stop() arrives before depth 1 completes.
        scoreMoves(rootMoves, count, 0, tableKeys[index] == key ? tableMoves[index] : 0);
        for (int i = 0; i < count; i++) {
            pickNext(rootMoves, moveScores[0], i, count);
        }
        bestMove = rootMoves[0];

        int[] rootScores = new int[count];
        // Moves and scores of the last finished iteration, best first
        int[] doneMoves = new int[count];
        int[] doneScores = new int[count];
        boolean done = false;

        for (depthIteration = 1; depthIteration <= maxDepth; depthIteration++) {
            int best = -INFINITY;
            for (int i = 0; i < count; i++) {
                // With a margin, moves up to margin below the best get exact scores
                int alpha = best == -INFINITY ? -INFINITY : (margin > 0 ? best - margin - 1 : best);
                searchBoard.doMove(rootMoves[i]);
                int score = -negamax(depthIteration - 1, 1, -INFINITY, -alpha);
                searchBoard.undoMove();
                // An aborted move's score is a meaningless 0, so it is not recorded; bestMove
                // keeps the last move that beat best.
                if (aborted) {
                    break;
                }
                rootScores[i] = score;
                if (score > best) {
                    best = score;
                    // The first move searched is the previous best, so this is never worse
                    bestMove = rootMoves[i];
                }
            }
            if (aborted) {
                break;
            }
            // Best first for the next iteration
            for (int i = 1; i < count; i++) {
                int move = rootMoves[i];
                int score = rootScores[i];
                int j = i - 1;
                while (j >= 0 && rootScores[j] < score) {
                    rootMoves[j + 1] = rootMoves[j];
                    rootScores[j + 1] = rootScores[j];
                    j--;
                }
                rootMoves[j + 1] = move;
                rootScores[j + 1] = score;
            }
            // Snapshot of the last finished iteration; the weak-play pick below never sees an
            // interrupted one.
            System.arraycopy(rootMoves, 0, doneMoves, 0, count);
            System.arraycopy(rootScores, 0, doneScores, 0, count);
            done = true;
            pv = principalVariation(rootMoves[0]);
            pvScore = best;
            sendInfo();
            // A timed search ends on a found mate, or once more than half of moveTime is spent,
            // instead of starting a deeper iteration.
            if (!infinite && (Math.abs(best) >= MATE_BOUND
                    || System.currentTimeMillis() - startTime > moveTime / 2)) {
                break;
            }
        }

        if (infinite) {
            waitForStop();
        } else if (margin > 0 && done) {
            // Weaker play: any move close enough to the best
            int candidates = 1;
            // doneScores is sorted best first, so candidates counts the leading moves within
            // margin. Scores 40, 10 and -30 with margin 50 keep 40 and 10, each chosen with equal
            // chance.
            while (candidates < count && doneScores[candidates] >= doneScores[0] - margin) {
                candidates++;
            }
            bestMove = doneMoves[random.nextInt(candidates)];
        }
        // The ponder move is the PV's reply, which fits only when the chosen move opened the PV.
        if (bestMove != pvMoves[0]) {
            ponderMove = 0;
        }
    }

    private void waitForStop() {
        while (!stopRequested) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Only stop() ends an infinite search
            }
        }
    }

    /**
     * Counts a node; every 1024 nodes checks the clock and sends a periodic info. True when the
     * search must unwind.
     */
    private boolean checkAbort() {
        // The clock and periodic info are checked every 1024 nodes; stop requests are checked at
        // every node.
        if ((++nodes & 1023) == 0) {
            long now = System.currentTimeMillis();
            // Time never aborts depth 1, so a timed search always finishes one iteration.
            if (!infinite && depthIteration > 1 && now - startTime >= moveTime) {
                aborted = true;
            }
            if (now - lastInfoTime >= 1000) {
                sendInfo();
            }
        }
        if (stopRequested) {
            aborted = true;
        }
        return aborted;
    }

    private void sendInfo() {
        lastInfoTime = System.currentTimeMillis();
        observer.info(new SearchStatusInfo(pv, pvScore));
    }

    private int negamax(int depth, int ply, int alpha, int beta) {
        if (checkAbort()) {
            return 0;
        }
        long key = searchBoard.getKey();
        keys[ply] = key;
        // Only positions with the same side to move, at least four plies back, can repeat; a
        // repetition on the path scores as a draw.
        for (int i = ply - 4; i >= 0; i -= 2) {
            if (keys[i] == key) {
                return 0; // Repetition
            }
        }
        if (ply >= MAX_PLY - 1) {
            return evaluate();
        }
        boolean inCheck = searchBoard.getCheck();
        if (inCheck) {
            // Check extension: a position in check gets one more ply, so a check reached at depth
            // 0 is searched rather than handed to quiescence.
            depth++;
        }
        if (depth <= 0) {
            return quiesce(ply, alpha, beta);
        }

        int ttMove = 0;
        int index = (int) key & tableMask;
        if (tableKeys[index] == key && tableInfo[index] != 0) {
            // The stored move orders this node even when the entry is too shallow to supply a
            // score.
            ttMove = tableMoves[index];
            if (tableInfo[index] >> 2 >= depth) {
                int score = tableScores[index];
                // Mate scores are stored as a distance from the node and restored as a distance
                // from the root. A mate seen at ply 2 as MATE - 5 is stored as MATE - 3, and read
                // at ply 4 it becomes MATE - 7.
                if (score > MATE_BOUND) {
                    score -= ply;
                } else if (score < -MATE_BOUND) {
                    score += ply;
                }
                int flag = tableInfo[index] & 3;
                if (flag == TT_EXACT || (flag == TT_LOWER && score >= beta)
                        || (flag == TT_UPPER && score <= alpha)) {
                    return score;
                }
            }
        }

        int[] list = moves[ply];
        int count = searchBoard.getLegalMoves(list);
        if (count == 0) {
            // A nearer mate scores higher, because ply is added to -MATE; no legal move without
            // check is stalemate, 0.
            return inCheck ? -MATE + ply : 0;
        }
        scoreMoves(list, count, ply, ttMove);
        int originalAlpha = alpha;
        int best = -INFINITY;
        int bestHere = 0;
        for (int i = 0; i < count; i++) {
            int move = pickNext(list, moveScores[ply], i, count);
            searchBoard.doMove(move);
            int score = -negamax(depth - 1, ply + 1, -beta, -alpha);
            searchBoard.undoMove();
            // An aborted node returns before the store below, so partial results never enter the
            // table.
            if (aborted) {
                return 0;
            }
            if (score > best) {
                best = score;
                bestHere = move;
                if (score > alpha) {
                    alpha = score;
                    if (score >= beta) {
                        // Only quiet moves become killers, and the slot 0 check keeps one move
                        // from filling both slots.
                        if (!Move.isCapture(move) && killers[ply][0] != move) {
                            killers[ply][1] = killers[ply][0];
                            killers[ply][0] = move;
                        }
                        break;
                    }
                }
            }
        }

        int stored = best;
        if (stored > MATE_BOUND) {
            stored += ply;
        } else if (stored < -MATE_BOUND) {
            stored -= ply;
        }
        // Every completed node overwrites its slot, whatever the slot held before.
        tableKeys[index] = key;
        tableMoves[index] = bestHere;
        tableScores[index] = stored;
        // Depth is capped at 127. best at or above beta is a lower bound, best above the original
        // alpha is exact, and anything else is an upper bound.
        tableInfo[index] = (short) (Math.min(depth, 127) << 2
                | (best >= beta ? TT_LOWER : best > originalAlpha ? TT_EXACT : TT_UPPER));
        return best;
    }

    /**
     * Searches captures and queen promotions until the position is quiet; in check, all
     * evasions.
     */
    private int quiesce(int ply, int alpha, int beta) {
        if (checkAbort()) {
            return 0;
        }
        if (ply >= MAX_PLY - 1) {
            return evaluate();
        }
        boolean inCheck = searchBoard.getCheck();
        int best = -INFINITY;
        // Out of check the side may stand pat on the static score; in check every evasion is
        // searched, with no stand-pat.
        if (!inCheck) {
            best = evaluate();
            if (best >= beta) {
                return best;
            }
            if (best > alpha) {
                alpha = best;
            }
        }
        int[] list = moves[ply];
        int count = searchBoard.getLegalMoves(list);
        if (count == 0) {
            return inCheck ? -MATE + ply : 0;
        }
        if (!inCheck) {
            int n = 0;
            for (int i = 0; i < count; i++) {
                int move = list[i];
                // Type 4 is the queen promotion, which coordinates writes as 'q'. Under-promotions
                // are dropped even when they capture.
                if (Move.isPromotion(move) ? Move.getMoveType(move) == 4 : Move.isCapture(move)) {
                    list[n++] = move;
                }
            }
            count = n;
        }
        scoreMoves(list, count, ply, 0);
        for (int i = 0; i < count; i++) {
            int move = pickNext(list, moveScores[ply], i, count);
            searchBoard.doMove(move);
            int score = -quiesce(ply + 1, -beta, -alpha);
            searchBoard.undoMove();
            if (aborted) {
                return 0;
            }
            if (score > best) {
                best = score;
                if (score > alpha) {
                    alpha = score;
                    if (score >= beta) {
                        break;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Ordering keys: transposition table move, captures by most valuable victim and least
     * valuable attacker, queen promotions, killers, the rest.
     */
    private void scoreMoves(int[] list, int count, int ply, int ttMove) {
        int[] scores = moveScores[ply];
        for (int i = 0; i < count; i++) {
            int move = list[i];
            int score = 0;
            if (move == ttMove) {
                score = 1000000;
            } else if (Move.isCapture(move)) {
                int victim = PIECES.indexOf(Character.toUpperCase(
                        searchBoard.getPieceAt(1L << Move.getToIndex(move))));
                int attacker = PIECES.indexOf(Character.toUpperCase(
                        searchBoard.getPieceAt(1L << Move.getFromIndex(move))));
                // Most valuable victim first, then least valuable attacker: a pawn taking a queen
                // scores 100040 and a queen taking a pawn 99996. An empty target square, as in en
                // passant, counts as a pawn victim.
                score = 100000 + 10 * (victim < 0 ? 0 : victim) - attacker;
            } else if (Move.getMoveType(move) == 4) {
                score = 90000;
            } else if (move == killers[ply][0]) {
                score = 80000;
            } else if (move == killers[ply][1]) {
                score = 79000;
            }
            scores[i] = score;
        }
    }

    /**
     * Moves the best scored move of list[i..count) to i and returns it.
     */
    private static int pickNext(int[] list, int[] scores, int i, int count) {
        // One selection step per call, so a cutoff early in the list spares sorting the rest.
        int bestIndex = i;
        for (int j = i + 1; j < count; j++) {
            if (scores[j] > scores[bestIndex]) {
                bestIndex = j;
            }
        }
        int move = list[bestIndex];
        int score = scores[bestIndex];
        list[bestIndex] = list[i];
        scores[bestIndex] = scores[i];
        list[i] = move;
        scores[i] = score;
        return move;
    }

    /**
     * Material plus piece-square score from the side to move's view.
     */
    private int evaluate() {
        Board b = searchBoard;
        long[] pieces = pieceBoards;
        pieces[0] = b.pawns;
        pieces[1] = b.knights;
        pieces[2] = b.bishops;
        pieces[3] = b.rooks;
        pieces[4] = b.queens;
        pieces[5] = b.kings;
        int whiteMaterial = 0;
        int blackMaterial = 0;
        for (int t = 1; t < 5; t++) {
            whiteMaterial += VALUES[t] * Long.bitCount(pieces[t] & b.whites);
            blackMaterial += VALUES[t] * Long.bitCount(pieces[t] & b.blacks);
        }
        // Rook, bishop and knight make 1150, which is within the 1300 limit; a queenless board is
        // always treated as an endgame.
        boolean endGame = b.queens == 0 || (whiteMaterial <= 1300 && blackMaterial <= 1300);
        int score = whiteMaterial - blackMaterial
                + VALUES[0] * (Long.bitCount(b.pawns & b.whites) - Long.bitCount(b.pawns & b.blacks));
        for (int t = 0; t < 6; t++) {
            int[] table = t == 5 && endGame ? KING_END_GAME : TABLES[t];
            long whiteBits = pieces[t] & b.whites;
            while (whiteBits != 0) {
                // Tables are drawn from a8, while square 0 is h1. White reads entry 63 - square;
                // black reads square ^ 7, which mirrors the rank, so black's a8 (63) reads entry
                // 56, the a1 entry.
                score += table[63 - Long.numberOfTrailingZeros(whiteBits)];
                whiteBits &= whiteBits - 1;
            }
            long blackBits = pieces[t] & b.blacks;
            while (blackBits != 0) {
                score -= table[Long.numberOfTrailingZeros(blackBits) ^ 7];
                blackBits &= blackBits - 1;
            }
        }
        // A side with two or more bishops gets a bonus of 30.
        if (Long.bitCount(b.bishops & b.whites) >= 2) {
            score += 30;
        }
        if (Long.bitCount(b.bishops & b.blacks) >= 2) {
            score -= 30;
        }
        return b.getTurn() ? score : -score;
    }

    /**
     * Follows the transposition table from the root; also sets the ponder move.
     */
    private String principalVariation(int first) {
        StringBuilder text = new StringBuilder();
        // The search never reaches row MAX_PLY, so it serves here as scratch.
        int[] legalMoves = moves[MAX_PLY];
        int n = 0;
        int move = first;
        while (move != 0 && n < 20) {
            if (n > 0) {
                text.append(' ');
            }
            text.append(coordinates(move));
            pvMoves[n++] = move;
            searchBoard.doMove(move);
            long key = searchBoard.getKey();
            int index = (int) key & tableMask;
            // Each table move must be legal in the position, since a colliding entry can hold a
            // move that does not fit. The 20-move limit ends loops through repeated positions.
            int next = tableKeys[index] == key && tableInfo[index] != 0 ? tableMoves[index] : 0;
            move = 0;
            int count = searchBoard.getLegalMoves(legalMoves);
            for (int i = 0; i < count; i++) {
                if (legalMoves[i] == next) {
                    move = next;
                }
            }
        }
        ponderMove = n > 1 ? pvMoves[1] : 0;
        // All PV moves are undone, so searchBoard is back at the root.
        while (n-- > 0) {
            searchBoard.undoMove();
        }
        return text.toString();
    }

    /**
     * "e2e4", "e7e8q"; square 0 is h1.
     */
    private static String coordinates(int move) {
        String text = square(Move.getFromIndex(move)) + square(Move.getToIndex(move));
        if (Move.isPromotion(move)) {
            text += "qnbr".charAt(Move.getMoveType(move) - 4);
        }
        return text;
    }

    private static String square(int index) {
        return "" + (char) ('a' + 7 - (index & 7)) + (char) ('1' + (index >> 3));
    }

    private void resizeTable() {
        int megabytes = config.getTranspositionTableSize();
        if (megabytes == tableMegabytes) {
            return;
        }
        // Bytes per entry: key 8, move 4, score 4, info 2
        long entries = (long) megabytes * 1024 * 1024 / 18;
        int size = 1;
        while (size * 2L <= entries && size < (1 << 26)) {
            size *= 2;
        }
        tableKeys = new long[size];
        tableMoves = new int[size];
        tableScores = new int[size];
        tableInfo = new short[size];
        tableMask = size - 1;
        // Recording the size lets the next search skip reallocation.
        tableMegabytes = megabytes;
    }
}
