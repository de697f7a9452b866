/*
 * Parses one seek line, starting with <s> or <sn>, into typed fields: the seek index, user name, a
 * title list decoded from a hex bitmask, a rating with an optional trailing marker letter, the
 * time control, the rated flag, type, color, rating range and two t/f flags. parse reads the
 * tokens strictly in order and discards each key token before its value, so the field order of the
 * line is fixed. A malformed line throws from StringTokenizer or Integer.parseInt, and any fields
 * assigned before the failure stay changed.
 */
package com.prireto.chessdroid.chessserver;

import java.util.StringTokenizer;

public class SeekInfo {

	/**
	 * Index i names title bit i of the hex mask. Slot 0 is never read because decoding starts at
	 * bit 1.
	 */
	static final String[] TITLES_TEXTS = new String[] {"U", "C", "GM", "IM", "FM", "WGM", "WIM", "WFM"};

	boolean canAccept;
	int index;
	String userName; // without titles and provShow
	String titles; //space separated titles
	char provShow; // the letter shown after the rating, optional
	int rating;
	int gameTime; //in minutes
	int timeInc;  // in seconds
	boolean rated; //true or false
	String type;
	char color;
	int ratingFrom;
	int ratingTo;
	boolean autoAccept; //t or f
	boolean formula; //t or f
	
	public SeekInfo() {
		super();
	}

	public SeekInfo(String str) {
		parse(str);
	}
	
	/**
	 * Parses a seek line starting with "<s>" (can be accepted) or "<sn>" (cannot be accepted)
	 */
	public void parse(String str) {
		StringTokenizer tk = new StringTokenizer(str, " -=");
		String token = tk.nextToken();
		if (token.equals("<s>"))
			canAccept = true;
		else if (token.equals("<sn>"))
			canAccept = false;
		else 
			throw new IllegalArgumentException("\"<s>\" or \"<sn>\" not found");
		
		index = Integer.parseInt(tk.nextToken());
		tk.nextToken();
		userName = tk.nextToken();
		tk.nextToken();
		
		// The title mask is hexadecimal. Example: "0C" is 12, which sets bits 2 and 3 and gives
		// titles "GM IM". Bit 0 and any bits above 7 are ignored.
		int intTitles = Integer.parseInt(tk.nextToken(), 16);
		int flags = 1;
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < 8; i++) { // 1 is the first with text
			// Shift binds tighter than &, so this tests bit i of the mask.
			if ((flags << i & intTitles) != 0) {
				if (sb.length() != 0)
					sb.append(" ");
				sb.append(TITLES_TEXTS[i]);
			}
		}
		titles = sb.toString();
		
		tk.nextToken();
		token = tk.nextToken();
		// A non-digit last character is split off as provShow. For example, "1500P" gives rating
		// 1500 and provShow 'P'. Otherwise provShow keeps its earlier value, which is the char
		// zero for a new object.
		if (!Character.isDigit(token.charAt(token.length() - 1))) {
			provShow = token.charAt(token.length() - 1);
			token = token.substring(0, token.length() - 1);
		}
		rating = Integer.parseInt(token);
		tk.nextToken();
		gameTime = Integer.parseInt(tk.nextToken());
		tk.nextToken();
		timeInc = Integer.parseInt(tk.nextToken());
		tk.nextToken();
		String sRated = tk.nextToken();
		// Only the exact token "r" counts as rated; anything else is unrated.
		rated = sRated.equals("r");
		tk.nextToken();
		type = tk.nextToken();
		tk.nextToken();
		String sColor = tk.nextToken();
		// Only the first character of the color token is kept; SeekInfoAdapter checks it against
		// 'W' and 'B'.
		color = sColor.charAt(0);
		tk.nextToken();
		// The range arrives as one value such as "0-9999". Because '-' is a delimiter, the lower
		// and upper bounds come out as two consecutive tokens.
		ratingFrom = Integer.parseInt(tk.nextToken());
		ratingTo = Integer.parseInt(tk.nextToken());
		tk.nextToken();
		String sAtt = tk.nextToken();
		// autoAccept, and formula below, are true only for the exact token "t".
		autoAccept = sAtt.equals("t");
		tk.nextToken();
		String sForm= tk.nextToken();
		formula = sForm.equals("t");
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public boolean isCanAccept() {
		return canAccept;
	}

	public void setCanAccept(boolean canAccept) {
		this.canAccept = canAccept;
	}

	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getTitles() {
		return titles;
	}

	public void setTitles(String titles) {
		this.titles = titles;
	}

	public char getProvShow() {
		return provShow;
	}

	public void setProvShow(char provShow) {
		this.provShow = provShow;
	}

	public int getRating() {
		return rating;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	public int getGameTime() {
		return gameTime;
	}
	
	public void setGameTime(int gameTime) {
		this.gameTime = gameTime;
	}
	
	public int getTimeInc() {
		return timeInc;
	}
	
	public void setTimeInc(int timeInc) {
		this.timeInc = timeInc;
	}
	
	public boolean getRated() {
		return rated;
	}
	
	public void setRated(boolean rated) {
		this.rated = rated;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public char getColor() {
		return color;
	}

	public void setColor(char color) {
		this.color = color;
	}

	public int getRatingFrom() {
		return ratingFrom;
	}

	public void setRatingFrom(int ratingFrom) {
		this.ratingFrom = ratingFrom;
	}

	public int getRatingTo() {
		return ratingTo;
	}

	public void setRatingTo(int ratingTo) {
		this.ratingTo = ratingTo;
	}

	public boolean isAutoAccept() {
		return autoAccept;
	}

	public void setAutoAccept(boolean autoAccept) {
		this.autoAccept = autoAccept;
	}

	public boolean isFormula() {
		return formula;
	}

	public void setFormula(boolean formula) {
		this.formula = formula;
	}

	@Override
	public String toString() {
		// Lists each field, then the same values again through their getters, followed by the
		// class, the hash code and the Object.toString result.
		return "SeekInfo [autoAccept=" + autoAccept + ", canAccept="
				+ canAccept + ", color=" + color + ", formula=" + formula
				+ ", gameTime=" + gameTime + ", index=" + index + ", name="
				+ userName + ", provShow=" + provShow + ", rated=" + rated
				+ ", rating=" + rating + ", ratingFrom=" + ratingFrom
				+ ", ratingTo=" + ratingTo + ", timeInc=" + timeInc
				+ ", titles=" + titles + ", type=" + type + ", getColor()="
				+ getColor() + ", getGameTime()=" + getGameTime()
				+ ", getIndex()=" + getIndex() + ", getUserName()=" + getUserName()
				+ ", getProvShow()=" + getProvShow() + ", getRating()="
				+ getRating() + ", getRatingFrom()=" + getRatingFrom()
				+ ", getRatingTo()=" + getRatingTo() + ", getTimeInc()="
				+ getTimeInc() + ", getTitles()=" + getTitles() + ", getType()="
				+ getType() + ", isAutoAccept()=" + isAutoAccept()
				+ ", isCanAccept()=" + isCanAccept() + ", isFormula()="
				+ isFormula() + ", isRated()=" + getRated() + ", getClass()="
				+ getClass() + ", hashCode()=" + hashCode() + ", toString()="
				+ super.toString() + "]";
	}
	
}
