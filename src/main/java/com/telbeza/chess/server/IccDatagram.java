/*
 * Holds the integer ids of the server's datagram types and the field delimiter character.
 * IccChessServer passes these ids to setDatagram to switch datagrams on, and compares the first
 * field of each parsed datagram with them in parseDatagram. It also uses DG_DELIM to find
 * delimited fields in datagram2StringArray. The numbering skips some values, such as 54, 92 and
 * 98.
 */
package com.telbeza.chess.server;

public class IccDatagram {

	/**
	 * datagram2StringArray treats a field that starts with this character as running to its next
	 * occurrence, skipping one character after each mark.
	 */
	public static final char DG_DELIM=0x19;
	
	/**
	 * parseDatagram stores field 1 of this datagram as the user name.
	 */
	public static final int DG_WHO_AM_I 				=0;
	public static final int DG_PLAYER_ARRIVED 			=1;
	public static final int DG_PLAYER_LEFT 				=2;
	public static final int DG_BULLET 					=3;
	public static final int DG_BLITZ 					=4;
	public static final int DG_STANDARD 				=5;
	public static final int DG_WILD 					=6;
	public static final int DG_BUGHOUSE 				=7;
	public static final int DG_TIMESTAMP 				=8;
	public static final int DG_TITLES 					=9;
	public static final int DG_OPEN 					=10;
	public static final int DG_STATE 					=11;
	public static final int DG_GAME_STARTED 			=12;
	public static final int DG_GAME_RESULT 				=13;
	public static final int DG_EXAMINED_GAME_IS_GONE 	=14;
	/**
	 * DG_MY_GAME_STARTED and DG_STARTED_OBSERVING share one case in parseDatagram and are read at
	 * the same field positions.
	 */
	public static final int DG_MY_GAME_STARTED 			=15;
	public static final int DG_MY_GAME_RESULT 			=16;
	public static final int DG_MY_GAME_ENDED 			=17;
	public static final int DG_STARTED_OBSERVING 		=18;
	public static final int DG_STOP_OBSERVING 			=19;
	public static final int DG_PLAYERS_IN_MY_GAME 		=20;
	/**
	 * Read in parseDatagram as pairs of flag fields for draw, adjourn and abort, then a pair of
	 * takeback counts.
	 */
	public static final int DG_OFFERS_IN_MY_GAME 		=21;
	public static final int DG_TAKEBACK 				=22;
	public static final int DG_BACKWARD 				=23;
	public static final int DG_SEND_MOVES 				=24;
	public static final int DG_MOVE_LIST 				=25;
	/**
	 * DG_KIBITZ, DG_CHANNEL_TELL and DG_PERSONAL_TELL feed chat text; DG_MATCH and
	 * DG_MATCH_REMOVED add and remove match offers.
	 */
	public static final int DG_KIBITZ 					=26;
	public static final int DG_PEOPLE_IN_MY_CHANNEL 	=27;
	public static final int DG_CHANNEL_TELL 			=28;
	public static final int DG_MATCH 					=29;
	public static final int DG_MATCH_REMOVED 			=30;
	public static final int DG_PERSONAL_TELL 			=31;
	public static final int DG_SHOUT 					=32;
	public static final int DG_MOVE_ALGEBRAIC 			=33;
	public static final int DG_MOVE_SMITH 				=34;
	public static final int DG_MOVE_TIME 				=35;
	public static final int DG_MOVE_CLOCK 				=36;
	public static final int DG_BUGHOUSE_HOLDINGS 		=37;
	public static final int DG_SET_CLOCK 				=38;
	public static final int DG_FLIP 					=39;
	public static final int DG_ISOLATED_BOARD 			=40;
	public static final int DG_REFRESH 					=41;
	public static final int DG_ILLEGAL_MOVE 			=42;
	public static final int DG_MY_RELATION_TO_GAME 		=43;
	public static final int DG_PARTNERSHIP 				=44;
	public static final int DG_SEES_SHOUTS 				=45;
	public static final int DG_CHANNELS_SHARED 			=46;
	public static final int DG_MY_VARIABLE 				=47;
	public static final int DG_MY_STRING_VARIABLE 		=48;
	public static final int DG_JBOARD 					=49;
	/**
	 * Seeks are stored under field 1, which DG_SEEK_REMOVED names to remove them.
	 */
	public static final int DG_SEEK 					=50;
	public static final int DG_SEEK_REMOVED 			=51;
	public static final int DG_MY_RATING 				=52;
	public static final int DG_SOUND 					=53;
	public static final int DG_PLAYER_ARRIVED_SIMPLE 	=55;
	public static final int DG_MSEC 					=56;
	public static final int DG_BUGHOUSE_PASS 			=57;
	public static final int DG_IP 						=58;
	public static final int DG_CIRCLE 					=59;
	public static final int DG_ARROW 					=60;
	public static final int DG_MORETIME 				=61;
	public static final int DG_PERSONAL_TELL_ECHO 		=62;
	public static final int DG_SUGGESTION 				=63;
	/**
	 * These two are enabled by queryNotifyList rather than at login; they keep onlineFriends in
	 * step.
	 */
	public static final int DG_NOTIFY_ARRIVED 			=64;
	public static final int DG_NOTIFY_LEFT 				=65;
	public static final int DG_NOTIFY_OPEN 				=66;
	public static final int DG_NOTIFY_STATE 			=67;
	public static final int DG_MY_NOTIFY_LIST 			=68;
	public static final int DG_LOGIN_FAILED 			=69;
	public static final int DG_FEN 						=70;
	public static final int DG_TOURNEY_MATCH 			=71;
	/**
	 * A DG_GAMELIST_BEGIN resets the game list that the following DG_GAMELIST_ITEM datagrams fill.
	 */
	public static final int DG_GAMELIST_BEGIN 			=72;
	public static final int DG_GAMELIST_ITEM 			=73;
	public static final int DG_IDLE 					=74;
	public static final int DG_ACK_PING 				=75;
	/**
	 * DG_RATING_TYPE_KEY names the rating positions that DG_NEW_MY_RATING fills with values.
	 */
	public static final int DG_RATING_TYPE_KEY 			=76;
	public static final int DG_GAME_MESSAGE 			=77;
	public static final int DG_UNACCENTED 				=78;
	public static final int DG_STRINGLIST_BEGIN 		=79;
	public static final int DG_STRINGLIST_ITEM 			=80;
	public static final int DG_DUMMY_RESPONSE 			=81;
	public static final int DG_CHANNEL_QTELL 			=82;
	public static final int DG_PERSONAL_QTELL 			=83;
	public static final int DG_SET_BOARD 				=84;
	public static final int DG_MATCH_ASSESSMENT 		=85;
	public static final int DG_LOG_PGN 					=86;
	public static final int DG_NEW_MY_RATING 			=87;
	public static final int DG_LOSERS 					=88;
	public static final int DG_UNCIRCLE 				=89;
	public static final int DG_UNARROW 					=90;
	public static final int DG_WSUGGEST 				=91;
	public static final int DG_TEMPORARY_PASSWORD 		=93;
	public static final int DG_MESSAGELIST_BEGIN 		=94;
	public static final int DG_MESSAGELIST_ITEM 		=95;
	public static final int DG_LIST 					=96;
	public static final int DG_SJI_AD 					=97;
	public static final int DG_RETRACT 					=99;
	public static final int DG_MY_GAME_CHANGE 			=100;
	public static final int DG_POSITION_BEGIN 			=101;
	/**
	 * DG_TOURNEY adds or replaces a tourney by index, and DG_REMOVE_TOURNEY deletes it.
	 */
	public static final int DG_TOURNEY 					=103;
	public static final int DG_REMOVE_TOURNEY 			=104;
	public static final int DG_DIALOG_START 			=105;
	public static final int DG_DIALOG_DATA 				=106;
	public static final int DG_DIALOG_DEFAULT 			=107;
	public static final int DG_DIALOG_END 				=108;
	public static final int DG_DIALOG_RELEASE 			=109;
	public static final int DG_POSITION_BEGIN2 			=110;
	public static final int DG_PAST_MOVE 				=111;
	public static final int DG_PGN_TAG 					=112;
	public static final int DG_IS_VARIATION 			=113;
	public static final int DG_PASSWORD 				=114;
	public static final int DG_WILD_KEY 				=116;
	public static final int DG_SET2 					=124;
	public static final int DG_FIVEMINUTE				=125;
	public static final int DG_ONEMINUTE				=126;
	public static final int DG_TRANSLATIONOKAY			=129;
	public static final int DG_UID						=131;
	public static final int DG_KNOWS_FISCHER_RANDOM		=132;
	public static final int DG_COMMAND					=136;
	public static final int DG_TOURNEY_GAME_STARTED		=137;
	public static final int DG_TOURNEY_GAME_ENDED		=138;
	public static final int DG_MY_TURN					=139;
	public static final int DG_CORRESPONDENCE_RATING	=140;
	public static final int DG_DISABLE_PREMOVE			=141;
	public static final int DG_PSTAT					=142;
	public static final int DG_BOARDINFO				=143;
	public static final int DG_MOVE_LAG				 	=144;
	public static final int DG_FIFTEENMINUTE			=145;
	public static final int DG_PHRASELIST_UPDATE 		=146;
	public static final int DG_PHRASELIST_ITEM 			=147;
	public static final int DG_MENU_SPEAK 				=148;
	public static final int DG_THREEMINUTE 				=149;
	public static final int DG_FORTYFIVEMINUTE 			=150;
	public static final int DG_CHESS960 				=151;
	/**
	 * Countries reported as "?" are not stored.
	 */
	public static final int DG_COUNTRY 					=152;
	
	/**
	 * Holds the same value as DG_CHESS960.
	 */
	public static final int MAX_DG_ID 					=151;
	
}
