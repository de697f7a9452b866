/*
 * Orders tourneys by ascending index in Integer's natural order; TourneyInfoAdapter sorts its
 * filtered list with it.
 */
package com.telbeza.chess.server;

import java.util.Comparator;

public class TourneyInfoComparator implements Comparator<TourneyInfo> {

    public TourneyInfoComparator() {
        
    }
    
    public int compare(TourneyInfo object1, TourneyInfo object2) {
        // A null index throws NullPointerException.
        return object1.getIndex().compareTo(object2.getIndex());
    }

}
