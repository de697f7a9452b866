/*
 * Turns one offer line that starts with <pt> or <pf> into its index, user name, type and parameter
 * text, which are kept in plain fields with accessors.
 */
package com.prireto.chessdroid.chessserver;

import java.util.StringTokenizer;

public class OfferInfo {

	static int nextOfferIndex = 0;
	
	/**
	 * Returns the counter shared by all instances and then increments it, so successive calls
	 * yield 0, 1, 2 and so on.
	 */
	static int getNextOfferIndex() {
		return nextOfferIndex++;
	}
	
	int index;
	String userName;
	int titles;
	String type;
	String params;
	
	public OfferInfo() {
		super();
	}

	public OfferInfo(String str) {
		super();
		parseOffer(str);
	}
	
	public void parseOffer(String str) {
		// Splitting on space, '-' and '=' turns each key=value pair into two tokens, and the key
		// tokens are skipped. Example: "<pt> 12 w=alice t=match p=5-0" gives index 12, userName
		// alice, type match and params "5 0".
		StringTokenizer tk = new StringTokenizer(str, " -=");
		String result = tk.nextToken();
		if (result.equals("<pt>") || result.equals("<pf>"))
			index = Integer.parseInt(tk.nextToken());
		else
			throw new IllegalArgumentException("\"<pt>\" or \"<pf>\" not found");
		tk.nextToken();
		userName = tk.nextToken();
		tk.nextToken();
		type = tk.nextToken();
		tk.nextToken();
		
		StringBuffer sb = new StringBuffer();
		sb.append(tk.nextToken());
		while (tk.hasMoreElements()) {
			sb.append(" ");
			sb.append(tk.nextToken());
		}
		params = sb.toString();
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getTitles() {
		return titles;
	}
	public void setTitles(int titles) {
		this.titles = titles;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
}
