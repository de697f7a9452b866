package com.prireto.chess.search;

/**
 * Receives the engine's results on the search thread.
 */
public interface SearchObserver {
    /**
     * The final move of a search, playable with Board.doMove; ponder is the expected reply or 0.
     */
    void bestMove(int bestMove, int ponder);

    /**
     * Progress of a running search.
     */
    void info(SearchStatusInfo info);
}
