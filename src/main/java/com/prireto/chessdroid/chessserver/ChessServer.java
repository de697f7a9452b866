/*
 * Keeps a single shared connection to a line-based chess server and turns its text stream into
 * game, chat, seek and status state. open() gets a socket from the subclass and starts a reader
 * thread running run(). That thread reads one character at a time, sends delimiter-framed
 * datagrams to parseDatagram, and builds ordinary lines. It strips prompts from each line, parses
 * style-12 board lines into a FEN, and scans for game ends, tells, kibitzes, finger and notify
 * headers and rating lines. Multi-line replies are buffered under receivingType until the prompt
 * text arrives, then published to the listener. run uses PROMPT, INVALID_PASSWORD_TEXT,
 * PATTERN_KIBITZ and PATTERN_FINGER without null checks, so a subclass must set them before
 * open().
 */
package com.prireto.chessdroid.chessserver;

import android.util.Log;

import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This represents a connection to an internet chess server. A single
 * instance is shared through getConnection
 */
public abstract class ChessServer implements Runnable {
	/**
	 * A character of this value followed by '(' opens a datagram and one followed by ')' closes
	 * it; run counts how deeply these are nested.
	 */
	public static final char DATAGRAM_DELIMITER = (char) 25;

	/**
	 * CHAT_CHANNEL "-1" represents chatting in game, that is, tells to
	 * opponent, kibitz to everybody watching and follow messages from that
	 * player
	 */
	public static final String CHAT_CHANNEL_GAME = "-1";

	/**
	 * Log tag for the connection and reader-thread messages.
	 */
	public static String TAG = "ChessServer";

	public static final String COMMAND_ABORT = "abort";
	public static final String COMMAND_REMATCH = "rematch";
	public static final String COMMAND_RESIGN = "resign";

	/**
	 * run's error handler resets only positive statuses to disconnected, so the negative error
	 * codes stay visible. sendCommand writes only when the status is above STATUS_CONNECTING.
	 */
	public static final int STATUS_DISCONNECTED = 0;
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_AUTHENTICATING = 2;
	public static final int STATUS_CONNECT_ERROR = -1;
	public static final int STATUS_LOGIN_ERROR = -2;
	public static final int STATUS_SEEKING = 4;
	public static final int STATUS_PLAYING = 5;
	public static final int STATUS_ENDGAME = 6;

	/**
	 * checkStringBufferSize drops whole lines from the front once the console passes this many
	 * characters; chat buffers use MAX_CHAT_SIZE the same way.
	 */
	public static final int MAX_CONSOLE_SIZE = 16384; // Caracteres maximo del
	// console antes de borrar
	public static final int MAX_CHAT_SIZE = 4096;

	private InputStream inputStream;
	private OutputStream outputStream;
	private Reader reader;
	private Socket socket;
	/**
	 * 0 means no multi-line reply is being collected; otherwise it holds one of the RECEIVING_*
	 * codes and tells run how to publish receivingBuffer at the next prompt.
	 */
	private int receivingType;
	/**
	 * Holds the lines of the reply being collected. A line starting with a backslash is joined to
	 * the previous one with a space; other lines are joined with a newline.
	 */
	private StringBuffer receivingBuffer;
	/**
	 * Reader thread started by open(); it runs run() until end of stream, an exception or a login
	 * error.
	 */
	Thread thread;
	private int status = STATUS_DISCONNECTED;

	/**
	 * Usernames of 3 to 17 characters. The A-z range also covers the ASCII characters between Z
	 * and a, such as the underscore.
	 */
	static final String REGEX_USERNAME = "[A-z0-9\\-]{3,17}";
	/**
	 * Matches a parenthesised title run such as "(GM)" or "(GM)(TM)"; the inner class allows
	 * parentheses, so several titles match as one group.
	 */
	static final String REGEX_TITLES = "\\([ A-Z\\*\\(\\)]*\\)";
	/**
	 * A rating made of digits, spaces and plus signs; it may be empty.
	 */
	static final String REGEX_ELO = "[ 0-9\\+]*";
	/**
	 * Group 1 is the name the server assigns. run tests this against the partial line on each
	 * character, because the text ends at the colon and not at a newline.
	 */
	private static final Pattern PATTERN_RECEIVE_USERNAME = Pattern
			.compile("Press return to enter the server as \"(" + REGEX_USERNAME
					+ ")\":");
	/**
	 * Used with find(), so "<12> " anywhere in the line marks a board update.
	 */
	private static final Pattern PATTERN_STYLE_12 = Pattern
			.compile("<12> .*");
	/**
	 * Groups: 1 game number, 2 and 3 the players, 4 the text inside the braces, 5 the rest. For
	 * example "{Game 12 (abc vs. def) abc resigns} 0-1" gives reason "abc resigns" and result
	 * "0-1".
	 */
	private static final Pattern PATTERN_GAME_END = Pattern.compile("^\\{Game (\\d+) \\((" + REGEX_USERNAME
			+ ") vs\\. (" + REGEX_USERNAME + ")\\) ([^\\}]+)\\} (.*)");

