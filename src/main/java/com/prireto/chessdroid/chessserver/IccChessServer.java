/*
 * Connects a ChessServer to a chessclub-style server that speaks in numbered datagrams rather than
 * tagged text lines. onLogin turns on the wanted datagrams, and parseDatagram splits each datagram
 * with datagram2StringArray and, by its type number, sets the user name, or adds and removes seeks
 * and offers in the shared state. Match offers are answered by user name and the other offers by
 * type, and the game offers are dropped on each board update. Moves are sent as from-to text with
 * a promotion suffix.
 */
package com.prireto.chessdroid.chessserver;

import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;

import free.chessclub.timestamp.TimestampingSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Talk with ICC servers
 */
public class IccChessServer extends ChessServer {

    private String hostname = "chessclub.com";
    private int port = 5000;
    private int alternativePort = 23;

    public IccChessServer() {
        super();
        // Group 3 of PATTERN_KIBITZ holds the kibitz text, hence KIBITZ_TEXT_INDEX 3; the two
        // extra finger patterns give further finger headers.
        PROMPT = "aics% ";
        INVALID_PASSWORD_TEXT = "Invalid password.";
        PATTERN_FINGER = Pattern.compile("Statistics for ([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))?");
        PATTERN_FINGER2 = Pattern.compile("Information about ([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))? (.*)");
        PATTERN_FINGER3 = Pattern.compile("\\*\\*\\*\\*\\* (.*) \\*\\*\\*\\*\\*");
        PATTERN_KIBITZ = Pattern.compile("^([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))? kibitzes: (.*)");
        KIBITZ_TEXT_INDEX = 3;
    }

    @Override
    public Socket getSocket(boolean timeseal, boolean useAlternativePort) throws IOException {
        // Port 23 with useAlternativePort, else 5000; timeseal selects TimestampingSocket instead
        // of a plain Socket.
        return timeseal ? new TimestampingSocket(hostname, useAlternativePort ? alternativePort : port) :
                new Socket(hostname, (useAlternativePort ? alternativePort : port));
    }

    @Override
    public void onLogin() {
        // The datagrams go on before the quiet settings, and these six types are the ones
        // parseDatagram handles.
        setDatagram(IccDatagram.DG_WHO_AM_I, true);
        setDatagram(IccDatagram.DG_SEEK, true);
        setDatagram(IccDatagram.DG_SEEK_REMOVED, true);
        setDatagram(IccDatagram.DG_MATCH, true);
        setDatagram(IccDatagram.DG_MATCH_REMOVED, true);
        setDatagram(IccDatagram.DG_OFFERS_IN_MY_GAME, true);
        sendCommand("set-quietly interface Telbeza Chess");
        sendCommand("set-quietly style 12");
        sendCommand("set-quietly autoflag 1");
        sendCommand("set-quietly gin 0");
        sendCommand("set-quietly seek 0");
        sendCommand("set-quietly highlight 0");
        sendCommand("set-quietly prompt 1");
    }

    public void setDatagram(int datagram, boolean on) {
        // For example setDatagram(n, true) sends "set-2 n 1".
        sendCommand("set-2 " + datagram + " " + (on ? "1" : "0"));
    }

    @Override
    public boolean processLine(String line, boolean append) {
        // Lines are passed back unchanged, since seeks and offers arrive as datagrams here.
        return append;
    }

