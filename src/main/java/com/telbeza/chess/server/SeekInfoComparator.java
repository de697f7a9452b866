/*
 * Orders seeks by game time, by rating, or otherwise by case-insensitive user name, and reverses
 * the result when ascending is false.
 */
package com.telbeza.chess.server;

import java.util.Comparator;

public class SeekInfoComparator implements Comparator<SeekInfo> {
    String criteria;
    boolean ascending;

    public SeekInfoComparator(String criteria,boolean ascending) {
        this.criteria=criteria;
        this.ascending=ascending;
    }
    
    public int compare(SeekInfo object1, SeekInfo object2) {
        // criteria must equal "time" or "rating" exactly; any other value, including null, sorts
        // by name.
        if("time".equals(criteria))
            return (!ascending?-1:1)*Integer.valueOf(object1.getGameTime()).compareTo(object2.getGameTime());
        else if ("rating".equals(criteria))
            return (!ascending?-1:1)*Integer.valueOf(object1.getRating()).compareTo(object2.getRating());
        
        return (!ascending?-1:1)*object1.getUserName().toLowerCase().compareTo(object2.getUserName().toLowerCase());
    }

}
