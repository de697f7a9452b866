/*
 * Connects a ChessServer to a Freechess-style server and turns its text lines into seek and offer
 * updates. getSocket opens the plain or timesealed connection, onLogin switches on the info lines,
 * and processLine picks out the tagged seek and offer lines, so that they update the shared seek
 * and offer state instead of reaching the console. Offers are answered by their server index
 * through manageOffer, and moves leave through sendMove as from-to square text.
 */
package com.prireto.chessdroid.chessserver;

import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;

import free.freechess.timeseal.TimesealingSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Talk with freechess servers
 * Support seekinfo, seekremove, pendinfo
 */
public class FicsChessServer extends ChessServer {
    // ////////////////////////////////////////////////////FICS
    // Freechess
    // ////////////////////////////////////////////////////FICS
    static private final Pattern PATTERN_SEEKINFO_ADD = Pattern.compile("<s> .*");
    /**
     * find() searches anywhere in the line, so these tags are not tied to the start of the line.
     */
    static private final Pattern PATTERN_SEEKINFO_REMOVE = Pattern.compile("<sr> .*");
    static private final Pattern PATTERN_SEEK_CLEAR = Pattern.compile("<sc>");
    static private final Pattern PATTERN_OFFER_ADD = Pattern.compile("<pf> .*");
    static private final Pattern PATTERN_OFFER_REMOVE = Pattern.compile("<pr> .*");

    /**
     * The hostname and the two ports are fixed; getSocket picks the port.
     */
    private String hostname = "freechess.org";
    private int port = 5000;
    private int alternativePort = 23;

    public FicsChessServer() {
        super();
        // Prompt, password-failure text and the finger and kibitz patterns are the server-specific
        // values the base class reads.
        PROMPT = "fics% ";
        INVALID_PASSWORD_TEXT = "**** Invalid password! ****";
        PATTERN_FINGER = Pattern.compile("Finger of ([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))?:.*");
        PATTERN_KIBITZ = Pattern.compile("^([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))?\\( {0,3}([\\-0-9]+)\\)\\[(\\d+)\\] kibitzes: (.*)");
        // Group 5 of PATTERN_KIBITZ is the kibitz text (groups 1 to 4 are name, titles, rating and
        // game number).
        KIBITZ_TEXT_INDEX = 5;
    }

    @Override
    public Socket getSocket(boolean timeseal, boolean useAlternativePort) throws IOException {
        // With useAlternativePort the connection goes to port 23, else to 5000; timeseal only
        // chooses the socket class.
        return timeseal ? new TimesealingSocket(hostname, useAlternativePort ? alternativePort : port) :
                new Socket(hostname, useAlternativePort ? alternativePort : port);
    }

    @Override
    public void onLogin() {
        sendCommand("set interface Telbeza Chess");
        sendCommand("set style 12");
        sendCommand("set autoflag 1");
        sendCommand("set gin 0");
        sendCommand("set seek 0");
        // These iset lines ask for the seek, seek-removal and pending-offer lines that processLine
        // parses.
        sendCommand("iset seekinfo 1");
        sendCommand("iset seekremove 1");
        sendCommand("iset pendinfo 1");
        sendCommand("iset defprompt 1");
        sendCommand("iset lock 1");
    }

    @Override
    public boolean processLine(String line, boolean append) {
        Matcher m;
        m = PATTERN_SEEKINFO_ADD.matcher(line);
        if (m.find()) {
            try {
                // A line that fails to parse is printed and dropped, and is still kept out of the
                // console.
                SeekInfo seekInfo = new SeekInfo(line);
                addSeek(seekInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            append = false;
        }
        m = PATTERN_SEEKINFO_REMOVE.matcher(line);
        if (m.find()) {
            removeSeeks(line);
            append = false;
        }

        m = PATTERN_SEEK_CLEAR.matcher(line);
        if (m.find()) {
            clearSeeks();
            append = false;
        }

        m = PATTERN_OFFER_ADD.matcher(line);
        if (m.find()) {
            try {
                OfferInfo offerInfo = new OfferInfo(line);
                addOffer(offerInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            append = false;
        }
        m = PATTERN_OFFER_REMOVE.matcher(line);
        if (m.find()) {
            removeOffers(line);
            append = false;
        }

        return append;
    }

    /**
     * For "<sr> 12 34" seeks 12 and 34 are removed; a token that is not a number throws
     * NumberFormatException to the caller.
     */
    void removeSeeks(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        String seekString = st.nextToken();
        if (seekString.equals("<sr>")) {
            while (st.hasMoreElements()) {
                Integer i = Integer.valueOf(st.nextToken());
                removeSeek(i);
            }
        } else {
            throw new IllegalArgumentException("\"<sr>\" not found");
        }
    }

    /**
     * Works like removeSeeks, but for "<pr>" lines and the offer map.
     */
    void removeOffers(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        String seekString = st.nextToken();
        if (seekString.equals("<pr>")) {
            while (st.hasMoreElements()) {
                Integer i = Integer.valueOf(st.nextToken());
                removeOffer(i);
            }
        } else {
            throw new IllegalArgumentException("\"<pr>\" not found");
        }
    }

    @Override
    public void parseDatagram(String dg) {
        // Nothing to do for Freechess
    }

    /**
     * Accepts or declines an offer
     */
    @Override
    public void manageOffer(OfferInfo offer, boolean accept) {
        // Offers no longer in the map are ignored, so a second answer to the same offer sends
        // nothing.
        if (offers.containsKey(offer.getIndex())) {
            if (accept) {
                sendCommand("accept " + offer.getIndex());
            } else {
                sendCommand("decline " + offer.getIndex());
            }
            offers.remove(Integer.valueOf(offer.getIndex()));
        }
    }

    /**
     * Offers are kept when the board changes.
     */
    @Override
    public void onBoardUpdated() {
    }

    @Override
    public void sendMove(int move) {
        // The promotion piece is set with a separate command before the move, e.g. "promote n"
        // followed by "e7e8".
        if (Move.isPromotion(move)) {
            // Move types 4 to 7 are the promotions
            switch (Move.getMoveType(move)) {
                case 4:
                    sendCommand("promote q");
                    break;
                case 5:
                    sendCommand("promote n");
                    break;
                case 6:
                    sendCommand("promote b");
                    break;
                case 7:
                    sendCommand("promote r");
                    break;
            }
        }
        sendCommand(BitboardUtils.index2Algebraic(Move.getFromIndex(move))
                + BitboardUtils.index2Algebraic(Move.getToIndex(move)));
    }
}