    /**
     * Handled datagrams:
     * '0'  => 'I_am_logged_in',
     * '21' => 'I_flip',
     * '29' => 'Pending',
     * '30' => 'Pending_remove',
     * '50' => 'game',
     * '51' => 'game_end'
     */
    @Override
    public void parseDatagram(String dgString) {
        // Any parse failure, such as a missing field or a non-numeric number, is caught at the end
        // and only printed, so that datagram is dropped.
        try {
            ArrayList<String> dg = datagram2StringArray(dgString); // [0] : dg
            // type
            switch (Integer.valueOf(dg.get(0))) {
                case IccDatagram.DG_WHO_AM_I:
                    userName = dg.get(1);
                    break;

                case IccDatagram.DG_OFFERS_IN_MY_GAME:
                    // Only game offers while getRelation() is 1 or -1 are turned into offers.
                    if (getRelation() == 1 || getRelation() == -1) {
                        OfferInfo offerInfo = new OfferInfo();
                        offerInfo.setIndex(OfferInfo.getNextOfferIndex());
                        offerInfo.setUserName("Opponent");
                        offerInfo.setParams("");
                        int inc = 0;
                        // When the user plays white, inc shifts every read by one, so draw comes
                        // from dg[3], adjourn from dg[5], abort from dg[7] and the takeback count
                        // from dg[9].
                        if (getUserName().equals(getWhiteName())) {
                            inc = 1;
                        }
                        // The first flag that is set decides the type; if none is set, the break
                        // leaves the switch and no offer is added.
                        if (parseBoolean(dg.get(2 + inc))) {
                            // Draw offer has changed
                            offerInfo.setType("draw");
                        } else if (parseBoolean(dg.get(4 + inc))) {
                            // Adjourn offer has changed
                            offerInfo.setType("adjourn");
                        } else if (parseBoolean(dg.get(6 + inc))) {
                            // Abort offer has changed
                            offerInfo.setType("abort");
                        } else if (Integer.valueOf(dg.get(8 + inc)) > 0) {
                            // Takeback offer has changed
                            offerInfo.setType("takeback");
                            offerInfo.setParams(dg.get(8 + inc));
                        } else {
                            break;
                        }
                        addOffer(offerInfo);
                    }
                    break;

                case IccDatagram.DG_MATCH:
                    // The user's own match datagrams are skipped.
                    if (!userName.equals(dg.get(1))) {
                        OfferInfo offer = new OfferInfo();
                        offer.setIndex(OfferInfo.getNextOfferIndex());
                        offer.setUserName(dg.get(1));
                        offer.setType("match");
                        // [1] : who's doing the offer
                        // [11]: rated
                        // [15]: time
                        // [16]: inc
                        // [17]: color

                        String params = "";
                        // Example: time "5", inc "2", rated "1", color "1" gives "5 min +2 s rated
                        // white"; a color other than "0" or "1" adds no color.
                        params += dg.get(15) + " min"; // time
                        if (!"0".equals(dg.get(16))) {
                            params += " +" + dg.get(16) + " s"; // inc
                        }
                        if ("1".equals(dg.get(11))) {
                            params += " rated";
                        } else {
                            params += " unrated";
                        }
                        if ("1".equals(dg.get(17))) {
                            params += " white";
                        } else if ("0".equals(dg.get(17))) {
                            params += " black";
                        }
                        offer.setParams(params);
                        addOffer(offer);
                    }
                    break;


                case IccDatagram.DG_MATCH_REMOVED:
                    // This local userName hides the userName field in this case.
                    String userName = dg.get(1);
                    int offerIndex = -1;
                    // The whole map is scanned and the last matching key wins, so only one match
                    // offer from that user is removed.
                    for (int i : offers.keySet()) {
                        if ("match".equals(offers.get(i).getType())
                                && userName.equals(offers.get(i).getUserName())) {
                            offerIndex = i;
                        }
                    }
                    if (offerIndex != -1) {
                        offers.remove(Integer.valueOf(offerIndex));
                    }
                    break;


                case IccDatagram.DG_SEEK:
                    SeekInfo seekInfo = new SeekInfo();
                    // Fields are read by fixed position: index, name, titles, rating, then time,
                    // increment, rated, color, auto-accept and type from 8, 9, 10, 11, 14 and 7.
                    seekInfo.setIndex(Integer.valueOf(dg.get(1)));
                    seekInfo.setUserName(dg.get(2));
                    seekInfo.setTitles(dg.get(3));
                    seekInfo.setRating(Integer.valueOf(dg.get(4)));
                    seekInfo.setGameTime(Integer.valueOf(dg.get(8)));
                    seekInfo.setTimeInc(Integer.valueOf(dg.get(9)));
                    seekInfo.setRated(parseBoolean(dg.get(10)));
                    seekInfo.setColor(dg.get(11).charAt(0));
                    seekInfo.setAutoAccept(parseBoolean(dg.get(14)));
                    seekInfo.setType(dg.get(7));

                    addSeek(seekInfo);
                    break;

                case IccDatagram.DG_SEEK_REMOVED:
                    removeSeek(Integer.valueOf(dg.get(1)));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Transforms a datagram to a array of strings
     */
    public ArrayList<String> datagram2StringArray(String dgString) throws Exception {
        try {
            ArrayList<String> result = new ArrayList<String>();
            // Outer blanks are trimmed, so a blank-only datagram counts as empty.
            String str = dgString.trim();
            if (str.length() == 0) {
                // There are some zero length sized datagrams that must be
                // controlled
                result.add("-1");
            } else {
                // Fields are brace-quoted text, text between DG_DELIM markers, or blank-separated
                // words. Example: "50 alice {hello world} 3" gives "50", "alice", "hello world",
                // "3".
                int l = str.length();
                int index = 0, start = 0, end = 0;
                while (index < l) {
                    char c = str.charAt(index);
                    if (c == '{') { // left brace
                        start = index + 1;
                        // index = end + 2 also skips the one character after the closing brace.
                        end = str.indexOf('}', start);
                        index = end + 2;
                    } else if (c == IccDatagram.DG_DELIM) {
                        // The field starts two characters after the opening delimiter, and index
                        // skips three past the closing one.
                        start = index + 2;
                        end = str.indexOf(IccDatagram.DG_DELIM, start);
                        index = end + 3;
                    } else { // skip blanks, if any
                        while (c == ' ') {
                            index++;
                            c = str.charAt(index);
                        }
                        start = index;
                        end = str.indexOf(' ', start);
                        // The last word runs to the end of the string.
                        if (end < 0)
                            end = str.length();
                        index = end + 1;
                    }
                    result.add(str.substring(start, end));
                }
            }
            return result;
        } catch (StringIndexOutOfBoundsException e) {
            throw new Exception(e);
        }
    }

    /**
     * Accepts or declines an offer
     */
    @Override
    public void manageOffer(OfferInfo offer, boolean accept) {
        // Match offers are answered by the offering user's name, since they carry no server index.
        if ("match".equals(offer.getType())) {
            // Pending offers
            if (accept) {
                sendCommand("accept " + offer.getUserName());
            } else {
                sendCommand("decline " + offer.getUserName());
            }
        } else if ("takeback".equals(offer.getType())) {
            // Takeback takes the number of moves
            if (accept) {
                // The stored params hold the move count; declining a takeback sends nothing.
                sendCommand("takeback " + offer.getParams());
            }
        } else {
            // Rest of offers, draw, adjourn, abort...
            if (accept) {
                sendCommand(offer.getType());
            } else {
                sendCommand("decline " + offer.getType());
            }
        }
        // The offer is always dropped locally, whatever was sent.
        removeOffer(offer.getIndex());
    }

    @Override
    public void onBoardUpdated() {
        // Remove all offers except the matches; the keys are copied, as offers are removed
        for (int i : new ArrayList<Integer>(offers.keySet())) {
            // So draw, adjourn, abort and takeback offers last only until the next board update.
            if (!"match".equals(offers.get(i).getType())) {
                offers.remove(Integer.valueOf(i));
            }
        }
    }

    @Override
    public void sendMove(int move) {
        // The from and to squares are joined, e.g. "e7e8".
        String moveStr = BitboardUtils.index2Algebraic(Move.getFromIndex(move))
                + BitboardUtils.index2Algebraic(Move.getToIndex(move));
        // Move types 4 to 7 are the promotions
        switch (Move.getMoveType(move)) {
            case 4:
                // For example a queen promotion from e7 to e8 is sent as "e7e8=q".
                sendCommand(moveStr + "=q");
                break;
            case 5:
                sendCommand(moveStr + "=n");
                break;
            case 6:
                sendCommand(moveStr + "=b");
                break;
            case 7:
                sendCommand(moveStr + "=r");
                break;
            default:
                sendCommand(moveStr);
                break;
        }
    }
}
