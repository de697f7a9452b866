/*
 * Defines the integer identifiers of datagram kinds and a delimiter character as public static
 * final constants, with no state or methods. Other code can compare a received numeric id against
 * these names instead of literal numbers. The ids are unique but not contiguous, and MAX_DG_ID
 * records the largest one, so any change to the set has to keep the values unique and keep
 * MAX_DG_ID in step.
 */
package com.prireto.chessdroid.chessserver;

public class IccDatagram {

	/**
	 * Held as a char rather than an int, so it can be compared directly with, or appended to, the
	 * characters of a string; its code 0x19 (25 decimal) is a control character, outside printable
	 * text.
	 */
	public final static char DG_DELIM = (char) 0x19;
	/**
	 * Ids begin at 0 and run without gaps through 53. Every value in this class is distinct, which
	 * lets them all serve together as case labels of one switch.
	 */
	public final static int DG_WHO_AM_I = 0;
	public final static int DG_PLAYER_ARRIVED = 1;
	public final static int DG_PLAYER_LEFT = 2;
	public final static int DG_BULLET = 3;
	public final static int DG_BLITZ = 4;
	public final static int DG_STANDARD = 5;
	public final static int DG_WILD = 6;
	public final static int DG_BUGHOUSE = 7;
	public final static int DG_TIMESTAMP = 8;
	public final static int DG_TITLES = 9;
	public final static int DG_OPEN = 10;
	public final static int DG_STATE = 11;
	public final static int DG_GAME_STARTED = 12;
	public final static int DG_GAME_RESULT = 13;
	public final static int DG_EXAMINED_GAME_IS_GONE = 14;
	public final static int DG_MY_GAME_STARTED = 15;
	public final static int DG_MY_GAME_RESULT = 16;
	public final static int DG_MY_GAME_ENDED = 17;
	public final static int DG_STARTED_OBSERVING = 18;
	public final static int DG_STOP_OBSERVING = 19;
	public final static int DG_PLAYERS_IN_MY_GAME = 20;
	public final static int DG_OFFERS_IN_MY_GAME = 21;
	public final static int DG_TAKEBACK = 22;
	public final static int DG_BACKWARD = 23;
	public final static int DG_SEND_MOVES = 24;
	public final static int DG_MOVE_LIST = 25;
	public final static int DG_KIBITZ = 26;
	public final static int DG_PEOPLE_IN_MY_CHANNEL = 27;
	public final static int DG_CHANNEL_TELL = 28;
	public final static int DG_MATCH = 29;
	public final static int DG_MATCH_REMOVED = 30;
	public final static int DG_PERSONAL_TELL = 31;
	public final static int DG_SHOUT = 32;
	public final static int DG_MOVE_ALGEBRAIC = 33;
	public final static int DG_MOVE_SMITH = 34;
	public final static int DG_MOVE_TIME = 35;
	public final static int DG_MOVE_CLOCK = 36;
	public final static int DG_BUGHOUSE_HOLDINGS = 37;
	public final static int DG_SET_CLOCK = 38;
	public final static int DG_FLIP = 39;
	public final static int DG_ISOLATED_BOARD = 40;
	public final static int DG_REFRESH = 41;
	public final static int DG_ILLEGAL_MOVE = 42;
	public final static int DG_MY_RELATION_TO_GAME = 43;
	public final static int DG_PARTNERSHIP = 44;
	public final static int DG_SEES_SHOUTS = 45;
	public final static int DG_CHANNELS_SHARED = 46;
	public final static int DG_MY_VARIABLE = 47;
	public final static int DG_MY_STRING_VARIABLE = 48;
	public final static int DG_JBOARD = 49;
	public final static int DG_SEEK = 50;
	public final static int DG_SEEK_REMOVED = 51;
	public final static int DG_MY_RATING = 52;
	public final static int DG_SOUND = 53;
	/**
	 * 54 is skipped: no constant here has that value.
	 */
	public final static int DG_PLAYER_ARRIVED_SIMPLE = 55;
	public final static int DG_MSEC = 56;
	public final static int DG_BUGHOUSE_PASS = 57;
	public final static int DG_IP = 58;
	public final static int DG_CIRCLE = 59;
	public final static int DG_ARROW = 60;
	public final static int DG_MORETIME = 61;
	public final static int DG_PERSONAL_TELL_ECHO = 62;
	public final static int DG_SUGGESTION = 63;
	public final static int DG_NOTIFY_ARRIVED = 64;
	public final static int DG_NOTIFY_LEFT = 65;
	public final static int DG_NOTIFY_OPEN = 66;
	public final static int DG_NOTIFY_STATE = 67;
	public final static int DG_MY_NOTIFY_LIST = 68;
	public final static int DG_LOGIN_FAILED = 69;
	public final static int DG_FEN = 70;
	public final static int DG_TOURNEY_MATCH = 71;
	public final static int DG_GAMELIST_BEGIN = 72;
	public final static int DG_GAMELIST_ITEM = 73;
	public final static int DG_IDLE = 74;
	public final static int DG_ACK_PING = 75;
	public final static int DG_RATING_TYPE_KEY = 76;
	public final static int DG_GAME_MESSAGE = 77;
	public final static int DG_UNACCENTED = 78;
	public final static int DG_STRINGLIST_BEGIN = 79;
	public final static int DG_STRINGLIST_ITEM = 80;
	public final static int DG_DUMMY_RESPONSE = 81;
	public final static int DG_CHANNEL_QTELL = 82;
	public final static int DG_PERSONAL_QTELL = 83;
	public final static int DG_SET_BOARD = 84;
	public final static int DG_MATCH_ASSESSMENT = 85;
	public final static int DG_LOG_PGN = 86;
	public final static int DG_NEW_MY_RATING = 87;
	public final static int DG_LOSERS = 88;
	public final static int DG_UNCIRCLE = 89;
	public final static int DG_UNARROW = 90;
	public final static int DG_WSUGGEST = 91;
	/**
	 * 92 is skipped.
	 */
	public final static int DG_TEMPORARY_PASSWORD = 93;
	public final static int DG_MESSAGELIST_BEGIN = 94;
	public final static int DG_MESSAGELIST_ITEM = 95;
	public final static int DG_LIST = 96;
	public final static int DG_SJI_AD = 97;
	/**
	 * 98 is skipped.
	 */
	public final static int DG_RETRACT = 99;
	public final static int DG_MY_GAME_CHANGE = 100;
	public final static int DG_POSITION_BEGIN = 101;
	/**
	 * 102 is skipped.
	 */
	public final static int DG_TOURNEY = 103;
	public final static int DG_REMOVE_TOURNEY = 104;
	public final static int DG_DIALOG_START = 105;
	public final static int DG_DIALOG_DATA = 106;
	public final static int DG_DIALOG_DEFAULT = 107;
	public final static int DG_DIALOG_END = 108;
	public final static int DG_DIALOG_RELEASE = 109;
	public final static int DG_POSITION_BEGIN2 = 110;
	public final static int DG_PAST_MOVE = 111;
	public final static int DG_PGN_TAG = 112;
	public final static int DG_IS_VARIATION = 113;
	public final static int DG_PASSWORD = 114;
	/**
	 * 115 is skipped.
	 */
	public final static int DG_WILD_KEY = 116;
	/**
	 * 117 to 123 have no constant.
	 */
	public final static int DG_SET2 = 124;
	public final static int DG_FIVEMINUTE = 125;
	public final static int DG_ONEMINUTE = 126;
	/**
	 * 127 and 128 have no constant, and neither do 130 or 133 to 135 below.
	 */
	public final static int DG_TRANSLATIONOKAY = 129;
	public final static int DG_UID = 131;
	public final static int DG_KNOWS_FISCHER_RANDOM = 132;
	/**
	 * From here the values are declared mostly in descending order, from 151 down to 136, with
	 * 142/143 and 140/141 swapped. Declaration order has no effect on static final constants, so
	 * only the values matter when adding an id or looking one up.
	 */
	public final static int DG_CHESS960 = 151;
	public final static int DG_FORTYFIVEMINUTE = 150;
	public final static int DG_THREEMINUTE = 149;
	public final static int DG_MENU_SPEAK = 148;
	public final static int DG_PHRASELIST_ITEM = 147;
	public final static int DG_PHRASELIST_UPDATE = 146;
	public final static int DG_FIFTEENMINUTE = 145;
	public final static int DG_MOVE_LAG = 144;
	public final static int DG_PSTAT = 142;
	public final static int DG_BOARDINFO = 143;
	public final static int DG_CORRESPONDENCE_RATING = 140;
	public final static int DG_DISABLE_PREMOVE = 141;
	public final static int DG_MY_TURN = 139;
	public final static int DG_TOURNEY_GAME_ENDED = 138;
	public final static int DG_TOURNEY_GAME_STARTED = 137;
	public final static int DG_COMMAND = 136;
	/**
	 * Equals the largest id above (DG_CHESS960, 151). A table indexed by id needs MAX_DG_ID + 1 =
	 * 152 slots, and adding an id above 151 requires raising this value.
	 */
	public final static int MAX_DG_ID = 151;
	
}
