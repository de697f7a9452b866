/*
 * Keeps one shared connection to a chess server and turns the text it sends into client state.
 * getConnection builds and caches a concrete subclass for a server type string, and open connects
 * and starts run on a new thread. run reads one character at a time: it hands delimited datagrams
 * to parseDatagram and builds lines for board updates, game-end detection, the console and
 * multi-line blocks, which are flushed when the prompt text arrives. Results go into fields that
 * the getters read, and changes are announced through the listener; subclasses supply the socket,
 * prompt, patterns and protocol hooks.
 */
package com.telbeza.chess.server;

import android.content.Context;
import android.util.Log;

import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;
import com.telbeza.chess.R;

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
 * run is the reader loop; open starts it on a new Thread wrapping this instance, so the fields
 * below are written by that thread and read by callers.
 */
public abstract class ChessServer implements Runnable {
	public static final String COMMAND_ABORT = "abort";
	public static final String COMMAND_RESIGN = "resign";
	public static final String COMMAND_REMATCH = "rematch";
	public static String TAG = "ChessServer";
	public static final int MAX_CONSOLE_SIZE = 16384;
	public static final int MAX_CHAT_SIZE = 4096;
	/**
	 * A datagram starts with this character followed by '(' and ends with it followed by ')';
	 * pairs may nest, and run tracks the depth.
	 */
	public static final char DATAGRAM_DELIMITER = (char) 25;
	public static final String CHAT_CHANNEL_GAME = "-1";
	/**
	 * Negative values are errors and positive ones mean a live session. sendCommand writes only
	 * above STATUS_CONNECTING, and run's exception handler resets only positive values, so an
	 * error status set by close survives the socket being shut.
	 */
	public static final int STATUS_DISCONNECTED = 0;
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_AUTHENTICATING = 2;
	public static final int STATUS_CONNECT_ERROR = -1;
	public static final int STATUS_LOGIN_ERROR = -2;
	public static final int STATUS_ACCOUNT_EXPIRED = -3;
	public static final int STATUS_SEEKING = 4;
	public static final int STATUS_PLAYING = 5;
	public static final int STATUS_ENDGAME = 6;
	private static final String TEXT_LOGIN = "login: ";
	private static final String TEXT_PASSWORD = "password: ";
	private static final String TEXT_NO_SUCH_USERNAME = "login: No such username";
	private static final String TEXT_INVALID_USERNAME = "login: Invalid username";
	private static final String TEXT_ACCOUNT_EXPIRED = "Account expired.";
	/**
	 * Group 1 is the name the server offers; run accepts it by sending an empty line.
	 */
	private static final Pattern PATTERN_RECEIVE_USERNAME = Pattern.compile("Press return to enter the server as \"([A-z0-9\\-]{3,17})\":");
	private static final Pattern PATTERN_STYLE_12 = Pattern.compile("^<12> .*");
	/**
	 * Groups: 1 game number, 2 and 3 the players, 4 the text inside the braces, 5 the trailing
	 * result; run stores groups 4 and 5.
	 */
	private static final Pattern PATTERN_GAME_END = Pattern.compile("^\\{Game (\\d+) \\(([A-z0-9\\-]{3,17}) vs\\. ([A-z0-9\\-]{3,17})\\) ([^\\}]+)\\} (.*)");
	private static final Pattern PATTERN_GAME_DRAWN = Pattern.compile("^Game (\\d+): (Game drawn)");
	private static final Pattern PATTERN_WHITE_WINS = Pattern.compile("^Game (\\d+): (White wins)");
	private static final Pattern PATTERN_BLACK_WINS = Pattern.compile("^Game (\\d+): (Black wins)");
	/**
	 * Group 1 is the sender, group 2 the optional bracketed titles, group 3 the message text.
	 */
	private static final Pattern PATTERN_TELL = Pattern.compile("([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))? tells you: (.*)");
	private static final Pattern PATTERN_PERSONAL_INFO = Pattern.compile("Personal information for player ([A-z0-9\\-]{3,17}):");
	/**
	 * Groups map to one row of a games listing: 1 index, 2 and 5 ratings, 3 and 6 names, 4 and 7
	 * titles, 8 a word that is matched but not stored, 9 initial time, 10 increment, 11 the rest.
	 */
	private static final Pattern PATTERN_GAMES = Pattern.compile("([0-9]+)[ ]+([0-9\\+]+) ([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))? +([0-9\\+]+) ([A-z0-9\\-]{3,17})(\\([ A-Z\\*\\(\\)]*\\))? +([A-z]+) +([0-9]+) +([0-9]+) +(.*)");
	/**
	 * Values of receivingType, naming the multi-line block being collected in receivingBuffer; 0
	 * means none.
	 */
	public static final int RECEIVING_FINGER = 1;
	public static final int RECEIVING_TELL = 2;
	public static final int RECEIVING_NOTIFY = 3;
	public static final int RECEIVING_GAMES = 4;
	public static final int RECEIVING_PERSONAL_INFO = 5;
	public static final int SERVER_TYPE_ICC = 2;
	public static final int SERVER_TYPE_FICS = 1;
	public static final int SERVER_TYPE_JAQUEMATE = 3;
	/**
	 * Cached instance and the type string it was built for; getConnection replaces it only when a
	 * different string is asked for.
	 */
	private static String currentServerType;
	private static ChessServer chessServer;
	Thread thread;
	/**
	 * run uses PROMPT on every line and partial line without a null check, so it must be set
	 * before open; the same holds for INVALID_PASSWORD_TEXT, PATTERN_KIBITZ, PATTERN_FINGER and
	 * PATTERN_NOTIFY, while PATTERN_FINGER2 and PATTERN_FINGER3 may stay null.
	 */
	String userName, PROMPT, blackName, whiteName, gameListType, gameListName;
	String INVALID_PASSWORD_TEXT;
	boolean wild = false;
	ArrayList<GameListInfo> gameList;
	ArrayList<String> notifyList, onlineFriends;
	ChessServerListener listener;
	/**
	 * Both maps are keyed by the index the entry carries, so a second entry with the same index
	 * replaces the first.
	 */
	HashMap<Integer, SeekInfo> seeks = new HashMap<Integer, SeekInfo>();
	HashMap<Integer, OfferInfo> offers = new HashMap<Integer, OfferInfo>();
	private String fen, gameResultReason, gameResult, lastChatReceivedUser,
			lastChatUser, lastFingerUser, lastFingerMessage, lastMoveString,
			personalInfo;
	/**
	 * relation comes from the board line: above 0 means the user is to move, 0 or -2 observing, 2
	 * examining, as the getters below read it.
	 */
	private int relation, whiteTime, blackTime, status = STATUS_DISCONNECTED,
			nextMoveNumber, lastMove, receivingType;
	private boolean clockRunning;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Reader reader;
	private long lastTime;
	/**
	 * console is capped at MAX_CONSOLE_SIZE; chatNotifications keeps chat lines for non-channel
	 * buffers until cleared; receivingBuffer holds the block now being collected.
	 */
	private StringBuffer console = new StringBuffer(), chatNotifications,
			receivingBuffer;
	/**
	 * Keyed by chat buffer: a user name, a numeric channel id, or CHAT_CHANNEL_GAME.
	 */
	private HashMap<String, StringBuffer> chat = new HashMap<String, StringBuffer>();
	private HashMap<String, String> chatLastMessage = new HashMap<String, String>();
	private HashMap<String, Long> chatTimestamp = new HashMap<String, Long>();
	private String login = "guest", password = "";
	private String deviceId = null;
	private boolean timeseal = false;
	private boolean useAlternativePort = false;
	int KIBITZ_TEXT_INDEX, serverType;
	Pattern PATTERN_KIBITZ;
	Pattern PATTERN_FINGER, PATTERN_FINGER2, PATTERN_FINGER3,
			PATTERN_NOTIFY;
	/**
	 * Keyed by player name and read with whiteName or blackName for the game on screen.
	 */
	private HashMap<String, String> gameElos = new HashMap<String, String>();
	private HashMap<String, String> gameTitles = new HashMap<String, String>();
	static final String REGEX_USERNAME = "[A-z0-9\\-]{3,17}";
	static final String REGEX_ELO = "[ 0-9\\+\\-]*";
	static final String REGEX_TITLES = "\\([ A-Z\\*\\(\\)]*\\)";

