/*
 * Connects to the FICS chess server and translates between its text protocol and the shared
 * ChessServer base. getSocket opens a plain or timeseal socket, onLogin configures the session,
 * and processLine handles each incoming line. processLine recognises seek, offer, game-creation,
 * game-info and channel-tell lines and updates seeks, offers, player ratings and chat. Outgoing
 * actions are sent as commands: sendMove turns an encoded move into castling, promotion or
 * coordinate commands, and manageOffer answers pending offers and drops them from the offers map.
 */
package com.telbeza.chess.server;

import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;
import com.telbeza.chess.R;

import free.freechess.timeseal.TimesealingSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FicsChessServer extends ChessServer {

    private static final Pattern PATTERN_SEEKINFO_ADD = Pattern.compile("^<s> .*");
    private static final Pattern PATTERN_SEEKINFO_REMOVE = Pattern.compile("^<sr> .*");
    private static final Pattern PATTERN_SEEK_CLEAR = Pattern.compile("^<sc>");

    private static final Pattern PATTERN_OFFER_ADD = Pattern.compile("^<pf> .*");
    private static final Pattern PATTERN_OFFER_REMOVE = Pattern.compile("^<pr> .*");
    /**
     * Groups: 1 handle, 2 optional title in parentheses, 3 channel number of one to three digits,
     * 4 message text.
     */
    private static final Pattern PATTERN_CHANNEL_TELL = Pattern.compile("^([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))?\\((\\d{1,3})\\): (.*)");

    /**
     * Groups 1 and 3 are the two handles, and groups 2 and 4 are their ratings, which may hold
     * digits, spaces, plus or minus.
     */
    private static final Pattern PATTERN_CREATE_GAME = Pattern.compile("Creating: ([A-z0-9\\-]{3,17}) \\(([ 0-9\\+\\-]*)\\) ([A-z0-9\\-]{3,17}) \\(([ 0-9\\+\\-]*)\\) .*");
    private static final Pattern PATTERN_GAME_INFO = Pattern.compile("Game [0-9]+: ([A-z0-9\\-]{3,17}) \\(([ 0-9\\+\\-]*)\\) ([A-z0-9\\-]{3,17}) \\(([ 0-9\\+\\-]*)\\) .*");
    
    // The system properties chess.server.host and chess.server.port point the connection elsewhere
    private String hostname = System.getProperty("chess.server.host", "freechess.org");
    /**
     * Integer.getInteger falls back to 5000 when the property is missing or not a valid integer.
     */
    private int port = Integer.getInteger("chess.server.port", 5000);
    private int alternativePort = 23;

    public FicsChessServer() {
        super();
        PROMPT = "fics% ";
        INVALID_PASSWORD_TEXT = "**** Invalid password! ****";

        PATTERN_FINGER = Pattern.compile("Finger of ([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))?:.*");
        PATTERN_NOTIFY = Pattern.compile("-- notify list: ([0-9]+) names --");
        // Groups are handle, optional title, rating, game number and text, so the kibitz text is
        // group 5.
        PATTERN_KIBITZ = Pattern.compile("^([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))?\\( {0,3}([\\-0-9]+)\\)\\[(\\d+)\\] kibitzes: (.*)");
        KIBITZ_TEXT_INDEX = 5;
    }

    @Override
    public Socket getSocket(boolean timeseal, boolean useAlternativePort) throws IOException {
        // Timeseal wraps the connection so the server can account for network lag. Both variants
        // use the same host and switch to port 23 when useAlternativePort is set.
        if (timeseal) {
            return new TimesealingSocket(hostname, useAlternativePort?alternativePort:port);
        } else {
            return new Socket(hostname, useAlternativePort?alternativePort:port);
        }
    }

    @Override
    public void onLogin() {
        // Sets style 12 board output and the seekinfo, seekremove and pendinfo options that
        // produce the <s>, <sr>, <sc>, <pf> and <pr> lines processLine parses, then sends resume
        // last.
        sendCommand("set interface Telbeza Chess");
        sendCommand("set style 12");
        sendCommand("set autoflag 1");
        sendCommand("set gin 0");
        sendCommand("set seek 0");
        sendCommand("iset seekinfo 1");
        sendCommand("iset seekremove 1");
        sendCommand("iset pendinfo 1");
        sendCommand("iset defprompt 1");
        sendCommand("iset lock 1");
        sendCommand("resume");
    }

    @Override
    public void parseDatagram(String message) {
        //not implemented yet
    }

    @Override
    public boolean processLine(String line, boolean appendToCurrentText) {
        // Every pattern is tried in turn, so one line may trigger several handlers. The five
        // protocol-line checks force the return value to false; any other line passes the caller's
        // flag through unchanged.
        if (PATTERN_SEEKINFO_ADD.matcher(line).find()) {
            try {
                // A seek line that SeekInfo cannot parse is logged and skipped, and processLine
                // still returns false for it.
                addSeek(new SeekInfo(line));
            } catch (Exception e) {
                e.printStackTrace();
            }
            appendToCurrentText=false;
        }
        if (PATTERN_SEEKINFO_REMOVE.matcher(line).find()) {
            removeSeeks(line);
            appendToCurrentText=false;
        }
        if (PATTERN_SEEK_CLEAR.matcher(line).find()) {
            clearSeeks();
            appendToCurrentText=false;
        }

        if (PATTERN_OFFER_ADD.matcher(line).find()) {
            try {
                addOffer(new OfferInfo(line));
            } catch (Exception e) {
                e.printStackTrace();
            }
            appendToCurrentText=false;
        }
        if (PATTERN_OFFER_REMOVE.matcher(line).find()) {
            removeOffers(line);
            appendToCurrentText=false;
        }

        Matcher matcher = PATTERN_CREATE_GAME.matcher(line);

        if (matcher.find()) {
            setPlayerElo(matcher.group(1), matcher.group(2));
            setPlayerElo(matcher.group(3), matcher.group(4));

            // indexOf greater than zero means the phrase appears after the start of the line. For
            // "Creating: a (1500) b (1600) rated atomic 3 0" the flag becomes true; "unrated
            // atomic" also matches, since it contains "rated atomic".
            setWild((line.indexOf("rated suicide ") > 0
                    || line.indexOf("rated losers ") > 0
                    || line.indexOf("rated atomic ") > 0
                    || line.indexOf("rated wild/fr ") > 0));
        }

        matcher = PATTERN_CHANNEL_TELL.matcher(line);
        if (matcher.find()) {
            // Arguments are passed as channel number, handle, then text; the title group is
            // dropped.
            addChatText(matcher.group(3), matcher.group(1), matcher.group(4));
            if (listener != null)
                listener.updateChatChannel();
        }

        matcher = PATTERN_GAME_INFO.matcher(line);
        if (matcher.find()) {
            setPlayerElo(matcher.group(1), matcher.group(2));
            setPlayerElo(matcher.group(3), matcher.group(4));
        }
        return appendToCurrentText;
    }

    /**
     * Expects <sr> followed by space-separated seek ids; for example, "<sr> 12 45" removes seeks
     * 12 and 45. A wrong first token throws IllegalArgumentException and a non-numeric id throws
     * NumberFormatException, and neither is caught in processLine.
     */
    void removeSeeks(String removeLine) {
        StringTokenizer tokenizer = new StringTokenizer(removeLine, " ");

        String token = tokenizer.nextToken();
        if (!token.equals("<sr>"))
            throw new IllegalArgumentException("\"<sr>\" not found");
        while (tokenizer.hasMoreElements()) {
            token = tokenizer.nextToken();
            Integer seekId = Integer.valueOf(token);
            removeSeek(seekId);
        }
    }

    void removeOffers(String removeLine) {
        StringTokenizer tokenizer = new StringTokenizer(removeLine, " ");

        String token = tokenizer.nextToken();
        if (!token.equals("<pr>"))
            throw new IllegalArgumentException("\"<pr>\" not found");
        while (tokenizer.hasMoreElements()) {
            token = tokenizer.nextToken();
            Integer offerId = Integer.valueOf(token);
            removeOffer(offerId);
        }
    }

    @Override
    public void manageOffer(OfferInfo offer, boolean accept) {
        // Offers no longer in the map are ignored, so answering twice sends only one command.
        if (offers.containsKey(offer.getIndex())) {
            if (accept)
                sendCommand("accept " + offer.getIndex());
            else
                sendCommand("decline " + offer.getIndex());
            offers.remove(Integer.valueOf(offer.getIndex()));
        }
    }

    @Override
    public void onBoardUpdated() {
        //nothing to do
    }

    @Override
    public void sendMove(int move) {
        // Move types: 1 kingside castling, 2 queenside castling, 4-7 promotions (queen, knight, bishop, rook)
        switch (Move.getMoveType(move)) {
            // Castling is sent as O-O or O-O-O and returns early. A promotion first sends the
            // promote piece and then falls through to the coordinate move, so e7 to e8 with a
            // queen sends "promote q" and then "e7e8".
            case 2:
                sendCommand("O-O-O");
                return;
            case 1:
                sendCommand("O-O");
                return;
            case 5:
                sendCommand("promote n");
                break;
            case 6:
                sendCommand("promote b");
                break;
            case 7:
                sendCommand("promote r");
                break;
            case 4:
                sendCommand("promote q");
                break;
        }
        // Any other move type goes out as plain from and to squares, such as e2e4.
        sendCommand(BitboardUtils.index2Algebraic(Move.getFromIndex(move)) + BitboardUtils.index2Algebraic(Move.getToIndex(move)));
    }

	@Override
	public int getChannels() {
		 // Returns the resource id of the FICS channel-name array, not a channel count.
		 return R.array.channels_fics;
	}
}
