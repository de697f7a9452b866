package com.prireto.chess.search;

/**
 * What a search should do: think moveTime milliseconds, or, when infinite, until stopped.
 */
public class SearchParameters {
    int moveTime = 1000;
    boolean infinite = false;

    public void setMoveTime(int moveTime) {
        this.moveTime = moveTime;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }
}