	/**
	 * Creates the collections the reader and getters touch, so they exist before open;
	 * package-private, so only this package can create instances.
	 */
	ChessServer() {
		notifyList = new ArrayList<String>();
		onlineFriends = new ArrayList<String>();
		chatNotifications = new StringBuffer();
		gameList = new ArrayList<GameListInfo>();
	}

	public static ChessServer getConnection() {
		return chessServer;
	}

	/**
	 * Returns the cached instance when the type string matches; otherwise builds one: "icc" and
	 * "jaquemate" both give IccChessServer, and any other string, including an unknown one, gives
	 * FicsChessServer.
	 */
	public static ChessServer getConnection(String serverType) {
		if (chessServer == null || !serverType.equals(currentServerType)) {
			try {
				if ("icc".equals(serverType)) {
					chessServer = new IccChessServer();
					chessServer.setServerType(SERVER_TYPE_ICC);
				} else if ("jaquemate".equals(serverType)) {
					// Uses the same class as the "icc" case, but takes its host name from a system
					// property with a built-in default.
					chessServer = new IccChessServer();
					((IccChessServer)chessServer).setHostName(System.getProperty("chess.server.host", "jaquemate.chessclub.com"));
					chessServer.setServerType(SERVER_TYPE_JAQUEMATE);
				} else {
					chessServer = new FicsChessServer();
					chessServer.setServerType(SERVER_TYPE_FICS);
				}
				currentServerType = serverType;
			} catch (Exception e) {
				// On failure the old instance, possibly null, stays cached and currentServerType
				// is unchanged, so the next call tries again.
				e.printStackTrace();
			}
		}
		return chessServer;
	}