    /**
     * receivingType codes; 0 means idle, and the other codes are declared near the end of the
     * class.
     */
    public static final int RECEIVING_FINGER = 1;

    /**
	 * Pattern to capture tells from players ***
	 */
	private static final Pattern PATTERN_TELL = Pattern
			.compile("(" + REGEX_USERNAME + ")(" + REGEX_TITLES
					+ ")?"
					+ " tells you: (.*)");

	// Game info, used to capture the players' elos
	private static final Pattern PATTERN_CREATE_GAME = Pattern
			.compile("Creating: (" + REGEX_USERNAME + ") \\((" + REGEX_ELO + ")\\) ("
					+ REGEX_USERNAME + ") \\((" + REGEX_ELO + ")\\) .*");
	/**
	 * Groups 1 to 4 are white name, white rating, black name and black rating, the same layout as
	 * the "Creating:" pattern; run fills gameElos from either.
	 */
	private static final Pattern PATTERN_GAME_INFO = Pattern
			.compile("Game [0-9]+: (" + REGEX_USERNAME + ") \\((" + REGEX_ELO
					+ ")\\) (" + REGEX_USERNAME + ") \\((" + REGEX_ELO + ")\\) .*");

	/**
	 * User to answer to the chat
	 */
	private String lastChatUser;
	/**
	 * Set from the group-1 name of whichever finger header matched last.
	 */
	private String lastFingerUser;
	/**
	 * Text of the finger reply copied from receivingBuffer when the prompt ends it.
	 */
	private String lastFingerMessage;
	/**
	 * User that has sent the last chat
	 */
	private String lastChatReceivedUser;

	/**
	 * The ChessServer listener, where to notice updates
	 */
	ChessServerListener listener;

	/**
	 * Who is myself
	 */
	String userName;

	/**
	 * FEN built by parseStyle12 from the latest board line.
	 */
	private String fen;
	private String whiteName;
	private String blackName;
	/**
	 * Style-12 relation field. Values above 0 count as the user's move (2, examining, included); 0
	 * and -2 count as observing.
	 */
	private int relation;
	private int whiteTime;
	private int blackTime;
	/**
	 * Move encoded through Move.genMove, or 0 when there was no previous move or its text was too
	 * short to parse.
	 */
	private int lastMove;
	private String lastMoveString;
	private boolean clockRunning;
	private int nextMoveNumber;
	private String gameResult;
	private String gameResultReason;
	/**
	 * Wall-clock milliseconds of the last board update, taken after listeners' hooks run.
	 */
	private long lastTime;
	private String login = "guest";
	/**
	 * An empty or null password is replaced by "xxx" when the password prompt arrives.
	 */
	private String password = "";
	/**
	 * Is using timeseal connection mode ?
	 */
	private boolean timeseal = false;
	/**
	 * Passed to getSocket together with timeseal on each open().
	 */
	private boolean useAlternativePort = false;

	/**
	 * The instance shared through getConnection; tell() also sends through it.
	 */
	private static ChessServer chessServer;

	// Current seeks
	HashMap<Integer, SeekInfo> seeks = new HashMap<>();

	// Current offers
	HashMap<Integer, OfferInfo> offers = new HashMap<>();

	// The console
	private StringBuffer console = new StringBuffer();

	// All the users we are chatting with
	private HashMap<String, StringBuffer> chat = new HashMap<>();

	/**
	 * Every chat line from addChatText is appended here too. Unlike the per-user buffers it is not
	 * trimmed; it only empties through clearChatNotifications.
	 */
	private StringBuffer chatNotifications = new StringBuffer();

	// Current game lists
	ArrayList<GameListInfo> gameList = new ArrayList<>();

	/**
	 * The game list type
	 */
	String gameListType;
	/**
	 * Set to "games" when a games reply is parsed.
	 */
	String gameListName; // The game list Name

	/**
	 * Player elos (for these specific games) only valid for currently
	 * playing/examining games
	 */
	private HashMap<String, String> gameElos = new HashMap<>();

	/**
	 * Player titles (for single matches)
	 */
	private HashMap<String, String> gameTitles = new HashMap<>();

	/**
	 * Players in the notify list
	 */
	ArrayList<String> notifyList = new ArrayList<>();

	// Text the server sends when you entered the wrong password
	String INVALID_PASSWORD_TEXT;

	/**
	 * A client only pattern for capturing the kibitzes. This pattern is client
	 * dependant because some clients do not display the username kibitzing so
	 * it can not be captured with a pattern in this ChessServer class ***
	 */
	Pattern PATTERN_KIBITZ;
	/**
	 * Group index in PATTERN_KIBITZ that holds the message text; run always reads the sender from
	 * group 1.
	 */
	int KIBITZ_TEXT_INDEX;
	/**
	 * The server prompt
	 */
	String PROMPT;

	/**
	 * getConnection(Class) creates subclasses reflectively, so each needs a no-argument
	 * constructor.
	 */
	ChessServer() {
	}

