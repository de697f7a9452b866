/*
 * Connects the client to the chess server's datagram protocol and keeps per-session state from it.
 * onLogin turns on a set of datagram ids with set-2 commands and then sends session settings. Each
 * incoming datagram string is split into fields by datagram2StringArray and dispatched by
 * parseDatagram on its first field. That updates offers, seeks, chat, game lists, ratings,
 * tourneys, countries and online friends held here or inherited, and tells the listener when one
 * is set. Outgoing actions such as moves, offer answers and notify edits become plain text
 * commands through sendCommand, while text lines are matched against the patterns set in the
 * constructor.
 */
package com.telbeza.chess.server;

import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;
import com.telbeza.chess.R;

import free.chessclub.timestamp.TimestampingSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fields used below but not declared here, such as offers, listener, gameList, onlineFriends,
 * notifyList, whiteName and blackName, are inherited from ChessServer's side of the hierarchy.
 */
public class IccChessServer extends ChessServer {

    // The system properties chess.server.host and chess.server.port point the connection elsewhere
    private String hostname = System.getProperty("chess.server.host", "chessclub.com");
    /**
     * Integer.getInteger returns 5000 when the property is missing or not a number;
     * alternativePort is fixed and only used when getSocket is asked for it.
     */
    private int port = Integer.getInteger("chess.server.port", 5000);
    private int alternativePort = 23;

    /**
     * Maps a rating-type index to its rating name, filled by DG_RATING_TYPE_KEY; getRatings pairs
     * each index with the entry at the same position in myRatings.
     */
    private HashMap<Integer, String> ratingKeys = new HashMap<Integer, String>();
    /**
     * Ratings in datagram order, replaced as a whole by each DG_NEW_MY_RATING.
     */
    private ArrayList<Integer> myRatings = new ArrayList<Integer>();
    /**
     * Tourneys keyed by their index; a DG_TOURNEY with a known index replaces the entry and
     * DG_REMOVE_TOURNEY drops it.
     */
    HashMap<Integer, TourneyInfo> tourneys = new HashMap<Integer, TourneyInfo>();
    /**
     * Player name to country, filled from DG_COUNTRY; names reported with "?" are never stored.
     */
    private HashMap<String, String> countries = new HashMap<String, String>();

    /**
     * Sets the inherited prompt and text patterns for lines that arrive outside datagrams. A name
     * is 3 to 17 characters from A-z, digits and hyphen, followed by an optional parenthesized
     * title group, so the kibitz text lands in group 3, which KIBITZ_TEXT_INDEX records.
     */
    public IccChessServer() {
        PROMPT = "aics% ";
        INVALID_PASSWORD_TEXT = "Invalid password.";
        PATTERN_FINGER = Pattern.compile("Statistics for ([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))? (.*)");
        PATTERN_FINGER2 = Pattern.compile("Information about ([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))? (.*)");
        PATTERN_FINGER3 = Pattern.compile("\\*\\*\\*\\*\\* (.*) \\*\\*\\*\\*\\*");
        PATTERN_KIBITZ = Pattern.compile("^([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))? kibitzes: (.*)");
        KIBITZ_TEXT_INDEX = 3;
        PATTERN_NOTIFY = Pattern.compile("Your notify list:");
    }

    @Override
    public Socket getSocket(boolean timeseal, boolean useAlternativePort) throws IOException {
        // A timeseal connection uses TimestampingSocket, otherwise a plain Socket; either way the
        // port is 23 when useAlternativePort is set, else the configured port.
        return (timeseal) ?
                new TimestampingSocket(hostname, (useAlternativePort) ? alternativePort : port) :
                new Socket(hostname, (useAlternativePort) ? alternativePort : port);
    }

