/*
 * Parses one offer line into an index, user name, type and a space-joined parameter string, and
 * carries those values through plain getters and setters. A static counter shared by all instances
 * hands out increasing offer numbers.
 */
package com.telbeza.chess.server;

import java.util.StringTokenizer;

public class OfferInfo {
    static int nextOfferIndex=0;
    
    /**
     * Post-increment returns the current value and then bumps it, so the first call yields 0 and
     * the next yields 1.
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
        
    }
    
    public OfferInfo(String line) {
        parseOffer(line);
    }
    
    public void parseOffer(String line) {
        // Space, hyphen and equals all split tokens, so "w=alice" yields "w" then "alice". For
        // example, "<pf> 7 w=alice t=match p=5 0" gives index 7, userName alice, type match and
        // params "5 0".
        StringTokenizer tokens=new StringTokenizer(line," -=");
        String identifier=tokens.nextToken();
        if(!identifier.equals("<pt>") && !identifier.equals("<pf>"))
            throw new IllegalArgumentException("\"<pt>\" or \"<pf>\" not found");
        index=Integer.parseInt(tokens.nextToken());
        // fields come as key=value pairs; each key token is skipped
        tokens.nextToken();
        userName=tokens.nextToken();
        tokens.nextToken();
        type=tokens.nextToken();
        tokens.nextToken();
        
        // Every token left after the params key is rejoined with single spaces, so any hyphen or
        // equals sign inside the parameters comes back as a space. At least one token must remain,
        // or nextToken throws NoSuchElementException.
        StringBuffer sb=new StringBuffer();
        sb.append(tokens.nextToken());
        while(tokens.hasMoreElements()) {
            sb.append(" ");
            sb.append(tokens.nextToken());
        }
        params=sb.toString();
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