	/**
	 * Returns the current ChessServer instance, may be null if none was
	 * created yet
	 */
	public static ChessServer getConnection() {
		// Never creates an instance.
		return chessServer;
	}

	/**
	 * This method will get the ChessServer instance of the class passed as a
	 * parameter, creating it if neccessary. The new created connection is not
	 * open, must call open()
	 */
	public static ChessServer getConnection(
			Class<? extends ChessServer> chessServerClass) {
		// A new instance replaces the shared one whenever the requested class differs; the old
		// instance is dropped here without close().
		if (chessServer == null
				|| chessServer.getClass() != chessServerClass) {
			try {
				// If creation fails, the stack trace is printed and the previous value is
				// returned, which may be null or an instance of another class.
				chessServer = chessServerClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return chessServer;
	}

	/**
	 * Resets the user name and the receive state, then connects. Any failure while getting the
	 * socket or streams sets STATUS_CONNECT_ERROR, and no thread is started.
	 */
	public void open() {
		userName = "";
		setStatus(STATUS_CONNECTING);

		try {
			socket = getSocket(timeseal,useAlternativePort);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			// ISO-8859-1 maps each byte to one char, so the delimiter and prompt comparisons in
			// run line up with the raw bytes.
			reader = new InputStreamReader(inputStream, "iso-8859-1");
			// Set before the thread starts, so replies the reader thread sends at the login and
			// password prompts pass sendCommand's status check.
			setStatus(STATUS_AUTHENTICATING);
			console = new StringBuffer();
			receivingType = 0;
			receivingBuffer = new StringBuffer();
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
			setStatus(STATUS_CONNECT_ERROR);
		}
	}

	/**
	 * Subclasses choose the host and port; the two flags come from setTimeseal and
	 * setUseAlternativePort.
	 */
	public abstract Socket getSocket(boolean timeseal,boolean useAlternativePort) throws IOException;

	public void close() {
		close(STATUS_DISCONNECTED);
	}

	/**
	 * Status is set first so the listener sees it at once. Closing the socket makes a blocked read
	 * in the reader thread fail; its handler keeps a status of 0 or below. Only seeks and the game
	 * list are cleared; offers, chat and console are kept.
	 */
	private void close(int nextStatus) {
		Log.d(TAG, "Closing Connection...");
		setStatus(nextStatus);
		try {
			socket.close();
		} catch (Exception e) {
		}
		socket = null;
		inputStream = null;
		outputStream = null;
		seeks.clear();
		gameList.clear();
	}

	/**
	 * The incremental char receive routine
	 */
	public void run() {
		
		Log.d(TAG, "Starting Connection...");
		// Reads through a local copy, so this thread stays bound to the reader that existed when
		// it started.
		Reader localReader = reader;
        StringBuffer buff = new StringBuffer();
        StringBuffer datagram = new StringBuffer();
        // Datagram nesting depth; text is routed to the datagram buffer while it is above 0.
        int insideDatagram = 0; // 0 is outside of datagram
        char ch;
        int oldInsideDatagram;

        try {
            // The loop ends once close() nulls the socket, but only after the pending read
            // returns.
            while (socket != null) {
                int i =  localReader.read();
                if (i == -1) {
                    close(STATUS_DISCONNECTED);
                    return;
                }
                ch = (char) i;

                // Receiving a datagram
                if (ch == DATAGRAM_DELIMITER) {
                    char ch2 = (char) localReader.read();
                    oldInsideDatagram = insideDatagram;
                    if (ch2 == '(') {
                        insideDatagram++;
                    } else if (ch2 == ')') {
                        insideDatagram--;
                    }
                    // This also fires when a delimiter arrives at depth 0 with a marker other than
                    // a parenthesis, which passes an empty string.
                    if (insideDatagram == 0) {
                        parseDatagram(datagram.toString());
                        datagram.setLength(0);
                    }
                    // Marker pairs are kept only when depth is above 0 both before and after, so
                    // nested openers and closers stay in the text and the outermost pair does not.
                    if (!(oldInsideDatagram == 0 && insideDatagram > 0)) {
                        if (oldInsideDatagram > 0 && insideDatagram > 0) {
                            datagram.append(ch);
                            datagram.append(ch2);
                        }
                    }
                    continue;
                }
                // Datagram characters never reach the line buffer.
                if (insideDatagram > 0) {
                    datagram.append(ch);
                    continue;
                }
                // Either CR or LF ends a line. A CRLF pair yields an empty second line, which the
                // emptiness check skips.
                if (ch == '\n' || ch == '\r') {
                    String line = buff.toString();
                    if (!"".equals(line)) {
                        // Remove the prompts from the begginning of the
                        // line
                        while (line.indexOf(PROMPT) == 0) {
                            line = line.substring(PROMPT.length());
                        }

                        // We analyze the <12> lines
                        boolean processed = true;
                        Matcher m = PATTERN_STYLE_12
                                .matcher(line);
                        if (m.find()) {
                            updateBoard(line);
                            processed = false;
                        }

                        // Specific ICS processing override this method
                        processed = processLine(line, processed);

                        m = PATTERN_GAME_END.matcher(line);
                        // A game end is only taken while playing; status moves to STATUS_ENDGAME,
                        // and the listener then reads the result and reason through the getters.
                        if (status == STATUS_PLAYING && m.find()) {
                            gameResultReason = m.group(4);
                            gameResult = m.group(5);
                            setStatus(STATUS_ENDGAME);
                            processed = false;
                        }

                        /**
                         * Keeps the console updated
                         */
                        if (processed && line.trim().length() > 0) {
                            console.append(line);
                            console.append("\n");
                            checkStringBufferSize(console,
                                    MAX_CONSOLE_SIZE);
                            if (listener != null) {
                                listener.updateConsole();
                            }
                        }

                        /**
                         * Parses something like: someone(TM) tells you: hi
                         */
                        m = PATTERN_TELL
                                .matcher(line);
                        // For "abc(TM) tells you: hi", lastChatUser becomes "abc" and the line
                        // becomes "hi", so only the message text is collected below.
                        if (m.find()) {
                            lastChatUser = m.group(1);
                            line = m.group(3);
                            receivingType = RECEIVING_TELL;
                        }

                        // Tested on the line as already rewritten by the tell match.
                        m = PATTERN_KIBITZ.matcher(line);
                        if (m.find()) {
                            lastChatUser = m.group(1);
                            line = m.group(KIBITZ_TEXT_INDEX);
                            receivingType = RECEIVING_TELL;
                        }

                        m = PATTERN_FINGER.matcher(line);
                        // The header line is blanked so it does not enter receivingBuffer; only
                        // the following lines form the finger text.
                        if (m.find()) {
                            lastFingerUser = m.group(1);
                            line = "";
                            receivingType = RECEIVING_FINGER;
                        }
                        // The second and third finger patterns are optional and skipped when a
                        // subclass leaves them null.
                        if (PATTERN_FINGER2 != null) {
                            m = PATTERN_FINGER2.matcher(line);
                            if (m.find()) {
                                lastFingerUser = m.group(1);
                                line = "";
                                receivingType = RECEIVING_FINGER;
                            }
                        }

                        if (PATTERN_FINGER3 != null) {
                            m = PATTERN_FINGER3.matcher(line);
                            if (m.find()) {
                                Log.d(TAG, "Receiving Finger 3 !!!!");
                                lastFingerUser = m.group(1);
                                line = "";
                                receivingType = RECEIVING_FINGER;
                            }
                        }

                        m = PATTERN_NOTIFY
                                .matcher(line);
                        // The header is blanked; the names on the following lines are collected
                        // until the prompt.
                        if (m.find()) {
                            line = "";
                            receivingType = RECEIVING_NOTIFY;
                        }

                        m = PATTERN_CREATE_GAME.matcher(line);
                        // The "Creating:" and "Game N:" lines each replace gameElos with the two
                        // players' ratings keyed by name, which getWhiteElo and getBlackElo read
                        // back.
                        if (m.find()) {
                            gameElos.clear();
                            gameElos.put(m.group(1), m.group(2));
                            gameElos.put(m.group(3), m.group(4));
                        }

                        m = PATTERN_GAME_INFO.matcher(line);
                        if (m.find()) {
                            gameElos.clear();
                            gameElos.put(m.group(1), m.group(2));
                            gameElos.put(m.group(3), m.group(4));
                        }

                        // Collects the lines of a multi-line message, a
                        // leading backslash continues the previous line
                        if (receivingType != 0) {
                            if (line.length() > 0 && line.charAt(0) == '\\') {
                                line = line.substring(1);
                                receivingBuffer.append(" ");
                                receivingBuffer.append(line.trim());
                            } else {
                                // Once receivingType is set, every later line is collected. Lines
                                // "a", "\ b", "c" give "a b\nc".
                                if (receivingBuffer.length() > 0) {
                                    receivingBuffer.append("\n");
                                }
                                receivingBuffer.append(line);
                            }
                        }

                        // Compared with the line after prompt stripping and any rewrites; a match
                        // ends the reader thread with STATUS_LOGIN_ERROR.
                        if (INVALID_PASSWORD_TEXT.equals(line)) {
                            close(STATUS_LOGIN_ERROR);
                            return;
                        }

                        // Compared with the raw buffer rather than the stripped line.
                        if (LOGIN_INVALID_USERNAME.equals(buff.toString())) {
                            close(STATUS_LOGIN_ERROR);
                            return;
                        }
                    }

                    // Cleared for empty lines too.
                    buff.setLength(0); // clears the buffer

                } else {
                    // Login, password and prompt texts come without a newline, so they are checked
                    // on every character. Each check compares the whole buffer, so a text counts
                    // only at the start of the current line and fires once as the buffer grows
                    // past it.
                    buff.append(ch);
                    if (LOGIN_TEXT.equals(buff.toString())) {
                        // For guests the server's assigned name later overwrites this through
                        // PATTERN_RECEIVE_USERNAME.
                        userName = login;
                        sendCommand(login);
                    }

                    if (PASSWORD_TEXT.equals(buff.toString())) {
                        if ("".equals(password) || password == null) {
                            password = "xxx";
                        }
                        sendCommand(password);
                    }

                    Matcher m;
                    // The prompt ends any pending reply. The first prompt while authenticating
                    // completes login: onLogin runs, then the status becomes STATUS_SEEKING.
                    if (PROMPT.equals(buff.toString())) {
                        if (status == STATUS_AUTHENTICATING) {
                            onLogin();
                            setStatus(STATUS_SEEKING);
                        }

                        if (receivingType != 0) {
                            boolean processed = false;

                            if (receivingType == RECEIVING_FINGER) {
                                lastFingerMessage = receivingBuffer
                                        .toString();
                                if (listener != null) {
                                    listener.updateFinger();
                                }
                                processed = true;
                            }

                            if (receivingType == RECEIVING_TELL) {
                                addChatText(lastChatUser, lastChatUser,
                                        receivingBuffer.toString());
                                if (listener != null) {
                                    listener.updateChat();
                                }
                                processed = true;
                            }

                            // The list is rebuilt from whitespace-separated words; an empty buffer
                            // gives a single empty-string entry.
                            if (receivingType == RECEIVING_NOTIFY) {
                                notifyList.clear();
                                notifyList.addAll(Arrays.asList(receivingBuffer
                                        .toString().trim().split("\\s+")));
                                if (listener != null) {
                                    listener.updateNotify();
                                }
                                processed = true;
                            }

                            // Games list
                            m = PATTERN_GAMES.matcher(receivingBuffer
                                    .toString());
                            // The reply is parsed only if some line matches. Otherwise processed
                            // stays false, and the buffer keeps growing until a later prompt. For
                            // "12 1500 abc 1450 def ...", the index is 12, white is abc rated
                            // 1500, black is def rated 1450, and both titles are null.
                            if (receivingType == RECEIVING_GAMES
                                    && m.find()) {
                                gameList.clear();
                                gameListType = "games";
                                gameListName = "games";
                                boolean go = true;
                                // This local reader shadows the socket reader field.
                                BufferedReader reader = new BufferedReader(
                                        new StringReader(receivingBuffer.toString()));
                                while (go) {
                                    String l = reader.readLine();
                                    if (l == null) {
                                        go = false;
                                    } else {
                                        m = PATTERN_GAMES.matcher(l);
                                        if (m.find()) {
                                            GameListInfo game = new GameListInfo();
                                            game.setIndex(Integer.valueOf(m
                                                    .group(1)));
                                            game.setWhiteRating(m.group(2));
                                            game.setWhiteName(m.group(3));
                                            game.setWhiteTitle(m.group(4));
                                            game.setBlackRating(m.group(5));
                                            game.setBlackName(m.group(6));
                                            game.setBlackTitle(m.group(7));
                                            gameList.add(game);
                                        } else {
                                            Log.d(TAG, "line " + l + " does not match");
                                        }
                                    }
                                }

                                if (listener != null) {
                                    listener.updateGameList();
                                }
                                processed = true;
                            }

                            /**
                             * Boards have no prompt, so they are handled
                             * before in the Style 12 parsing
                             */

                            if (processed) {
                                // Only published replies are reset; an unmatched type keeps
                                // collecting.
                                receivingBuffer
                                        .delete(0, receivingBuffer.length());
                                receivingType = 0;
                            }
                        }
                    }

                    m = PATTERN_RECEIVE_USERNAME.matcher(buff.toString());
                    // An empty command sends a bare newline, which accepts the assigned name.
                    if (m.find()) {
                        userName = m.group(1);
                        sendCommand("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a parse error in updateBoard, ends the thread. Statuses
            // above 0 become disconnected, while a close() status or an error code is kept.
            if (status > 0) {
                setStatus(STATUS_DISCONNECTED);
            }
        }
    }

	/**
	 * Executed by the thread
	 *
	 * @param style12
	 *            The style12 of the board you want to set
	 */
	public void updateBoard(String style12) {
		// Parsing comes first, so the status change, the subclass hook and the listener all see
		// the new board; a malformed line throws before any of them run.
		parseStyle12(style12);
		setStatus(ChessServer.STATUS_PLAYING);
		onBoardUpdated();
		lastTime = System.currentTimeMillis();
		if (listener != null) {
			listener.updateBoard();
		}
	}

	public abstract void onBoardUpdated();

	public abstract void onLogin();

	public abstract void parseDatagram(String datagram);

	/**
	 * Processes a received line
	 *
	 * @return true if the line should go to the console (show it) by default
	 *         will return the console flag
	 */
	public abstract boolean processLine(String line, boolean console);

	/**
	 * Send a command to the ChessServer
	 */
	public synchronized void sendCommand(String command) {
		// Commands are dropped while disconnected, connecting or in an error state. The method is
		// synchronized because both the reader thread (login replies) and callers write.
		if (status > STATUS_CONNECTING) {
			try {
				outputStream.write(command.getBytes("ASCII"));
				outputStream.write(10);
				outputStream.flush();
				// Sending "games /bl" (six or more characters starting with "games ") marks the
				// next prompt's reply as a game list; the bare word "games" does not.
				if (command.length() > 5
						&& "games ".equals(command.substring(0, 6))) {
					receivingType = ChessServer.RECEIVING_GAMES;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param move
	 *            the move to be sent to the ChessServer
	 */
	public abstract void sendMove(int move);

	/**
	 * Translates a style12 board description to a fen string
	 */
	public void parseStyle12(String line) {
		// Tokens are read strictly in style-12 order, so any missing token throws
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(line, " ");
		st.nextToken(); // Knows it is a style12
		StringBuffer fen = new StringBuffer();
		// Ranks run from the 8th down to the 1st, with '-' for an empty square. "r--q-rk-" becomes
		// "r2q1rk1".
		for (int row = 0; row < 8; row++) {
			String s = st.nextToken();
			int emptySquares = 0;
			for (int column = 0; column < 8; column++) {
				char square = s.charAt(column);
				if (square != '-') {
					if (emptySquares > 0) {
						fen.append(emptySquares);
						emptySquares = 0;
					}
					fen.append(square);
				} else {
					emptySquares++;
				}
			}
			if (emptySquares > 0) {
				fen.append(emptySquares);
			}
			if (row != 7) {
				fen.append("/");
			}
		}
		fen.append(" ");
		String turn = st.nextToken().toLowerCase();
		fen.append(turn);
		fen.append(" ");
		// -1 means no en passant square; otherwise it is a file index from 0 to 7. File 4 with
		// white to move gives "e6", with black to move "e3".
		int enPassant = Integer.parseInt(st.nextToken());
		boolean whiteCastleShort = parseBoolean(st.nextToken());
		boolean whiteCastleLong = parseBoolean(st.nextToken());
		boolean blackCastleShort = parseBoolean(st.nextToken());
		boolean blackCastleLong = parseBoolean(st.nextToken());
		// Rights are appended in the order Q, K, q, k, so all four give "QKqk".
		if (whiteCastleLong) {
			fen.append("Q");
		}
		if (whiteCastleShort) {
			fen.append("K");
		}
		if (blackCastleLong) {
			fen.append("q");
		}
		if (blackCastleShort) {
			fen.append("k");
		}
		if (!whiteCastleShort && !whiteCastleLong && !blackCastleShort
				&& !blackCastleLong) {
			fen.append("-");
		}

		fen.append(" ");
		if (enPassant == -1) {
			fen.append("-");
		} else {
			fen.append("abcdefgh".charAt(enPassant));
			if ("w".equals(turn)) {
				fen.append("6");
			} else {
				fen.append("3");
			}
		}
		fen.append(" ");
		// The count of moves since the last irreversible move fills the FEN halfmove-clock field.
		fen.append(Integer.parseInt(st.nextToken()));
		fen.append(" ");
		int gameNumber = Integer.parseInt(st.nextToken());
		whiteName = st.nextToken();
		blackName = st.nextToken();
		relation = Integer.parseInt(st.nextToken());
		int initialTime = Integer.parseInt(st.nextToken());
		int incTime = Integer.parseInt(st.nextToken());
		int material_score_white = Integer.parseInt(st.nextToken());
		int material_score_black = Integer.parseInt(st.nextToken());
		whiteTime = Integer.parseInt(st.nextToken());
		blackTime = Integer.parseInt(st.nextToken());

		nextMoveNumber = Integer.parseInt(st.nextToken());
		// The Style 12 next-move field is the FEN full-move number.
		fen.append(nextMoveNumber);
		this.fen = fen.toString();

		String moveVerbose = st.nextToken();
		String timeTaken = st.nextToken();
		lastMoveString = st.nextToken();

		// Translate last move coordinates to a int move
		if ("none".equals(moveVerbose)) {
			lastMove = 0;
		} else {
			lastMove = lastMoveFromAlgebraic(moveVerbose, lastMoveString, turn);
		}

		String flipped = st.nextToken();
		clockRunning = nextMoveNumber > 2; // default value for some ics

		// If present, the clock running flag (1 or t) overrides the default
		if (st.hasMoreTokens()) {
			clockRunning = parseBoolean(st.nextToken());
			int clockms = Integer.parseInt(st.nextToken());
		}
	}

	/**
	 * Accepts exactly "t", "1" or "true", case-sensitive; anything else, including null, is false.
	 */
	boolean parseBoolean(String bool) {
		return ("t".equals(bool) || "1".equals(bool) || "true".equals(bool));
	}

	/**
	 * Converts the verbose move of a style12 line to an int move
	 */
	private int lastMoveFromAlgebraic(String move, String moveSan,
			String turn) {
		// Capture is read from the short notation, because the verbose form has its separators
		// stripped next.
		boolean capture = moveSan.indexOf("x") >= 0;
		// "P/e2-e4" becomes "pe2e4", so characters 1 to 3 are the origin square and 3 to 5 the
		// target. Castling "o-o-o" becomes "ooo".
		move = move.replace("/", "").replace("x", "").replace("-", "")
				.toLowerCase();
		if ("ooo".equals(move)) {
			// turn is the side to move after the castling, so when it is not "w", white has just
			// castled from e1.
			if (!"w".equals(turn)) {
				move = "ke1c1";
			} else {
				move = "ke8c8";
			}
		} else {
			if ("oo".equals(move)) {
				if (!"w".equals(turn)) {
					move = "ke1g1";
				} else {
					move = "ke8g8";
				}
			}
		}
		// Anything that did not reduce to piece, origin and target gives 0, the same as no move.
		if (move.length() < 5) {
			return 0;
		}
		return Move.genMove(BitboardUtils.algebraic2Index(move.substring(1, 3)),
				BitboardUtils.algebraic2Index(move.substring(3, 5)), 0,
				capture, 0);
	}

	void addSeek(SeekInfo info) {
		String type = info.getType().toLowerCase();
		// Only these four types are kept; a seek with an existing index replaces the earlier one.
		if ("standard".equals(type) || "blitz".equals(type)
				|| "lightning".equals(type) || "bullet".equals(type)) {
			seeks.put(info.getIndex(), info);
		}
	}

	void clearSeeks() {
		seeks.clear();
	}

	void removeSeek(int index) {
		if (seeks.containsKey(index)) {
			seeks.remove(index);
		}
	}

	void addOffer(OfferInfo info) {
		// Adding notifies the listener; removeOffer does not.
		offers.put(info.getIndex(), info);
		if (listener != null) {
			listener.updateOffers();
		}
	}

	void removeOffer(int index) {
		if (offers.keySet().contains(index)) {
			offers.remove(index);
		}
	}

	public String getUserName() {
		return userName;
	}

	public String getFen() {
		return fen;
	}

	public String getWhiteName() {
		return whiteName;
	}

	public String getBlackName() {
		return blackName;
	}

	public int getWhiteTime() {
		return whiteTime;
	}

	public int getBlackTime() {
		return blackTime;
	}

	public int getRelation() {
		return relation;
	}

	/**
	 * Relation 2 (examining) also counts as the user's move.
	 */
	public boolean getUserToMove() {
		return (relation > 0);
	}

	public boolean getObserving() {
		return (relation == 0 || relation == -2);
	}

	public boolean getExaminating() {
		return (relation == 2);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		// The listener runs on the calling thread, which is often the reader thread.
		this.status = status;
		if (listener != null) {
			listener.updateStatus(status);
		}
	}

	public void setListener(ChessServerListener listener) {
		this.listener = listener;
	}

	public int getLastMove() {
		return lastMove;
	}

	public boolean getClockRunning() {
		return clockRunning;
	}

	public int getNextMoveNumber() {
		return nextMoveNumber;
	}

	public String getGameResult() {
		return gameResult;
	}

	public String getGameResultReason() {
		return gameResultReason;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTimeseal(boolean timeseal) {
		this.timeseal = timeseal;
	}

	public void setUseAlternativePort(boolean useAlternativePort) {
		this.useAlternativePort = useAlternativePort;
	}

	// Seeks (including challenges)
	public Collection<SeekInfo> getSeeks() {
		// A live view of the map values, which the reader thread can change.
		return seeks.values();
	}

	public String getConsole() {
		return console.toString();
	}

	/**
	 * Returns null when no conversation exists for that user.
	 */
	public String getChat(String user) {
		if (chat.containsKey(user)) {
			return chat.get(user).toString();
		}
		return null;
	}

	public void clearChat(String user) {
		if (chat.containsKey(user)) {
			chat.remove(user);
		}
	}

	public void createChat(String user) {
		if (!chat.containsKey(user)) {
			chat.put(user, new StringBuffer());
		}
	}

	/**
	 * A live key set of the chat map.
	 */
	public Set<String> getChatUsers() {
		return chat.keySet();
	}

	/**
	 * Returns the last offer, the that with higher index
	 *
	 * @return the last offer
	 */
	public OfferInfo getLastOffer() {
		// Among all offers, the one with the highest index wins; an empty map gives null.
		if (offers.size() == 0) {
			return null;
		}
		OfferInfo selectedOffer = null;
		for (OfferInfo offer : offers.values()) {
			if (selectedOffer == null
					|| offer.getIndex() > selectedOffer.index) {
				selectedOffer = offer;
			}
		}
		return selectedOffer;
	}

	/**
	 * Manages an offer, acepting or declining it Does not removes the offer
	 * from de offers list, must wait for ChessServer to notify the change to
	 * remove it
	 *
	 * @param offer   The offer to be managed
	 * @param aceptar A boolean set to true to accept the offer
	 */
	public abstract void manageOffer(OfferInfo offer,
									 boolean aceptar);

	public OfferInfo[] getOffers() {
		// A snapshot array in the map's iteration order.
		OfferInfo[] ret = new OfferInfo[offers.size()];
		int i = 0;
		for (OfferInfo o : offers.values()) {
			ret[i++] = o;
		}
		return ret;
	}

	/**
	 * Keeps the StringBuffer size
	 */
	private void checkStringBufferSize(StringBuffer buffer, int maxSize) {
		// Whole lines are removed from the front. With a limit of 10, "aaaa\nbbbb\ncc\n" (13
		// characters) loses "aaaa\n" and stops at 8.
		while (buffer.length() > maxSize) {
			buffer.delete(0, buffer.indexOf("\n") + 1);
		}
	}

	/**
	 * Adds text received in a chat
	 */
	private void addChatText(String user, String from, String text) {
		// user selects the conversation and from labels the line. For received tells both are the
		// sender; for tell() user is the recipient and from is the own name.
		lastChatReceivedUser = user;
		// Adds it to the chat buffer
		StringBuffer buff;
		if (chat.containsKey(user)) {
			buff = chat.get(user);
		} else {
			buff = new StringBuffer();
			chat.put(user, buff);
		}
		buff.append(from).append(": ").append(text).append("\n");
		checkStringBufferSize(buff, MAX_CHAT_SIZE);
		// Adds it to the chatNotifications
		chatNotifications.append(from).append(": ").append(text).append("\n");
	}

	public void tell(String to, String text) {
		// Sends through the shared instance and echoes the text into the recipient's conversation
		// at once, without waiting for the server.
		chessServer.sendCommand("tell " + to + " " + text);
		addChatText(to, getUserName(), text);
	}

	public long getLastTime() {
		return lastTime;
	}

	public String getLastFingerUser() {
		return lastFingerUser;
	}

	public String getFinger() {
		return lastFingerMessage;
	}

	public String getLastChatReceivedUser() {
		return lastChatReceivedUser;
	}

	public String getChatNotifications() {
		return chatNotifications.toString();
	}

	public void clearChatNotifications() {
		chatNotifications.delete(0, chatNotifications.length());
	}

	public void exitBoard() {
		// Leaves an observed or examined game and returns the status to seeking. Elos are cleared
		// in all cases; titles are not.
		if (getObserving()) {
			sendCommand("unfollow");
			sendCommand("unobserve");
			setStatus(ChessServer.STATUS_SEEKING);
		}
		if (getExaminating()) {
			sendCommand("unexamine");
			setStatus(ChessServer.STATUS_SEEKING);
		}
		gameElos.clear(); // Clean the elos
	}

	public String getWhiteElo() {
		// Looked up by the player names from the latest board line.
		return whiteName != null ? gameElos.get(whiteName) : null;
	}

	public String getBlackElo() {
		return blackName != null ? gameElos.get(blackName) : null;
	}

	public String getWhiteTitle() {
		return whiteName != null ? gameTitles.get(whiteName) : null;
	}

	public String getBlackTitle() {
		return blackName != null ? gameTitles.get(blackName) : null;
	}

	public void setPlayerElo(String username, String elo) {
		gameElos.put(username, elo);
	}

	public void setPlayerTitle(String username, String title) {
		gameTitles.put(username, title);
	}

	public void queryNotifyList() {
        // Cleared first; the reply is rebuilt at the prompt after the notify header.
        notifyList.clear();
        sendCommand("=notify");
	}

	/**
	 * Return a List with the users in the notify list
	 */
	public List<String> getNotifyList() {
		// The live list that the reader thread clears and refills.
		return notifyList;
	}

	public HashMap<String, Integer> getRatings() {
		// A new empty map on each call.
		return new HashMap<>();
	}

	public Collection<GameListInfo> getGameList() {
		// The live list that the reader thread rebuilds.
		return gameList;
	}

	/**
	 * Gets the name of the current game list
	 */
	public String getGameListName() {
		return gameListName;
	}

	public String getGameListType() {
		return gameListType;
	}

	private static final Pattern PATTERN_NOTIFY = Pattern
			.compile("Your notify list:");
	/**
	 * Groups 1 to 7 are index, white rating, name and title, then black rating, name and title;
	 * group 8 holds the rest of the line.
	 */
	private static final Pattern PATTERN_GAMES = Pattern
			.compile("([0-9]+)[ ]+([0-9\\+]+) (" + REGEX_USERNAME + ")("
					+ REGEX_TITLES + ")? +" + "([0-9\\+]+) (" + REGEX_USERNAME
					+ ")(" + REGEX_TITLES + ")? +" + "(.*)");

	/**
	 * The login and password texts are matched against the partial line, not a full line.
	 */
	private static final String LOGIN_TEXT = "login: ";
	private static final String PASSWORD_TEXT = "password: ";
	/**
	 * Checked against the raw line buffer once the line ends.
	 */
	private static final String LOGIN_INVALID_USERNAME = "login: No such username";
	/**
	 * receivingType codes for tells, the notify list and the game list.
	 */
	public static final int RECEIVING_TELL = 2;
	public static final int RECEIVING_NOTIFY = 3;
	public static final int RECEIVING_GAMES = 4;
	/**
	 * Set by subclasses, each with the username in group 1. The first is required by run; the
	 * other two may stay null.
	 */
	Pattern PATTERN_FINGER;
	Pattern PATTERN_FINGER2;
	Pattern PATTERN_FINGER3;


}