    @Override
    public void onLogin() {
        // Ratings and tourneys from an earlier session are cleared before the server resends them;
        // countries are kept across logins.
        ratingKeys.clear();
        myRatings.clear();
        tourneys.clear();

        /**
         * Enable the datagrams handled by parseDatagram
         */

        setDatagram(IccDatagram.DG_WHO_AM_I, true);

        setDatagram(IccDatagram.DG_SEEK, true);
        setDatagram(IccDatagram.DG_SEEK_REMOVED, true);
        setDatagram(IccDatagram.DG_MATCH, true);
        setDatagram(IccDatagram.DG_MATCH_REMOVED, true);

        setDatagram(IccDatagram.DG_OFFERS_IN_MY_GAME, true);

        setDatagram(IccDatagram.DG_GAMELIST_BEGIN, true);
        setDatagram(IccDatagram.DG_GAMELIST_ITEM, true);

        setDatagram(IccDatagram.DG_NEW_MY_RATING, true);
        setDatagram(IccDatagram.DG_RATING_TYPE_KEY, true);

        setDatagram(IccDatagram.DG_STARTED_OBSERVING, true);
        setDatagram(IccDatagram.DG_MY_GAME_STARTED, true);

        setDatagram(IccDatagram.DG_TOURNEY, true);
        setDatagram(IccDatagram.DG_REMOVE_TOURNEY, true);

        setDatagram(IccDatagram.DG_CHANNEL_TELL, true);
        setDatagram(IccDatagram.DG_PERSONAL_TELL, true);
        setDatagram(IccDatagram.DG_KIBITZ, true);

        // DG_NOTIFY_ARRIVED and DG_NOTIFY_LEFT are not requested here; queryNotifyList turns them
        // on.
        setDatagram(IccDatagram.DG_COUNTRY, true);

        // The session settings go out after the datagram requests, one sendCommand each in this
        // order, ending with resume.
        sendCommand("set-quietly interface Chess at ICC for Android");
        sendCommand("set-quietly style 12");
        sendCommand("set-quietly autoflag 1");
        sendCommand("set-quietly gin 0");
        sendCommand("set-quietly seek 0");
        sendCommand("set-quietly highlight 0");
        sendCommand("set-quietly prompt 1");
        sendCommand("resume");
    }

    /**
     * Sends set-2 with the id and 1 to turn a datagram on or 0 to turn it off, e.g.
     * setDatagram(29, true) sends "set-2 29 1".
     */
    public void setDatagram(int datagramId, boolean state) {
        sendCommand("set-2 " + datagramId + " " + ((state) ? "1" : "0"));
    }

    @Override
    public boolean processLine(String line, boolean append) {
        // Returns the append flag unchanged and handles no text itself.
        return append;
    }