	/**
	 * Moves through CONNECTING to AUTHENTICATING, resets the per-connection buffers and starts the
	 * reader thread; any failure leaves STATUS_CONNECT_ERROR and no thread.
	 */
	public void open() {
		userName = "";
		setStatus(STATUS_CONNECTING);
		try {
			socket = getSocket(timeseal, useAlternativePort);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			// ISO-8859-1 maps each byte to one char, so read() sees every byte, the delimiter 25
			// included, as one character.
			reader = new InputStreamReader(inputStream, "iso-8859-1");
			setStatus(STATUS_AUTHENTICATING);
			console = new StringBuffer();
			receivingType = 0;
			receivingBuffer = new StringBuffer();
			// Started only after the buffers are reset, because run reads them at once.
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
			setStatus(STATUS_CONNECT_ERROR);
		}
	}

	public void close() {
		close(STATUS_DISCONNECTED);
	}

	/**
	 * Sets the status first so the listener sees the final value; closing the socket makes a
	 * blocked read in run throw, and since the status is then 0 or negative, run's handler leaves
	 * it alone. Setting socket to null also ends run's loop.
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

	public void run() {
		String line;
		Log.d(TAG, "Starting Connection...");
		// Held locally so this thread keeps reading the stream it began with even if open later
		// replaces the field.
		Reader localReader = reader;
		try {
			int read;
			StringBuffer sb = new StringBuffer();
			StringBuffer dsb = new StringBuffer();
			char ch, ch2;
			// Nesting depth of datagrams; while above 0, characters go to dsb instead of the line
			// buffer.
			int receivingDatagram = 0;
			while (socket != null) {
				read = localReader.read();
				if (read == -1) {
					close(STATUS_DISCONNECTED);
					return;
				}
				ch = (char) read;
				// Example: delimiter-( A delimiter-( B delimiter-) C delimiter-) raises the depth
				// to 2, lowers it to 0, and parseDatagram gets "A", the inner delimiter pair, "B",
				// the closing pair and "C", because only the outermost pair is dropped.
				if (ch == DATAGRAM_DELIMITER) {
					ch2 = (char) localReader.read();
					int oldReceivingDatagram = receivingDatagram;
					if (ch2 == '(') {
						receivingDatagram++;
					} else if (ch2 == ')') {
						receivingDatagram--;
					}
					// Depth back at 0 means the outermost datagram is complete, so its content is
					// handed over and dsb is emptied for the next one.
					if (receivingDatagram == 0) {
						parseDatagram(dsb.toString());
						dsb.setLength(0);
					}
					// Keep raw received datagram for recursive datagrams
					if (oldReceivingDatagram > 0 && receivingDatagram > 0) {
						dsb.append(ch);
						dsb.append(ch2);
					}
				} else if (receivingDatagram > 0) {
					dsb.append(ch);
				} else if (ch == '\n' || ch == '\r') {
					// A line ends on either '\r' or '\n', so a "\r\n" pair also yields an empty
					// line, which the check below skips.
					line = sb.toString();
					if (!"".equals(line)) {
						// Strip leading prompts
						while (line.indexOf(PROMPT) == 0) {
							// Example: with PROMPT set to "> ", the line "> > hi" becomes "hi".
							line = line.substring(PROMPT.length());
						}
						boolean process = true;
						// A board line is passed to updateBoard and is kept out of the console
						// unless processLine says otherwise.
						Matcher matcher = PATTERN_STYLE_12.matcher(line);
						if (matcher.find()) {
							updateBoard(line);
							process = false;
						}
						// The subclass sees every line and its return value decides whether the
						// line reaches the console.
						process = processLine(line, process);
						// Only the first matching game-end form is used, and only while playing;
						// the status moves to ENDGAME and the line is kept out of the console.
						if ((matcher = PATTERN_GAME_END.matcher(line)).find()
								&& status == STATUS_PLAYING) {
							gameResultReason = matcher.group(4);
							gameResult = matcher.group(5);
							setStatus(STATUS_ENDGAME);
							process = false;
						} else if ((matcher = PATTERN_GAME_DRAWN.matcher(line))
								.find() && status == STATUS_PLAYING) {
							gameResultReason = matcher.group(2);
							gameResult = "";
							setStatus(STATUS_ENDGAME);
							process = false;
						} else if ((matcher = PATTERN_WHITE_WINS.matcher(line))
								.find() && status == STATUS_PLAYING) {
							gameResultReason = matcher.group(2);
							gameResult = "";
							setStatus(STATUS_ENDGAME);
							process = false;
						} else if ((matcher = PATTERN_BLACK_WINS.matcher(line))
								.find() && status == STATUS_PLAYING) {
							gameResultReason = matcher.group(2);
							gameResult = "";
							setStatus(STATUS_ENDGAME);
							process = false;
						}
						// Each stored line ends in "\n", which checkStringBufferSize needs in
						// order to trim whole lines.
						if (process && line.trim().length() > 0) {
							console.append(line);
							console.append("\n");
							checkStringBufferSize(console, MAX_CONSOLE_SIZE);
							if (listener != null) {
								listener.updateConsole();
							}
						}
						// Chat
						if ((matcher = PATTERN_TELL.matcher(line)).find()) {
							lastChatUser = matcher.group(1);
							// line is replaced by the message text, so only the text is buffered;
							// the receivingType stays set until the next prompt flushes the block.
							line = matcher.group(3);
							receivingType = RECEIVING_TELL;
						}
						// Matched against line after any tell replacement above; KIBITZ_TEXT_INDEX
						// picks the group that holds the text.
						if ((matcher = PATTERN_KIBITZ.matcher(line)).find()) {
							lastChatUser = matcher.group(1);
							line = matcher.group(KIBITZ_TEXT_INDEX);
							receivingType = RECEIVING_TELL;
						}
						// Finger
						if ((matcher = PATTERN_FINGER.matcher(line)).find()) {
							lastFingerUser = matcher.group(1);
							// The header line itself is not kept; an empty string is buffered in
							// its place.
							line = "";
							receivingType = RECEIVING_FINGER;
						}
						if (PATTERN_FINGER2 != null) {
							if ((matcher = PATTERN_FINGER2.matcher(line)).find()) {
								lastFingerUser = matcher.group(1);
								line = "";
								receivingType = RECEIVING_FINGER;
							}
						}
						if (PATTERN_FINGER3 != null) {
							if ((matcher = PATTERN_FINGER3.matcher(line)).find()) {
								Log.d(TAG, "Receiving Finger 3 !!!!");
								lastFingerUser = matcher.group(1);
								line = "";
								receivingType = RECEIVING_FINGER;
							}
						}
						// Notify List
						if ((matcher = PATTERN_NOTIFY.matcher(line)).find()) {
							line = "";
							receivingType = RECEIVING_NOTIFY;
						}
						// Personal information
						if ((matcher = PATTERN_PERSONAL_INFO.matcher(line)).find()) {
							line = "";
							receivingType = RECEIVING_PERSONAL_INFO;
						}
						// A line starting with a backslash continues the previous one: "abc"
						// followed by "\   def" gives "abc def"; any other line starts a new line
						// in the buffer.
						if (receivingType != 0) {
							if (line.length() > 0 && line.charAt(0) == '\\') {
								line = line.substring(1);
								receivingBuffer.append(" ");
								receivingBuffer.append(line.trim());
							} else {
								if (receivingBuffer.length() > 0) {
									receivingBuffer.append("\n");
								}
								receivingBuffer.append(line);
							}
						}
						// Three checks compare the raw line in sb, before prompt stripping, and
						// the password check uses the stripped line; each closes with an error
						// status and ends the thread.
						if (status == STATUS_AUTHENTICATING) {
							if (TEXT_NO_SUCH_USERNAME.equals(sb.toString())) {
								close(STATUS_LOGIN_ERROR);
								return;
							}
							if (TEXT_INVALID_USERNAME.equals(sb.toString())) {
								close(STATUS_LOGIN_ERROR);
								return;
							}
							if (INVALID_PASSWORD_TEXT.equals(line)) {
								close(STATUS_LOGIN_ERROR);
								return;
							}
							if (TEXT_ACCOUNT_EXPIRED.equals(sb.toString())) {
								close(STATUS_ACCOUNT_EXPIRED);
								return;
							}
						}
					}
					sb.setLength(0);
				} else {
					Matcher matcher;
					// Prompts arrive without a newline, so the partial line is checked after every
					// character; the exact matches below each fire once per prompt.
					sb.append(ch);
					if (TEXT_LOGIN.equals(sb.toString())) {
						// userName is set to the login before sending; for any instance other than
						// FicsChessServer a device id, when set, is sent as a prefix to the login.
						userName = login;
						if (deviceId != null && !(chessServer instanceof FicsChessServer)) {
							sendCommand("<cid=" + deviceId + ">" + login);
						} else {
							sendCommand(login);
						}
					}
					if ((TEXT_PASSWORD).equals(sb.toString())) {
						if ("".equals(password) || password == null) {
							// Any non-empty password is sent
							password = "xxx";
						}
						sendCommand(password);
					}
					// The first prompt seen while authenticating means login succeeded; every
					// prompt also ends the block collected since the last one.
					if (PROMPT.equals(sb.toString())) {
						if (status == STATUS_AUTHENTICATING) {
							onLogin();
							setStatus(STATUS_SEEKING);
						}
						boolean received = false;
						if (receivingType != 0) {
							// Finger
							if (receivingType == RECEIVING_FINGER) {
								lastFingerMessage = receivingBuffer.toString();
								if (listener != null) {
									listener.updateFinger();
								}
								received = true;
							}
							// Chat
							if (receivingType == RECEIVING_TELL) {
								// Tells are filed in a buffer named after the sender and shown
								// under the sender's name.
								addChatText(lastChatUser, lastChatUser, receivingBuffer.toString());
								if (listener != null) {
									listener.updateChat();
								}
								received = true;
							}
							// Notify List
							if (receivingType == RECEIVING_NOTIFY) {
								// Locked because callers copy this list from other threads through
								// getNotifyList.
								synchronized (notifyList) {
									notifyList.clear();
									if (!"".equals(receivingBuffer.toString().trim())) {
										notifyList.addAll(Arrays.asList(receivingBuffer.toString().trim().split("\\s+")));
									}
								}
								if (listener != null) {
									listener.updateNotify();
								}
								received = true;
							}
							// Personal information
							if (receivingType == RECEIVING_PERSONAL_INFO) {
								personalInfo = receivingBuffer.toString();
								if (listener != null) {
									listener.updatePersonalInfo();
								}
								received = true;
							}

							// Receiving list of games
							matcher = PATTERN_GAMES.matcher(receivingBuffer.toString());
							// RECEIVING_GAMES is set by sendCommand, not by a header; the list is
							// rebuilt only when at least one row in the buffer matches, and lines
							// that do not match are logged and skipped.
							if (receivingType == RECEIVING_GAMES && matcher.find()) {
								gameList.clear();
								gameListType = "games";
								gameListName = "games";
								BufferedReader bufferedReader = new BufferedReader(
										new StringReader(receivingBuffer.toString()));
								GameListInfo gameListInfo;
								while ((line = bufferedReader.readLine()) != null) {
									if ((matcher = PATTERN_GAMES.matcher(line)).find()) {
										gameListInfo = new GameListInfo();
										gameListInfo.setIndex(Integer.valueOf(matcher.group(1)));
										gameListInfo.setWhiteRating(matcher.group(2));
										gameListInfo.setWhiteName(matcher.group(3));
										gameListInfo.setWhiteTitle(matcher.group(4));
										gameListInfo.setBlackRating(matcher.group(5));
										gameListInfo.setBlackName(matcher.group(6));
										gameListInfo.setBlackTitle(matcher.group(7));
										try {
											// A bad number leaves the time fields unset, but the
											// row is still added.
											gameListInfo.setInitTimeW(Integer.valueOf(matcher.group(9)));
											gameListInfo.setIncW(Integer.valueOf(matcher.group(10)));
										} catch (Exception e) {
											e.printStackTrace();
										}
										gameList.add(gameListInfo);
									}
									else{
										Log.d(TAG, "line " + line + " does not match");
									}
								}
								if (listener != null) {
									listener.updateGameList();
								}
								received = true;
							}
							// Only a handled block is cleared; an unmatched games block keeps its
							// type and goes on growing until a later prompt finds a row.
							if (received) {
								receivingBuffer.delete(0, receivingBuffer.length());
								receivingType = 0;
							}
						}
					}
					// Accepts the name the server offers by sending an empty line.
					if ((matcher = PATTERN_RECEIVE_USERNAME.matcher(sb.toString())).find()) {
						userName = matcher.group(1);
						sendCommand("");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any read or parse failure ends the thread; only a live, positive status is reset, so
			// error statuses set earlier remain.
			if (status > STATUS_DISCONNECTED) {
				setStatus(STATUS_DISCONNECTED);
			}
		}
	}

	public abstract int getChannels();

	public abstract boolean processLine(String line, boolean process);

	public abstract void onBoardUpdated();

	public abstract void onLogin();

	public abstract void parseDatagram(String datagram);

	public abstract Socket getSocket(boolean timeseal, boolean useAlternativePort)
			throws IOException;

	public abstract void sendMove(int move);

	public abstract void manageOffer(OfferInfo offer, boolean accept);

	/**
	 * Order matters: fields are parsed before the status changes and the subclass hook runs, so
	 * the listener sees the new board; lastTime records when the board arrived.
	 */
	public void updateBoard(String line) {
		parseStyle12(line);
		setStatus(STATUS_PLAYING);
		onBoardUpdated();
		lastTime = System.currentTimeMillis();
		if (listener != null) {
			listener.updateBoard();
		}
	}

