/*
 * Shows one online chess game on a chess server connection and relays the user's moves, offers and
 * menu commands to that server. onResume picks the server class from preferences, sets it up with
 * this activity as listener, and starts a worker thread that either opens the connection or asks
 * for a board refresh. Server callbacks and board moves only post Handler messages. update() then
 * handles them, copying server state into the local Board and the board view, sending user moves,
 * and showing the end-game choices. onPause clears the listener and interrupts the worker, so
 * callbacks stop until the next resume.
 */
package com.prireto.chessdroid.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.prireto.chess.Board;
import com.prireto.chessdroid.chessserver.ChessServer;
import com.prireto.chessdroid.chessserver.ChessServerListener;
import com.prireto.chessdroid.chessserver.FicsChessServer;
import com.prireto.chessdroid.chessserver.IccChessServer;
import com.google.ads.AdView;

/**
 * One object handles moves from the board view, events from the server and clicks from every
 * dialog built here, so onClick has to tell dialogs apart by identity.
 */
public class OnlinePlayActivity extends ChessActivity
        implements MoveListener, Runnable,
        ChessServerListener, DialogInterface.OnClickListener {

    static final String TAG = "OnlinePlayActivity";

    // Menu ids
    static final int MENU_RESIGN = Menu.FIRST;

    static final int MENU_OFFER_DRAW = Menu.FIRST + 1;
    static final int MENU_OFFER_ABORT = Menu.FIRST + 2;
    static final int MENU_OFFERS = Menu.FIRST + 3;
    static final int MENU_CONSOLE = Menu.FIRST + 4;
    static final int MENU_PREFERENCES = Menu.FIRST + 5;
    static final int MENU_RECONNECT = Menu.FIRST + 6;
    
    // Message ids
    static final int MESSAGE_USER_MOVE = 1;
    static final int MESSAGE_UPDATED_BOARD = 2;
    static final int MESSAGE_NEW_OFFER = 3;
    static final int MESSAGE_UPDATED_STATUS = 4;
    static final int MESSAGE_RECONNECT = 5;
    static final int MESSAGE_FINGER = 6;
    static final int MESSAGE_CHAT = 7;
    
    /**
     * Static, and replaced on every onResume; update() and the menu code read it, and update()
     * checks it for null first.
     */
    static ChessServer chessServer;
    Board board;
    ChessBoardView chessBoardView;

    Thread thread;
    boolean userToMove = false;
    /**
     * Set in update(); in the fallback that compares names, it is true unless the user's name
     * matches the black player.
     */
    boolean userColor = true;
    OnlineGuiCommon onlineGuiCommon;

    AlertDialog resignDialog;
    AlertDialog abortDialog;
    AlertDialog takebackDialog;
    AlertDialog alertDialog;
    AlertDialog endGameDialog;

    ListView seeksListView;

    /**
     * Built in a field initializer, so it is tied to the thread that constructs the activity,
     * which is the main thread. Messages posted from server callbacks or the worker thread are
     * therefore handled there, one at a time.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            update(msg);
        }
    };

    /**
     * Called when the activity is first created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The board shows the standard start position until the first server update replaces it;
        // clocks count down.
        setContentView(LITE?R.layout.main_lite:R.layout.main);
        chessBoardView = ChessBoardViewFactory.create(this, this, LITE, false);
        chessBoardView.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 0", 0, 0, false, false);
        chessBoardView.setClockUpwards(false);

        onlineGuiCommon = new OnlineGuiCommon();
        onlineGuiCommon.onCreate(this);

        // One builder is reused for the dialogs, and each create() keeps the settings made so far,
        // so the order of these calls matters. The alert dialog has only a Yes button and no
        // message, resign and abort get Yes and No, and takeback changes the Yes label and adds a
        // neutral button. All buttons report to onClick.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_yes, this);

        // Alert dialog
        builder.setTitle(getResources().getString(R.string.app_name));
        alertDialog = builder.create();

        // Resign dialog
        builder.setNegativeButton(R.string.dialog_no, this);
        builder.setTitle(getResources().getString(R.string.online_resign_title));
        builder.setMessage(R.string.online_resign_message);
        resignDialog = builder.create();

        // Abort dialog
        builder.setTitle(getResources().getString(R.string.online_abort_title));
        builder.setMessage(R.string.online_abort_message);
        abortDialog = builder.create();

        // Takeback dialog
        builder.setTitle(getResources().getString(R.string.online_takeback_title));
        builder.setMessage(R.string.online_takeback_message);
        // The positive button sends "takeback" and the neutral button sends "takeback 2" in
        // onClick.
        builder.setPositiveButton(R.string.online_takeback_halfmove_button, this);
        builder.setNeutralButton(R.string.online_takeback_move_button, this);
        takebackDialog = builder.create();

        // Local copy of the position; each board update overwrites it from the server's FEN when
        // the server has one.
        board = new Board();
        board.startPosition();
        
        if (LITE) {
    		MyAdManager.initialize(this);
    		AdView adView = (AdView) findViewById(R.id.Ad);
    		MyAdManager.loadAd(adView);
    	}
    }

    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Preferences are read again on every resume, so changes made in PreferencesActivity take
        // effect when the user returns.
        chessBoardView.loadPreferences();
        chessBoardView.setConfirmMoves(sharedPrefs.getBoolean("online_confirm_moves", false));

        // Set the chess server
        chessServer = ChessServer.getConnection("fics".equals(sharedPrefs.getString("online_server", "fics")) ?
                FicsChessServer.class : IccChessServer.class);
        onlineGuiCommon.setChessServer(chessServer);

        // The listener is set before the worker thread starts, so events raised while opening
        // reach this activity.
        chessServer.setListener(this);
        chessServer.setLogin(sharedPrefs.getString("online_login", "guest"));
        chessServer.setPassword(sharedPrefs.getString("online_password", ""));
        chessServer.setTimeseal(sharedPrefs.getBoolean("online_timeseal", true));
        chessServer.setUseAlternativePort(sharedPrefs.getBoolean("online_use_alternative_port", false));
        onlineGuiCommon.setPopups(sharedPrefs.getBoolean("online_popups", true));

        onlineGuiCommon.manageChat();

        // A new worker is started on each resume; run() decides whether to connect or just
        // refresh.
        thread = new Thread(this);
        thread.start();
    }

    protected void onPause() {
        // With no listener, server events no longer post messages here while the activity is
        // paused.
        if (chessServer != null) {
            chessServer.setListener(null);
        }

        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        super.onPause();
    }

    protected void onDestroy() {
        onlineGuiCommon.onDestroy();
        super.onDestroy();
    }

    /**
     * Runs on the handler's thread for each posted message. If the server reports it is
     * disconnected, the activity closes whatever the message was.
     */
    void update(Message msg) {
        if (chessServer != null) {
            if (chessServer.getStatus() == ChessServer.STATUS_DISCONNECTED) {
                finish();
            } else {
                switch (msg.what) {

                    // The move goes to the server first, is then applied to the local board and
                    // announced, and finally the user is marked as not to move.
                    case MESSAGE_USER_MOVE:
                        chessServer.sendMove(msg.arg1);
                        board.doMove(msg.arg1);
                        notifyMove(board, msg.arg1);
                        userToMove = false;
                        break;

                    case MESSAGE_UPDATED_BOARD:
                        // Board update
                        if (chessServer != null) {
                            // The last move and the occupied squares (both sides' bitboards ORed)
                            // are read before setFen, so the position can be compared afterwards.
                            // For example, after e2-e4 bit e2 clears and bit e4 sets, so the masks
                            // differ and the move is announced. A repeated update with the same
                            // FEN leaves them equal and is skipped.
                            int lastMove = chessServer.getLastMove();
                            long oldOccupied = board.getMines() | board.getOthers();
                            if (chessServer.getFen() != null) {
                                board.setFen(chessServer.getFen());
                            }
                            chessBoardView.setWhiteName(chessServer.getWhiteName());
                            chessBoardView.setBlackName(chessServer.getBlackName());
                            chessBoardView.setWhiteElo(chessServer.getWhiteElo());
                            chessBoardView.setBlackElo(chessServer.getBlackElo());
                            chessBoardView.setWhiteTitle(chessServer.getWhiteTitle());
                            chessBoardView.setBlackTitle(chessServer.getBlackTitle());
                            // Relation 1 makes the side to move the user's color and -1 the other
                            // side. For any other relation the user's name is compared with the
                            // black player's name. If the user name is null, the previous color is
                            // kept.
                            if (chessServer.getRelation() == 1) {
                                userColor = board.getTurn();
                            } else if (chessServer.getRelation() == -1) {
                                userColor = !board.getTurn();
                            } else {
                                if (chessServer.getUserName() != null) {
                                    userColor = !chessServer.getUserName().equals(chessServer.getBlackName());
                                }
                            }
                            chessBoardView.setUserColor(userColor);
                            chessBoardView.stopClock();
                            // Server times are in seconds and the view uses milliseconds; for
                            // example 180 becomes 180000.
                            chessBoardView.setWhiteTime(chessServer.getWhiteTime() * 1000);
                            chessBoardView.setBlackTime(chessServer.getBlackTime() * 1000);
                            if (chessServer.getStatus() == ChessServer.STATUS_PLAYING
                                    && chessServer.getClockRunning()) {
                                chessBoardView.setLastTime(chessServer.getLastTime());
                            }

                            // The final argument is true only when the user is neither observing
                            // nor examining the game.
                            chessBoardView.update(board.getFen(), lastMove, 0, chessServer.getUserToMove(),
                                    !chessServer.getObserving() && !chessServer.getExaminating());

                            // Notify the move only if the position has changed
                            if (lastMove != 0 && oldOccupied != (board.getMines() | board.getOthers())) {
                                notifyMove(board, lastMove);
                            }
                        }
                        break;

                    case MESSAGE_NEW_OFFER:
                        onlineGuiCommon.newOffer();
                        break;

                    case MESSAGE_UPDATED_STATUS:
                        Log.d(TAG, "Updated Status!!!!");

                        int status = chessServer.getStatus();

                        switch (status) {
                            // A seeking status means the game is over here, so the board screen
                            // closes.
                            case ChessServer.STATUS_SEEKING:
                                finish();
                                break;
                            case ChessServer.STATUS_ENDGAME:
                                // The check stops repeated status messages from stacking several
                                // end-game dialogs.
                                if (endGameDialog == null || !endGameDialog.isShowing()) {

                                    String result = chessServer.getGameResult();
                                    String reason = chessServer.getGameResultReason();

                                    int gameResultStr;
                                    // Any result other than these three strings gets the generic
                                    // game info title.
                                    if ("1-0".equals(result)) {
                                        gameResultStr = R.string.endgame_whites_won;
                                    } else if ("0-1".equals(result)) {
                                        gameResultStr = R.string.endgame_blacks_won;
                                    } else if ("1/2-1/2".equals(result)) {
                                        gameResultStr = R.string.endgame_draw;
                                    } else {
                                        gameResultStr = R.string.game_info;
                                    }


                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setTitle(getString(gameResultStr) + " (" + reason + ")");
                                    // onClick acts on the item's position: 0 exits, 1 keeps the
                                    // board, and 2 and 3 mean follow white or black when
                                    // observing, or rematch and examine when playing. Examining
                                    // offers only the first two.
                                    if (chessServer.getObserving()) {
                                        CharSequence[] items = new CharSequence[4];
                                        items[0] = getString(R.string.online_endgame_exit_board);
                                        items[1] = getString(R.string.online_endgame_show_board);
                                        items[2] = getString(R.string.online_follow_player).replace("{}", chessServer.getWhiteName());
                                        items[3] = getString(R.string.online_follow_player).replace("{}", chessServer.getBlackName());
                                        builder.setItems(items, this);
                                    } else if (chessServer.getExaminating()) {
                                        CharSequence[] items = new CharSequence[2];
                                        items[0] = getString(R.string.online_endgame_exit_board);
                                        items[1] = getString(R.string.online_endgame_show_board);
                                        builder.setItems(items, this);
                                    } else {
                                        CharSequence[] items = new CharSequence[4];
                                        items[0] = getString(R.string.online_endgame_exit_board);
                                        items[1] = getString(R.string.online_endgame_show_board);
                                        items[2] = getString(R.string.online_endgame_rematch);
                                        items[3] = getString(R.string.online_endgame_examine);
                                        builder.setItems(items, this);
                                    }
                                    endGameDialog = builder.create();
                                    endGameDialog.show();
                                }
                                break;
                            default:
                                break;
                        }

                        break;
                    case MESSAGE_RECONNECT:
                        // Command to reconnect
                        chessServer.close();
                        finish();
                        break;

                    case MESSAGE_FINGER:
                        onlineGuiCommon.manageFinger();
                        break;

                    case MESSAGE_CHAT:
                        onlineGuiCommon.manageChat();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Resign, abort and draw are added only while the user is playing rather than observing or
        // examining, judged when the menu is created.
        if (chessServer != null && !chessServer.getObserving() && !chessServer.getExaminating()) {
            menu.add(0, MENU_RESIGN, 0, R.string.menu_online_resign).setIcon(android.R.drawable.ic_menu_revert);
            menu.add(0, MENU_OFFER_ABORT, 0, R.string.menu_online_offer_abort).setIcon(android.R.drawable.ic_menu_delete);
            menu.add(0, MENU_OFFER_DRAW, 0, R.string.menu_online_offer_draw).setIcon(android.R.drawable.ic_menu_help);
        }
        menu.add(0, MENU_OFFERS, 0, R.string.menu_online_offers).setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(0, MENU_CONSOLE, 0, R.string.menu_online_console).setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_RECONNECT, 0, R.string.menu_online_reconnect).setIcon(android.R.drawable.ic_menu_rotate);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean r = true;
        switch (item.getItemId()) {
            case MENU_RESIGN:
                resignDialog.show();
                break;
            case MENU_OFFER_DRAW:
                chessServer.sendCommand("draw");
                break;
            case MENU_OFFER_ABORT:
                abortDialog.show();
                break;
            case MENU_OFFERS:
                onlineGuiCommon.showOffers();
                break;
            case MENU_CONSOLE:
                // The console opens on the opponent's tab: black if the user's name is white's,
                // otherwise white.
                if (chessServer.getWhiteName().equals(chessServer.getUserName())) {
                    OnlineConsoleActivity.selectedTab = chessServer.getBlackName();
                } else {
                    OnlineConsoleActivity.selectedTab = chessServer.getWhiteName();
                }
                Intent consoleIntent = new Intent(getApplicationContext(), OnlineConsoleActivity.class);
                startActivity(consoleIntent);
                break;
            case MENU_RECONNECT:
                // Reconnect goes through the handler so it runs in update() like the other server
                // actions.
                handler.sendMessage(Message.obtain(handler, MESSAGE_RECONNECT));
                break;

            case MENU_PREFERENCES:
                // Show preferences
                Intent preferencesIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
                startActivity(preferencesIntent);
                break;

            default:
                r = false;
        }
        return r;
    }

    // Moves the chessBoard
    public void backMove() {
        // When examining this steps back one move, when playing it asks about a takeback, and when
        // observing it does nothing.
        if (chessServer.getExaminating()) {
            chessServer.sendCommand("backward");
        } else if (!chessServer.getObserving()) {
            takebackDialog.show();
        }
    }

    public void forwardMove() {
        if (chessServer.getExaminating()) {
            chessServer.sendCommand("forward");
        }
    }

    public void rewindMoves() {
        if (chessServer.getExaminating()) {
            // A count of 999 steps back to the start in one command; fastForwardMoves uses the
            // same count forward.
            chessServer.sendCommand("backward 999");
        }
    }

    public void fastForwardMoves() {
        if (chessServer.getExaminating()) {
            chessServer.sendCommand("forward 999");
        }
    }

    public void doMove(int move) {
        // The move travels in arg1 and is sent and applied later, when update() handles
        // MESSAGE_USER_MOVE.
        handler.sendMessage(Message.obtain(handler, MESSAGE_USER_MOVE, move, 0));
    }

    public void updateBoard() {
        handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATED_BOARD));
    }

    /**
     * The status argument is ignored; update() reads the current status from the server itself.
     */
    public void updateStatus(int status) {
        handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATED_STATUS));
    }

    public void updateOffers() {
        handler.sendMessage(Message.obtain(handler, MESSAGE_NEW_OFFER));
    }

    public void updateConsole() {
    }

    public void updateFinger() {
        handler.sendMessage(Message.obtain(handler, MESSAGE_FINGER));
    }

    public void updateChat() {
        handler.sendMessage(Message.obtain(handler, MESSAGE_CHAT));
    }

    public void updateNotify() {
    }

    public void updateGameList() {
    }

    public void run() {
        // A status of zero or below means no connection yet, so the worker opens it off the main
        // thread. Otherwise the connection is reused and only a board refresh is posted.
        if (chessServer.getStatus() <= 0) {
            chessServer.open();
        } else {
            updateBoard();
        }

    }

    /**
     * For the end-game list, which is the item's position. For the other dialogs it is a button
     * constant.
     */
    public void onClick(DialogInterface dialog, int which) {

        if (dialog.equals(endGameDialog)) {
            // The clock stops for every end-game choice, including keeping the board on screen.
            chessBoardView.stopClock();
            switch (which) {
                case 0:
                    backButton();
                    break;
                default:
                    break;
            }

            if (chessServer.getObserving()) {
                switch (which) {
                    case 2:
                        // Unfollowing first leaves at most one player followed.
                        chessServer.sendCommand("unfollow");
                        chessServer.sendCommand("follow " + chessServer.getWhiteName());
                        break;
                    case 3:
                        chessServer.sendCommand("unfollow");
                        chessServer.sendCommand("follow " + chessServer.getBlackName());
                        break;
                    default:
                        break;
                }
            } else if (!chessServer.getExaminating()) {
                switch (which) {
                    case 2:
                        chessServer.sendCommand("rematch");
                        break;
                    case 3:
                        chessServer.sendCommand("examine -1");
                        break;
                    default:
                        break;
                }
            }
        } else if (dialog.equals(resignDialog)) {
            // Only Yes sends the command; No just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                chessServer.sendCommand("resign");
            }
        } else if (dialog.equals(abortDialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                chessServer.sendCommand("abort");
            }
        } else if (dialog.equals(takebackDialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                chessServer.sendCommand("takeback");
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                chessServer.sendCommand("takeback 2");
            }
        }
    }

    /**
     * Observing or examining leaves the board at once. While playing, a next move number below 3
     * offers an abort and anything higher offers resignation; for example 2 shows the abort dialog
     * and 3 the resign dialog. In any other state the activity simply closes.
     */
    public void backButton() {
        if (chessServer.getObserving() || chessServer.getExaminating()) {
            chessServer.exitBoard();
            finish();
        } else {
            if (chessServer.getStatus() == ChessServer.STATUS_PLAYING) {

                if (chessServer.getNextMoveNumber() < 3) {
                    abortDialog.show();
                } else {
                    resignDialog.show();
                }
            } else {
                finish();
            }
        }

    }
}