    @Override
    public void parseDatagram(String dgString) {
        // Any exception while splitting or inside a case, such as too few fields or a non-numeric
        // field, is printed and the datagram dropped; steps of that case that ran before the
        // failure stay applied.
        try {
            ArrayList<String> dg = datagram2StringArray(dgString);
            // Field 0 is the datagram id; ids with no case here, including -1 for an empty
            // datagram, are ignored.
            switch (Integer.valueOf(dg.get(0))) {
                case IccDatagram.DG_WHO_AM_I:
                    userName = dg.get(1);
                    break;
                case IccDatagram.DG_MY_GAME_STARTED:
                case IccDatagram.DG_STARTED_OBSERVING:
                    // Fields 2 and 3 are the two player names, with their ratings in 13 and 14 and
                    // titles in 16 and 17; an empty title becomes null, and any field 4 other than
                    // "0" marks the game wild.
                    setPlayerElo(dg.get(2), dg.get(13));
                    setPlayerElo(dg.get(3), dg.get(14));
                    setPlayerTitle(dg.get(2), "".equals(dg.get(16)) ? null : dg.get(16));
                    setPlayerTitle(dg.get(3), "".equals(dg.get(17)) ? null : dg.get(17));
                    setWild(!"0".equals(dg.get(4)));
                    break;
                case IccDatagram.DG_OFFERS_IN_MY_GAME:
                    // Offers are only built while getRelation() is 1 or -1.
                    if (getRelation() == 1 || getRelation() == -1) {
                        OfferInfo offer = new OfferInfo();
                        offer.setIndex(OfferInfo.getNextOfferIndex());
                        offer.setUserName("Opponent");
                        offer.setParams("");

                        // Each offer kind spans two adjacent fields; offs becomes 1 when the user
                        // is the white player, so the second of each pair is read, e.g. the draw
                        // flag comes from field 3 instead of 2.
                        int offs = 0;
                        if (getUserName().equals(getWhiteName()))
                            offs = 1;
                        // Only the first kind found counts, in the order draw, adjourn, abort,
                        // takeback; the takeback field is a count, kept as params so manageOffer
                        // can send e.g. "takeback 2".
                        if (parseBoolean(dg.get(2 + offs)))
                            offer.setType("draw");
                        else if (parseBoolean(dg.get(4 + offs)))
                            offer.setType("adjourn");
                        else if (parseBoolean(dg.get(6 + offs)))
                            offer.setType("abort");
                        else if (Integer.valueOf(dg.get(8 + offs)) > 0) {
                            offer.setType("takeback");
                            offer.setParams(dg.get(8 + offs));
                        } else {
                            // With no offer flag set, this break leaves the switch and nothing is
                            // added.
                            break;
                        }
                        addOffer(offer);
                    }
                    break;
                case IccDatagram.DG_KIBITZ:
                    // Kibitzes go to the game chat channel with field 2 as the speaker and field 5
                    // as the text.
                    addChatText(CHAT_CHANNEL_GAME, dg.get(2), dg.get(5));
                    if (listener != null)
                        listener.updateChat();
                    break;
                case IccDatagram.DG_CHANNEL_TELL:
                    // Field 1 names the channel, field 2 the speaker and field 4 the text.
                    addChatText(dg.get(1), dg.get(2), dg.get(4));
                    if (listener != null)
                        listener.updateChatChannel();
                    break;
                case IccDatagram.DG_MATCH:
                    // Challenges whose field 1 is the user's own name are skipped. Params come
                    // from fields 15, 16, 11 and 17: for 5, 3, 1, 1 they read "5 min +3 s rated
                    // white"; a zero increment is left out, and a field 17 other than 1 or 0 adds
                    // no colour.
                    if (!userName.equals(dg.get(1))) {
                        OfferInfo offer = new OfferInfo();
                        offer.setIndex(OfferInfo.getNextOfferIndex());
                        offer.setUserName(dg.get(1));
                        offer.setType("match");
                        String params = "";
                        params += dg.get(15) + " min";
                        if (!"0".equals(dg.get(16)))
                            params += " +" + dg.get(16) + " s";
                        if ("1".equals(dg.get(11)))
                            params += " rated";
                        else
                            params += " unrated";
                        if ("1".equals(dg.get(17)))
                            params += " white";
                        else if ("0".equals(dg.get(17)))
                            params += " black";
                        offer.setParams(params);
                        addOffer(offer);
                    }
                    break;
                case IccDatagram.DG_MATCH_REMOVED:
                    // This local holds the challenger from field 1 and hides the userName field
                    // for the rest of the switch block; if several match offers share that name,
                    // the last key seen is the one removed, and only one offer goes.
                    String userName = dg.get(1);
                    int offerId = -1;
                    for (int i : offers.keySet()) {
                        if ("match".equals(offers.get(i).getType()) &&
                                userName.equals(offers.get(i).getUserName()))
                            offerId = i;
                    }
                    if (offerId != -1)
                        offers.remove(offerId);
                    break;
                case IccDatagram.DG_PERSONAL_TELL:
                    // The sender in field 1 is passed as both the channel and the speaker, with
                    // the text in field 3.
                    addChatText(dg.get(1), dg.get(1), dg.get(3));
                    if (listener != null)
                        listener.updateChat();
                    break;
                case IccDatagram.DG_SEEK:
                    // Field 1 is the seek index that DG_SEEK_REMOVED later names; only the first
                    // character of field 11 is kept as the colour.
                    SeekInfo seek = new SeekInfo();
                    seek.setIndex(Integer.valueOf(dg.get(1)));
                    seek.setUserName(dg.get(2));
                    seek.setTitles(dg.get(3));
                    seek.setRating(Integer.valueOf(dg.get(4)));
                    seek.setGameTime(Integer.valueOf(dg.get(8)));
                    seek.setTimeInc(Integer.valueOf(dg.get(9)));
                    seek.setRated(parseBoolean(dg.get(10)));
                    seek.setColor(dg.get(11).charAt(0));
                    seek.setAutoAccept(parseBoolean(dg.get(14)));
                    seek.setType(dg.get(7));
                    // Wild codes 17, 26, 27 and 22 become names; any other code is kept as its
                    // digits.
                    String wild = dg.get(6);
                    if ("17".equals(wild))
                        wild = "Losers";
                    if ("26".equals(wild))
                        wild = "Suicide";
                    if ("27".equals(wild))
                        wild = "Atomic";
                    if ("22".equals(wild))
                        wild = "Fischer Random";
                    seek.setWild(wild);
                    addSeek(seek);
                    break;
                case IccDatagram.DG_SEEK_REMOVED:
                    removeSeek(Integer.valueOf(dg.get(1)));
                    break;
                case IccDatagram.DG_NOTIFY_ARRIVED:
                    // A name already listed is not added twice, so repeated arrivals leave one
                    // entry.
                    String player = dg.get(1);
                    if (!onlineFriends.contains(player))
                        onlineFriends.add(player);

                    if (listener != null)
                        listener.updateNotify();
                    break;
                case IccDatagram.DG_NOTIFY_LEFT:
                    String player2 = dg.get(1);
                    // Removes the first match only; an unknown name changes nothing.
                    if (onlineFriends.contains(player2))
                        onlineFriends.remove(onlineFriends.indexOf(player2));

                    if (listener != null)
                        listener.updateNotify();
                    break;
                case IccDatagram.DG_GAMELIST_BEGIN:
                    // A new list clears the old one; the items that follow are appended one by
                    // one, and the listener is told after each item.
                    gameList.clear();
                    gameListType = dg.get(1);
                    gameListName = dg.get(2);
                    break;
                case IccDatagram.DG_GAMELIST_ITEM:
                    GameListInfo game = new GameListInfo();
                    game.setIndex(Integer.valueOf(dg.get(1)));
                    game.setId(Integer.valueOf(dg.get(2)));
                    game.setEvent(dg.get(3));
                    game.setDate(dg.get(4));
                    game.setTime(dg.get(5));
                    game.setWhiteName(dg.get(6));
                    game.setWhiteRating(dg.get(7));
                    game.setBlackName(dg.get(8));
                    game.setBlackRating(dg.get(9));
                    game.setRated(Integer.valueOf(dg.get(10)));
                    // The four clock fields are read in their own try, so a failure there is
                    // printed and the item is still added without them.
                    try {
                        game.setInitTimeW(Integer.valueOf(dg.get(13)));
                        game.setIncW(Integer.valueOf(dg.get(14)));
                        game.setInitTimeB(Integer.valueOf(dg.get(15)));
                        game.setIncB(Integer.valueOf(dg.get(16)));
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    game.setDescription("".equals(dg.get(21)) ? null : dg.get(21));
                    // Field 18 picks the result: for 0, field 19 gives 1-0 on 0 and 0-1 on 1; 1, 2
                    // and 3 give draw, adjourned and abort; any other value leaves the result
                    // unset.
                    switch(Integer.valueOf(dg.get(18))) {
                        case 0:
                            switch(Integer.valueOf(dg.get(19))) {
                            case 0:
                                game.setResult("1-0");
                                break;
                            case 1:
                                game.setResult("0-1");
                                break;
                            }
                            break;
                        case 1: //Draw
                            game.setResult("1/2-1/2");
                            break;
                        case 2: //Adjourn
                            game.setResult("adjourned");
                            break;
                        case 3:
                            game.setResult("abort");
                            break;
                    }
                    gameList.add(game);
                    if (listener != null)
                        listener.updateGameList();
                    break;
                case IccDatagram.DG_RATING_TYPE_KEY:
                    // Field 1 is the rating index, field 2 its name.
                    ratingKeys.put(Integer.valueOf(dg.get(1)), dg.get(2));
                    break;
                case IccDatagram.DG_NEW_MY_RATING:
                    myRatings.clear();
                    // Field i goes to position i-1, so the value for rating index k sits in field
                    // k+1.
                    for (int i = 1; i < dg.size(); i++)
                        myRatings.add(Integer.valueOf(dg.get(i)));
                    break;
                case IccDatagram.DG_TOURNEY:
                    TourneyInfo tourney = new TourneyInfo();
                    tourney.setIndex(Integer.valueOf(dg.get(1)));
                    tourney.setBitfield(Integer.valueOf(dg.get(2)));
                    tourney.setDescription(dg.get(3));
                    tourney.setJoinCommand(dg.get(4));
                    tourney.setWatchCommand(dg.get(5));
                    tourney.setInfoCommand(dg.get(6));
                    // The confirm text is optional and read only when more than seven fields
                    // arrived.
                    if (dg.size() > 7)
                        tourney.setConfirmText(dg.get(7));
                    tourneys.put(tourney.getIndex(), tourney);
                    break;
                case IccDatagram.DG_REMOVE_TOURNEY:
                    tourneys.remove(Integer.valueOf(dg.get(1)));
                    break;
                case IccDatagram.DG_COUNTRY:
                    // A "?" country is skipped, so getWhiteCountry and getBlackCountry return null
                    // for that player.
                    if (!"?".equals(dg.get(3)))
                        countries.put(dg.get(1), dg.get(3));
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a datagram into fields, where a field is a space-separated word, a braced text, or a
     * text between two DG_DELIM marks. For "29 bob {GM} 5" the result is [29, bob, GM, 5]: each
     * word ends at its space, the braced field starts after the brace and index jumps past the
     * brace and its space, and the last word runs to the end.
     */
    public ArrayList<String> datagram2StringArray(String dgString) throws Exception {
        int index = 0;

        ArrayList<String> dg = new ArrayList<String>();
        try {
            // Trimming removes leading and trailing spaces, so the space-skipping loop below
            // always stops on a character.
            dgString = dgString.trim();
            if (dgString.length() == 0) {
                // Empty datagrams are possible
                dg.add("-1");
            } else {
                int l = dgString.length();
                while (index < l) {
                    char firstch = dgString.charAt(index);

                    int start;
                    int end;
                    if (firstch == '{') {
                        start = index + 1;
                        end = dgString.indexOf('}', start);
                        // end+2 steps over the closing brace and the space after it.
                        index = end + 2;
                    } else if (firstch == IccDatagram.DG_DELIM) {
                        start = index + 2; // skip the delimiter and the character after it
                        end = dgString.indexOf(IccDatagram.DG_DELIM, start);
                        // end+3 steps over the closing delimiter, the character after it and a
                        // following space.
                        index = end + 3;
                    } else {
                        // Extra spaces between fields are passed over.
                        while (firstch == ' ') {
                            index++;
                            firstch = dgString.charAt(index);
                        }
                        start = index;
                        end = dgString.indexOf(' ', start);
                        // The last word has no space after it and runs to the end of the string.
                        if (end < 0)
                            end = dgString.length();
                        index = end + 1;
                    }
                    dg.add(dgString.substring(start, end));
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            // An unclosed brace or delimiter leaves end at -1, so substring throws; the error is
            // passed on wrapped in a plain Exception, which parseDatagram catches.
            throw new Exception(e);
        }
        return dg;
    }

    @Override
    public void manageOffer(OfferInfo offer, boolean accept) {
        // Match challenges are answered with the challenger's name; other kinds use the offer
        // type, where accept sends the type itself, e.g. "draw", and decline sends "decline draw".
        if ("match".equals(offer.getType())) {
            if (accept) {
                sendCommand("accept " + offer.getUserName());
            } else {
                sendCommand("decline " + offer.getUserName());
            }
        } else if ("takeback".equals(offer.getType())) {
            // A declined takeback sends nothing.
            if (accept) {
                sendCommand("takeback " + offer.getParams());
            }
        } else {
            if (accept) {
                sendCommand(offer.getType());
            } else {
                sendCommand("decline " + offer.getType());
            }
        }
        // The offer is dropped locally in every branch, whether or not a command went out.
        this.removeOffer(offer.getIndex());
    }

    @Override
    public void onBoardUpdated() {

        // Offers in the game lapse when it goes on; the keys are copied, as offers are removed
        for (int i : new ArrayList<Integer>(offers.keySet())) {
            // Only match challenges survive a board update.
            if (!"match".equals(offers.get(i).getType()))
                offers.remove(i);
        }
    }

    @Override
    public void sendMove(int move) {
        // The from and to squares are written as two algebraic names. Castling types ignore them
        // and send O-O or O-O-O, promotion types append = and the piece letter, and all other
        // types send the two squares alone.
        String moveStr = BitboardUtils.index2Algebraic(Move.getFromIndex(move)) +
                BitboardUtils.index2Algebraic(Move.getToIndex(move));
        switch (Move.getMoveType(move)) {
            case 1: // kingside castling
                sendCommand("O-O");
                break;
            case 2: // queenside castling
                sendCommand("O-O-O");
                break;
            case 4: // queen promotion
                sendCommand(moveStr + "=q");
                break;
            case 5: // knight promotion
                sendCommand(moveStr + "=n");
                break;
            case 6: // bishop promotion
                sendCommand(moveStr + "=b");
                break;
            case 7: // rook promotion
                sendCommand(moveStr + "=r");
                break;
            default:
                sendCommand(moveStr);
        }
    }

    @Override
    public HashMap<String, Integer> getRatings() {
        HashMap<String, Integer> ratings = new HashMap<String, Integer>();
        // While the status is STATUS_AUTHENTICATING or less, or before both the keys and the values
        // have arrived, this returns null instead of an empty map.
        if (getStatus() <= STATUS_AUTHENTICATING) {
            ratings = null;
        } else if (ratingKeys.size() == 0 || myRatings.size() == 0) {
            ratings = null;
        } else {
            // Each rating name is paired with myRatings at its index, so key k reads the (k+1)-th
            // field of the last DG_NEW_MY_RATING.
            for (Integer i : ratingKeys.keySet())
                ratings.put(ratingKeys.get(i), myRatings.get(i));
        }
        return ratings;
    }

    public Collection<TourneyInfo> getTourneys() {
        // HashMap.values() is a live view, so later tourney datagrams show through it, and its
        // order is not fixed.
        return tourneys.values();
    }

    @Override
    public void queryNotifyList() {
        super.queryNotifyList();
        // This enables set-2 64, DG_NOTIFY_ARRIVED, and 65, DG_NOTIFY_LEFT, so friends coming and
        // going come in as datagrams. It also enables 81, DG_DUMMY_RESPONSE.
        sendCommand("multi Set-2 81 1; Set-2 64 1; Set-2 65 1");
    }

    /**
     * Replaces notify list nicks whose case differs from an online friend's nick with the friend's nick
     */

    @Override
    public List<String> getNotifyList() {
        // Replacements are collected first and applied after the loops, since changing notifyList
        // inside its own for-each loop would disturb the iteration. For a listed "bob" and an
        // online "Bob", the server gets -notify bob then +notify Bob, and the list moves Bob to
        // the end in place of bob. The lock on notifyList is held throughout, and the same list
        // object is returned.
        HashMap<String, String> corrections = new HashMap<String, String>();
        synchronized (notifyList) {
            for (String n : notifyList) {
                for (String f : onlineFriends) {
                    if (n.toLowerCase().equals(f.toLowerCase()) && !n.equals(f)) {
                        sendCommand("-notify " + n);
                        sendCommand("+notify " + f);
                        corrections.put(n, f);
                    }
                }
            }
            for (String key : corrections.keySet()) {
                notifyList.remove(key);
                notifyList.add(corrections.get(key));
            }
        }
        return notifyList;
    }

    public String getWhiteCountry() {
        // Null when no white name is set or no country was stored for that name.
        return (whiteName != null && countries.containsKey(whiteName)) ? countries.get(whiteName) : null;
    }

    public String getBlackCountry() {
        // Same lookup for the black player's name.
        return (blackName != null && countries.containsKey(blackName)) ? countries.get(blackName) : null;
    }

    public void setHostName(String hostname) {
        // Only sockets made after this call use the new host.
        this.hostname = hostname;
    }

    @Override
    public int getChannels() {
        // Returns an Android array resource id rather than the channel list itself.
        return R.array.channels_icc;
    }
}
