package com.telbeza.chess.server;

import java.util.Comparator;

public class TourneyInfoComparator implements Comparator<TourneyInfo> {

    public TourneyInfoComparator() {
        
    }
    
    public int compare(TourneyInfo object1, TourneyInfo object2) {
        // Unboxing a null index throws NullPointerException.
        return Integer.valueOf(object1.getIndex()).compareTo(object2.getIndex());
    }

}
