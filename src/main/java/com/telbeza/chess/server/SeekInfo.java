/*
 * Turns one seek line into typed fields: who posted it, their titles and rating, the time control,
 * the rated flag, the game type, the wanted color, the rating range, and the accept and formula
 * flags. parse reads tokens strictly in order, skipping each key and converting its value. A line
 * with missing or reordered fields therefore fails with NoSuchElementException or
 * NumberFormatException, or puts values in the wrong fields. The line constructor only calls
 * parse, while the empty one leaves every field at its default for the setters to fill.
 */
package com.telbeza.chess.server;

import java.util.StringTokenizer;

public class SeekInfo {
    /**
     * Indexed by bit position in the hex titles value; parse reads only bits 1 to 7, so the entry
     * at index 0 is never emitted.
     */
    static final String[] TITLES_TEXTS={"U","C","GM","IM","FM","WGM","WIM","WFM"};
    
    int index;
    /**
     * Set to true by a line starting "<s>" and to false by one starting "<sn>".
     */
    boolean canAccept;
    String userName;
    String titles;
    /**
     * Holds the trailing non-digit character of the rating token; it is left unchanged when the
     * rating ends in a digit, so a fresh object keeps the char default of zero.
     */
    char provShow;
    int rating;
    int gameTime;
    int timeInc;
    boolean rated;
    String type;
    String wild;
    char color;
    int ratingFrom;
    int ratingTo;
    boolean autoAccept;
    boolean formula;
    
    public SeekInfo() {
        
    }
    
    public SeekInfo(String line) {
        parse(line);
    }
    
    public void parse(String line) {
        // Hyphen is a delimiter so that a range such as "1000-1800" arrives as two numeric tokens,
        // which is why ratingFrom and ratingTo are read back to back with no key between them.
        StringTokenizer tokens=new StringTokenizer(line," -=");
        String identifier=tokens.nextToken();
        if(identifier.equals("<s>")) {
            canAccept=true;
        } else if(identifier.equals("<sn>")) {
            canAccept=false;
        } else {
            throw new IllegalArgumentException("\"<s>\" or \"<sn>\" not found");
        }
        index=Integer.parseInt(tokens.nextToken());
        // fields come as key=value pairs; each key token is skipped
        tokens.nextToken();
        userName=tokens.nextToken();
        tokens.nextToken();
        // The value is read as hex: "0A" is 10, which has bits 1 and 3 set and yields titles "C
        // IM"; set bits above 7 are ignored.
        int titlesInt=Integer.parseInt(tokens.nextToken(),16);
        
        StringBuffer sb=new StringBuffer();
        for(int i=1;i<8;i++) {
            if((1<<i & titlesInt)!=0) {
                if(sb.length()!=0)
                    sb.append(" ");
                sb.append(TITLES_TEXTS[i]);
            }
        }
        titles=sb.toString();
        
        tokens.nextToken();
        String ratingString=tokens.nextToken();
        // "1500P" sets provShow to 'P' and leaves "1500" to parse, while "1500" leaves provShow as
        // it was.
        if(!Character.isDigit(ratingString.charAt(ratingString.length()-1))) {
            provShow=ratingString.charAt(ratingString.length()-1);
            ratingString=ratingString.substring(0,ratingString.length()-1);
        }
        
        rating=Integer.parseInt(ratingString);
        tokens.nextToken();
        gameTime=Integer.parseInt(tokens.nextToken());
        tokens.nextToken();
        timeInc=Integer.parseInt(tokens.nextToken());
        tokens.nextToken();
        // Only the exact value "r" counts as rated; anything else means unrated.
        rated=tokens.nextToken().equals("r");        
        tokens.nextToken();
        type=tokens.nextToken();
        tokens.nextToken();
        // Only the first character of the color value is kept.
        color=tokens.nextToken().charAt(0);
        tokens.nextToken();
        ratingFrom=Integer.parseInt(tokens.nextToken());
        ratingTo=Integer.parseInt(tokens.nextToken());
        tokens.nextToken();
        // Only "t" counts as true, here and for formula below.
        autoAccept=tokens.nextToken().equals("t");
        tokens.nextToken();
        formula=tokens.nextToken().equals("t");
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

    public String getWild() {
        return wild;
    }

    public void setWild(String wild) {
        this.wild = wild;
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
        // Lists each field twice, once directly and once through its getter, then adds the class,
        // the hash code and Object's default string; wild is not included.
        return "SeekInfo [autoAccept=" + autoAccept + ", canAccept="
                + canAccept + ", color=" + color + ", formula=" + formula
                + ", gameTime=" + gameTime + ", index=" + index + ", name="
                + userName + ", provShow=" + provShow + ", rated=" + rated
                + ", rating=" + rating + ", ratingFrom=" + ratingFrom
                + ", ratingTo=" + ratingTo + ", timeInc=" + timeInc
                + ", titles=" + titles + ", type=" + type + ", getColor()="
                + getColor() + ", getGameTime()=" + getGameTime()
                + ", getIndex()=" + getIndex() + ", getUserName()="
                + getUserName() + ", getProvShow()=" + getProvShow()
                + ", getRating()=" + getRating() + ", getRatingFrom()="
                + getRatingFrom() + ", getRatingTo()=" + getRatingTo()
                + ", getTimeInc()=" + getTimeInc() + ", getTitles()="
                + getTitles() + ", getType()=" + getType()
                + ", isAutoAccept()=" + isAutoAccept() + ", isCanAccept()="
                + isCanAccept() + ", isFormula()=" + isFormula()
                + ", isRated()=" + getRated() + ", getClass()=" + getClass()
                + ", hashCode()=" + hashCode() + ", toString()="
                + super.toString() + "]";
    }
    
    
}
