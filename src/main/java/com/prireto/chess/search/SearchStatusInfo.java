package com.prireto.chess.search;

/**
 * A snapshot of a running search.
 */
public class SearchStatusInfo {
    private final String pv;
    private final int scoreCp;

    SearchStatusInfo(String pv, int scoreCp) {
        this.pv = pv;
        this.scoreCp = scoreCp;
    }

    /**
     * Principal variation as coordinate moves separated by spaces, e.g. "e2e4 e7e5".
     */
    public String getPv() {
        return pv;
    }

    /**
     * Score in centipawns from the view of the side to move; mates are near +-100000.
     */
    public int getScoreCp() {
        return scoreCp;
    }
}
