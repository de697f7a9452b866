package com.telbeza.chess.server;

/**
 * One game of a game list: a game of a PGN file, or a game the server lists (history, stored,
 * the games being played). Fields the source does not give stay null: a null result is a live
 * game, a null description selects the short row layout, times are in minutes and seconds.
 * Ratings are text as the source gives them.
 */
public class GameListInfo {
    Integer index;
    Integer id;
    String event;
    String date;
    String time;
    String whiteName;
    String whiteTitle;
    String whiteRating;
    String blackName;
    String blackTitle;
    String blackRating;
    Integer rated;
    Integer initTimeW;
    Integer incW;
    Integer initTimeB;
    Integer incB;
    String description;
    String result;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getWhiteName() {
        return whiteName;
    }

    public void setWhiteName(String whiteName) {
        this.whiteName = whiteName;
    }

    public String getWhiteTitle() {
        return whiteTitle;
    }

    public void setWhiteTitle(String whiteTitle) {
        this.whiteTitle = whiteTitle;
    }

    public String getWhiteRating() {
        return whiteRating;
    }

    public void setWhiteRating(String whiteRating) {
        this.whiteRating = whiteRating;
    }

    public String getBlackName() {
        return blackName;
    }

    public void setBlackName(String blackName) {
        this.blackName = blackName;
    }

    public String getBlackTitle() {
        return blackTitle;
    }

    public void setBlackTitle(String blackTitle) {
        this.blackTitle = blackTitle;
    }

    public String getBlackRating() {
        return blackRating;
    }

    public void setBlackRating(String blackRating) {
        this.blackRating = blackRating;
    }

    public void setRated(Integer rated) {
        this.rated = rated;
    }

    public Integer getInitTimeW() {
        return initTimeW;
    }

    public void setInitTimeW(Integer initTimeW) {
        this.initTimeW = initTimeW;
    }

    public Integer getIncW() {
        return incW;
    }

    public void setIncW(Integer incW) {
        this.incW = incW;
    }

    public void setInitTimeB(Integer initTimeB) {
        this.initTimeB = initTimeB;
    }

    public void setIncB(Integer incB) {
        this.incB = incB;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