	/**
	 * Synchronized so that commands from the reader thread (login replies) and from callers never
	 * mix their bytes. Each command is sent as ASCII followed by a newline (byte 10).
	 */
	public synchronized void sendCommand(String command) {
		if (status > STATUS_CONNECTING) {
			try {
				outputStream.write(command.getBytes("ASCII"));
				outputStream.write(10);
				outputStream.flush();
				// Example: "games /b" switches to RECEIVING_GAMES, but the bare word "games" (5
				// chars) does not.
				if (command.length() > 5 && "games ".equals(command.substring(0, 6))) {
					receivingType = RECEIVING_GAMES;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a FEN string from a board line and stores names, clocks, relation and the last move.
	 * Tokens are read strictly in order, so a short or malformed line throws, and from run that
	 * ends the reader loop.
	 */
	public void parseStyle12(String line) {
		StringTokenizer tokens = new StringTokenizer(line, " ");
		tokens.nextToken();
		StringBuffer fen = new StringBuffer();
		String token;
		char ch;
		int x;
		// Eight row tokens, with '-' for an empty square; runs of empty squares become digits, so
		// "r--qk--r" becomes "r2qk2r".
		for (int y = 0; y < 8; y++) {
			token = tokens.nextToken();
			x = 0;
			for (int i = 0; i < 8; i++) {
				ch = token.charAt(i);
				if (ch != '-') {
					if (x > 0) {
						fen.append(x);
						x = 0;
					}
					fen.append(ch);
				} else {
					x++;
				}
			}
			if (x > 0) {
				fen.append(x);
			}
			if (y != 7) {
				fen.append("/");
			}
		}
		fen.append(" ");
		String turn;
		fen.append(turn = tokens.nextToken().toLowerCase());
		fen.append(" ");
		// A file index from 0 to 7, or -1 for no double pawn push.
		int lastDoubleAdvancePawn = Integer.parseInt(tokens.nextToken());
		boolean canWhiteCastleShort = parseBoolean(tokens.nextToken());
		boolean canWhiteCastleLong = parseBoolean(tokens.nextToken());
		boolean canBlackCastleShort = parseBoolean(tokens.nextToken());
		boolean canBlackCastleLong = parseBoolean(tokens.nextToken());
		if (canWhiteCastleShort) {
			fen.append("K");
		}
		if (canWhiteCastleLong) {
			fen.append("Q");
		}
		if (canBlackCastleShort) {
			fen.append("k");
		}
		if (canBlackCastleLong) {
			fen.append("q");
		}
		if (!canWhiteCastleShort && !canWhiteCastleLong
				&& !canBlackCastleShort && !canBlackCastleLong) {
			fen.append("-");
		}
		fen.append(" ");
		// The target square is on rank 6 when white is to move and on rank 3 otherwise: file 4
		// with white to move gives "e6".
		if (lastDoubleAdvancePawn == -1) {
			fen.append("-");
		} else {
			fen.append("abcdefgh".charAt(lastDoubleAdvancePawn));
			if ("w".equals(turn)) {
				fen.append("6");
			} else {
				fen.append("3");
			}
		}
		fen.append(" ");
		// Fills the FEN field that follows en passant; the next token is parsed and dropped.
		fen.append(Integer.parseInt(tokens.nextToken()));
		fen.append(" ");
		Integer.parseInt(tokens.nextToken());
		whiteName = tokens.nextToken();
		blackName = tokens.nextToken();
		relation = Integer.parseInt(tokens.nextToken());
		// Four tokens are parsed only to keep the position in the sequence.
		Integer.parseInt(tokens.nextToken());
		Integer.parseInt(tokens.nextToken());
		Integer.parseInt(tokens.nextToken());
		Integer.parseInt(tokens.nextToken());
		whiteTime = Integer.parseInt(tokens.nextToken());
		blackTime = Integer.parseInt(tokens.nextToken());
		nextMoveNumber = Integer.parseInt(tokens.nextToken());
		// Becomes the last FEN field, so the FEN is complete before the move tokens are read.
		fen.append(nextMoveNumber);
		this.fen = fen.toString();
		String moveVerbose = tokens.nextToken();
		tokens.nextToken();
		lastMoveString = tokens.nextToken();
		// "none" means no move yet, and lastMove is then 0.
		if ("none".equals(moveVerbose)) {
			lastMove = 0;
		} else {
			lastMove = lastMoveFromAlgebraic(moveVerbose, lastMoveString, turn);
		}
		tokens.nextToken();
		// Without a clock flag the clock is assumed running after the first moves
		clockRunning = nextMoveNumber > 2;
		// The optional clock-flag token overrides the default above, and the token after it is
		// parsed and dropped.
		if (tokens.hasMoreTokens()) {
			clockRunning = parseBoolean(tokens.nextToken());
			Integer.parseInt(tokens.nextToken());
		}
	}

	/**
	 * Only "t", "1" and "true" count as true; anything else, such as "f" or "0", is false.
	 */
	boolean parseBoolean(String bool) {
		return (("t".equals(bool) ||"1".equals(bool)|| "true".equals(bool)));
	}

	/**
	 * Turns a verbose move into an int through Move.genMove; capture is taken from an 'x' in the
	 * short form, and any text after the destination square, such as a promotion piece, is not
	 * used.
	 */
	private int lastMoveFromAlgebraic(String move, String moveSan,
			String turn) {
		int out = 0;
		boolean capture;
		if (moveSan.indexOf("x") >= 0) {
			capture = true;
		} else {
			capture = false;
		}
		// Example: "P/e2-e4" becomes "pe2e4"; "o-o" becomes "oo".
		move = move.replace("/", "").replace("x", "").replace("-", "")
				.toLowerCase();
		// turn is the side to move after the move, so when it is not "w" white has just castled
		// and the king path on rank 1 is used.
		if ("ooo".equals(move)) {
			if (!"w".equals(turn)) {
				move = "ke1c1";
			} else {
				move = "ke8c8";
			}
		} else if ("oo".equals(move)) {
			if (!"w".equals(turn)) {
				move = "ke1g1";
			} else {
				move = "ke8g8";
			}
		}
		// The letter's index in " pnbrqk" gives the piece number, 1 for a pawn up to 6 for a king.
		int pieceMoved = " pnbrqk".indexOf(move.charAt(0));
		// Fewer than five characters gives no move, and 0 is returned.
		if (move.length() >= 5) {
			out = Move.genMove(
					BitboardUtils.algebraic2Index(move.substring(1, 3)),
					BitboardUtils.algebraic2Index(move.substring(3, 5)),
					pieceMoved, capture, 0);
		}
		return out;
	}

	/**
	 * Only the listed types are kept, compared without regard to case; other seeks are dropped
	 * silently.
	 */
	void addSeek(SeekInfo seek) {
		String type = seek.getType().toLowerCase();
		if ("standard".equals(type) || "blitz".equals(type)
				|| "lightning".equals(type) || "bullet".equals(type)
				|| "suicide".equals(type) || "losers".equals(type)
				|| "atomic".equals(type) || "wild/fr".equals(type)
				|| "wild".equals(type)) {
			seeks.put(seek.getIndex(), seek);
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

	/**
	 * Notifies the listener on every add; removeOffer does not notify.
	 */
	void addOffer(OfferInfo offer) {
		offers.put(offer.getIndex(), offer);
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

	public boolean getUserToMove() {
		return relation > 0;
	}

	public boolean getObserving() {
		return (relation == 0 || relation == -2);
	}

	public boolean getExaminating() {
		return relation == 2;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Notifies on every call, even when the status is unchanged, and runs on whichever thread
	 * calls it, the reader thread included.
	 */
	public void setStatus(int status) {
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

	public String getLastMoveString() {
		return lastMoveString;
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

	/**
	 * Returns a live view of the map, so it changes as the reader thread adds or removes seeks.
	 */
	public Collection<SeekInfo> getSeeks() {
		return seeks.values();
	}

	public String getConsole() {
		return console.toString();
	}

	public String getChat(String userBuffer) {
		if (chat.containsKey(userBuffer)) {
			return chat.get(userBuffer).toString();
		}
		return null;
	}

	public String getChatLastMessage(String userBuffer) {
		if (chatLastMessage.containsKey(userBuffer)) {
			return chatLastMessage.get(userBuffer);
		}
		return null;
	}

	public Long getChatTimestamp(String userBuffer) {
		if (chatTimestamp.containsKey(userBuffer)) {
			return chatTimestamp.get(userBuffer);
		}
		return null;
	}

	public void clearChat(String userBuffer) {
		if (chat.containsKey(userBuffer)) {
			chat.remove(userBuffer);
		}
	}

	public void createChat(String userBuffer) {
		if (!chat.containsKey(userBuffer)) {
			chat.put(userBuffer, new StringBuffer());
		}
	}

	public Set<String> getChatUsers() {
		return chat.keySet();
	}

	/**
	 * Picks the offer with the highest index, or null when there are none.
	 */
	public OfferInfo getLastOffer() {
		OfferInfo lastOffer = null;
		if (offers.size() == 0) {
			return null;
		}
		for (OfferInfo offer : offers.values()) {
			if (lastOffer == null || offer.getIndex() > lastOffer.index) {
				lastOffer = offer;
			}
		}
		return lastOffer;
	}

	public OfferInfo[] getOffers() {
		OfferInfo[] ret = new OfferInfo[offers.size()];
		int i = 0;
		for (OfferInfo o : offers.values()) {
			ret[i++] = o;
		}
		return ret;
	}

	/**
	 * Drops whole lines from the front until the buffer fits; both callers append lines ending in
	 * "\n", so a newline is always there to cut at.
	 */
	private void checkStringBufferSize(StringBuffer buffer,
			int maxSize) {
		while (buffer.length() > maxSize) {
			buffer.delete(0, buffer.indexOf("\n") + 1);
		}
	}

	/**
	 * Appends one HTML line to the buffer, creating the buffer if missing, and records it as the
	 * buffer's last message with the current time.
	 */
	void addChatText(String userBuffer, String userChatter, String text) {
		StringBuffer chatBuffer;
		lastChatReceivedUser = userBuffer;
		if (chat.containsKey(userBuffer)) {
			chatBuffer = chat.get(userBuffer);
		} else {
			chatBuffer = new StringBuffer();
			chat.put(userBuffer, chatBuffer);
		}
		String color = "black";
		// Own lines are blue; other users are red in private buffers and black in numeric channels
		// and the game buffer.
		if (userName.equals(userChatter)) {
			color = "blue";
		} else if (!isChannel(userBuffer) && !CHAT_CHANNEL_GAME.equals(userBuffer)) {
			color = "red";
		}
		// '&' is escaped first so the "&lt;" added next is not escaped again: "a<b & c" becomes
		// "a&lt;b &amp; c".
		String line = ("<font color=\"" + color + "\"><b>" + userChatter
				+ ":</b> " + text.replace("&", "&amp;").replace("<", "&lt;") + "</font><br>\n");
		chatBuffer.append(line);
		checkStringBufferSize(chatBuffer, MAX_CHAT_SIZE);
		chatLastMessage.put(userBuffer, line);
		chatTimestamp.put(userBuffer, System.currentTimeMillis());
		// The game buffer counts here, since isChannel is false for it.
		if (!isChannel(userBuffer)) {
			chatNotifications.append(line);
		}
	}

	/**
	 * Any text that parses as a number counts as a channel, such as "50", except the game buffer
	 * "-1"; names like "guest" do not.
	 */
	public boolean isChannel(String userBuffer) {
		if (!CHAT_CHANNEL_GAME.equals(userBuffer)) {
			try {
				Double.parseDouble(userBuffer);
				return true;
			} catch (NumberFormatException e) {
				// Is not a channel
			}
		}
		return false;
	}

	/**
	 * Sends through the shared instance; the game buffer becomes a kibitz. Channel text is not
	 * echoed locally.
	 */
	public void tell(String userBuffer, String myTellText) {
		if (CHAT_CHANNEL_GAME.equals(userBuffer)) {
			chessServer.sendCommand("kibitz " + myTellText);
		} else {
			chessServer.sendCommand("tell " + userBuffer + " " + myTellText);
		}
		if (!isChannel(userBuffer)) {
			addChatText(userBuffer, getUserName(), myTellText);
		}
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

	/**
	 * Observing sends two commands and examining one, each going back to SEEKING; player ratings
	 * are cleared in every case, titles are not.
	 */
	public void exitBoard() {
		if (getObserving()) {
			sendCommand("unfollow");
			sendCommand("unobserve");
			//resuming the list of seekers
			setStatus(STATUS_SEEKING);
		}
		if (getExaminating()) {
			sendCommand("unexamine");
			setStatus(STATUS_SEEKING);
		}
		gameElos.clear();
	}

	public String getWhiteElo() {
		if (whiteName != null) {
			return gameElos.get(whiteName);
		}
		return null;
	}

	public String getBlackElo() {
		if (blackName != null) {
			return gameElos.get(blackName);
		}
		return null;
	}

	public String getWhiteTitle() {
		if (whiteName != null) {
			return gameTitles.get(whiteName);
		}
		return null;
	}

	public String getBlackTitle() {
		if (blackName != null) {
			return gameTitles.get(blackName);
		}
		return null;
	}

	public void setPlayerElo(String userBuffer, String elo) {
		gameElos.put(userBuffer, elo);
	}

	public void setPlayerTitle(String userBuffer, String title) {
		gameTitles.put(userBuffer, title);
	}

	/**
	 * Clears the list now; the reply header switches the reader to RECEIVING_NOTIFY, and the list
	 * is refilled at the next prompt.
	 */
	public void queryNotifyList() {
		synchronized (notifyList) {
			notifyList.clear();
		}
		sendCommand("=notify");
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while the reader thread rebuilds
	 * the list.
	 */
	public List<String> getNotifyList() {
		List<String> out = new ArrayList<String>();
		synchronized (notifyList) {
			out.addAll(notifyList);
		}
		return out;
	}

	public HashMap<String, Integer> getRatings() {
		return new HashMap<String, Integer>();
	}

	/**
	 * Returns the live list, which the reader thread clears and refills.
	 */
	public Collection<GameListInfo> getGameList() {
		return gameList;
	}

	public String getGameListName() {
		return gameListName;
	}

	public String getGameListType() {
		return gameListType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPassword() {
		return password;
	}

	public String getPersonalInfo() {
		return personalInfo;
	}

	public boolean isWild() {
		return wild;
	}

	public void setWild(boolean wild) {
		this.wild = wild;
	}

	public boolean isFriendOnline(String friendUser) {
		return onlineFriends.contains(friendUser);
	}

	/**
	 * Each resource entry is expected as "<id> - <name>": for "50 - Chat" the text before " -"
	 * gives "50"; a position out of range gives "".
	 */
	public String getChannelId(Context context, int position) {
		String ret = "";
		if (position >= 0
				&& position < context.getResources().getStringArray(
						getChannels()).length) {
			String channel = context.getResources().getStringArray(
					getChannels())[position];
			ret = channel.substring(0, channel.indexOf("-") - 1);
		}
		return ret;
	}

	/**
	 * The game buffer gets its resource string; a channel id is looked up in the same array, and
	 * for "50 - Chat" the text after "- " gives "Chat". Unmatched ids are returned unchanged.
	 */
	public String getChannelName(Context context, String channelId) {
		String ret = channelId;
		if (CHAT_CHANNEL_GAME.equals(channelId)) {
			ret = context.getResources().getString(
					R.string.online_chat_channel_game);
		} else if (isChannel(channelId)) {
			String[] channels = context.getResources().getStringArray(
					getChannels());
			for (int i = 0; i < channels.length; i++) {
				Log.d(TAG, "Channel = " + channels[i]);
				Integer currentChannelId = Integer.valueOf(channels[i].substring(0,
						channels[i].indexOf("-") - 1));
				if (currentChannelId.equals(Integer.valueOf(channelId))) {
					ret = channels[i].substring(channels[i].indexOf("-") + 2);
					break;
				}
			}
		}
		return ret;
	}

	public int getServerType() {
		return serverType;
	}

	/**
	 * Returns null for any value other than the three known types.
	 */
	public String getServerTypeName() {
		String ret = null;
		switch (serverType) {
			case SERVER_TYPE_FICS: {
				ret = "FICS:freechess.org";
				break;
			}
			case SERVER_TYPE_ICC: {
				ret = "ICC: chessclub.com";
				break;
			}
			case SERVER_TYPE_JAQUEMATE: {
				ret = "Jaquemate,org";
				break;
			}
		}
		return ret;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
}
