/*
 * Orders seeks by game time, by rating or by lower-cased user name, as chosen by criteria, and
 * negates the result when ascending is false.
 */
package com.prireto.chessdroid.chessserver;

import java.util.Comparator;

public class SeekInfoComparator implements Comparator<SeekInfo> {

	// 'time', 'rating', anything else sorts by player name
	String criteria;
	boolean ascending;
	
	public SeekInfoComparator(String criteria, boolean ascending) {
		this.criteria = criteria;
		this.ascending = ascending;
	}
	
	/**
	 * Equal keys still return 0 after negation, so Collections.sort, which is stable, keeps their
	 * incoming order.
	 */
	public int compare(SeekInfo object1, SeekInfo object2) {
		if ("time".equals(criteria)) {
			return new Integer(object1.getGameTime()).compareTo(Integer.valueOf(object2.getGameTime())) * (ascending ? 1 : -1);
		} else if ("rating".equals(criteria)) {
			return new Integer(object1.getRating()).compareTo(Integer.valueOf(object2.getRating())) * (ascending ? 1 : -1);
		} else {
			return (new String(object1.getUserName()).toLowerCase()).compareTo(object2.getUserName().toLowerCase()) * (ascending ? 1 : -1);
		}
	}

}
