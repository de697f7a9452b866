/*
 * Runs one online game board, whether the user is playing, observing or examining, on top of a
 * shared ChessServer connection. Server callbacks from ChessServerListener and user moves from the
 * board post Message codes to a Handler. The handler runs update on the main thread, which redraws
 * the board, shows offer, finger, chat and end-of-game dialogs, and sends commands. onResume sets
 * up the connection from preferences, makes this the server's listener and starts a thread that
 * opens the connection or asks for a board refresh. onPause removes the listener and interrupts
 * that thread. Menu items and dialog buttons turn into text commands sent through the server.
 */
package com.telbeza.chess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.prireto.chess.Board;
import com.prireto.chess.Pgn;
import com.telbeza.chess.server.ChessServer;
import com.telbeza.chess.server.ChessServerListener;
import com.telbeza.chess.server.IccChessServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class OnlinePlayActivity extends ChessActivity implements MoveListener, Runnable, ChessServerListener, DialogInterface.OnClickListener {

	static final String TAG="OnlinePlayActivity";

	/**
	 * Menu item ids, passed to menu.add and matched again in onOptionsItemSelected.
	 */
	final static int MENU_RESIGN         = Menu.FIRST;
	final static int MENU_OFFER_DRAW     = Menu.FIRST + 1;
	final static int MENU_OFFER_ABORT    = Menu.FIRST + 2;
	final static int MENU_OFFERS         = Menu.FIRST + 3;
	final static int MENU_CONSOLE        = Menu.FIRST + 4;
	final static int MENU_CHAT           = Menu.FIRST + 5;
	final static int MENU_PREFERENCES    = Menu.FIRST + 6;
	final static int MENU_RECONNECT      = Menu.FIRST + 7;
	final static int MENU_EXIT           = Menu.FIRST + 8;
	
	/**
	 * Handler message codes. Each callback posts one of these, and update switches on msg.what.
	 */
	final static int MESSAGE_USER_MOVE      = 1;
	final static int MESSAGE_UPDATED_BOARD  = 2;
	final static int MESSAGE_NEW_OFFER      = 3;
	final static int MESSAGE_UPDATED_STATUS = 4;
	final static int MESSAGE_RECONNECT      = 5;
	final static int MESSAGE_FINGER         = 6;
	final static int MESSAGE_CHAT           = 7;
	
	AlertDialog resignDialog;
	AlertDialog abortDialog;
	AlertDialog endGameDialog;
	AlertDialog takebackDialog;

	ListView seeksListView;
	
	ChessBoard chessBoard;
	Thread thread;
	OnlineGuiCommon onlineGuiCommon;
	
    /**
     * Set to false once the user's move has been sent.
     */
    boolean userToMove=false;
    
    /**
     * Static, so every instance shares one connection; each onResume reassigns it from the
     * preferences.
     */
    static ChessServer chessServer;
    
    Board board;
    
    /**
     * True means the user sits on the white side. It is worked out on each board update and used
     * to pick the opponent's name in the end-of-game dialog.
     */
    boolean userColor=true;
    
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while running is false are dropped, not queued.
			if (running) {
				update(msg);
			}
		}
	};
    
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        chessBoard = new ChessBoard(this, false);
		chessBoard.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",0,0,false,false);
		chessBoard.setClockUpwards(false);

		onlineGuiCommon=new OnlineGuiCommon();
		onlineGuiCommon.onCreate(this);

		// The same builder is reused. The takeback dialog keeps the No button set here and
		// replaces the positive button and the neutral one.
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		
		b.setPositiveButton(R.string.dialog_yes,this);
		b.setNegativeButton(R.string.dialog_no,this);
		b.setTitle(getResources().getString(R.string.online_resign_title));
		b.setMessage(R.string.online_resign_message);
		resignDialog=b.create();

		b.setTitle(getResources().getString(R.string.online_abort_title));
		b.setMessage(R.string.online_abort_message);
		abortDialog=b.create();
		
		b.setTitle(getResources().getString(R.string.online_takeback_title));
		b.setMessage(R.string.online_takeback_message);
		b.setPositiveButton(R.string.online_takeback_halfmove_button,this);
		b.setNeutralButton(R.string.online_takeback_move_button,this);
		takebackDialog=b.create();

		board=new Board();
		board.startPosition();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	chessBoard.onResume();
    	
    	chessBoard.setConfirmMoves(
    		sharedPrefs.getBoolean("online_confirm_moves",false)
    	);

    	// The server comes from the online_server preference and falls back to the application's
    	// default.
    	chessServer =ChessServer.getConnection(
			sharedPrefs.getString(
				"online_server",
				((ChessApplication)getApplication()).getDefaultChessServer()
			)
		);
    	onlineGuiCommon.setChessServer(chessServer);
    	// Once set as listener, server callbacks post messages to this activity's handler.
    	chessServer.setListener(this);
    	
    	// A device id is set only when the application's default server is "icc", whatever server
    	// the preference selects.
    	if ("icc".equals(((ChessApplication)getApplication()).getDefaultChessServer())) {
    		chessServer.setDeviceId(TelbezaUtil.getUniqueId(this));
    	}
    	chessServer.setLogin(sharedPrefs.getString("online_login","guest"));
    	chessServer.setPassword(sharedPrefs.getString("online_password",""));
    	chessServer.setTimeseal(sharedPrefs.getBoolean("online_timeseal",true));
    	chessServer.setUseAlternativePort(sharedPrefs.getBoolean("online_use_alternative_port",false));
    	onlineGuiCommon.setPopups(sharedPrefs.getBoolean("online_popups",true));
    	// Shows, or discards if popups are off, chat notifications that came in while the screen
    	// was away.
    	onlineGuiCommon.manageChat();
    	
        // A new thread is started on every resume; run either opens the connection or posts a
        // board refresh.
        thread=new Thread(this);
        thread.start();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	chessBoard.onPause();
    	// The listener is cleared so callbacks stop posting to a paused screen.
    	if (chessServer!=null) {
    		chessServer.setListener(null);
    	}
    	if (thread!=null && thread.isAlive()) {
    		thread.interrupt();
    	}
    }

    @Override
    protected void onDestroy() {
    	onlineGuiCommon.onDestroy();
    	super.onDestroy();
    }
    
    void update(Message msg) {
    	if (chessServer==null) return;
    	
    	// Not connected
    	if (chessServer.getStatus()==ChessServer.STATUS_DISCONNECTED) {
    		finish();
    		return;
    	}
    	
		switch (msg.what) {
		case MESSAGE_USER_MOVE:
			// The move is sent to the server before it is applied to the local board.
			chessServer.sendMove(msg.arg1);
			
			board.doMove(msg.arg1);
			
			// In wild games false is passed here; the same value also turns off legal-move checks
			// on the board.
			notifyMove(board, msg.arg1, !chessServer.isWild());
			this.userToMove=false;

			break;
			
		case MESSAGE_UPDATED_BOARD:
			if (chessServer==null) break;
			
        	int lastMove=chessServer.getLastMove();
        	
        	// Bitboard of occupied squares before the new position is loaded. It is compared
        	// afterwards to tell a real move from an update that only refreshes the clocks.
        	long oldOccupied=board.getMines() | board.getOthers();
        	
        	if (chessServer.getFen()!=null) {
	        	board.setFenMove(chessServer.getFen(),chessServer.getLastMoveString());
        	} 
        	
			chessBoard.setWhiteName(chessServer.getWhiteName());
			chessBoard.setBlackName(chessServer.getBlackName());
			chessBoard.setWhiteElo(chessServer.getWhiteElo());
			chessBoard.setBlackElo(chessServer.getBlackElo());
			chessBoard.setWhiteTitle(chessServer.getWhiteTitle());
			chessBoard.setBlackTitle(chessServer.getBlackTitle());
			// ICC server
			if (chessServer.getServerType()==ChessServer.SERVER_TYPE_ICC) {
				chessBoard.setWhiteCountry(((IccChessServer)chessServer).getWhiteCountry());
				chessBoard.setBlackCountry(((IccChessServer)chessServer).getBlackCountry());
			} else {
				chessBoard.setWhiteCountry(null);
				chessBoard.setBlackCountry(null);
			}
			
			// Relation 1 makes the user the side to move and -1 the other side. In any other case
			// the user counts as white unless their name matches Black's.
			if (chessServer.getRelation()==1) { // We play
				userColor=board.getTurn();
			} else if (chessServer.getRelation()==-1) { // We play
				userColor=!board.getTurn();
			} else if (chessServer.getUserName()!=null){
				userColor=!chessServer.getUserName().equals(chessServer.getBlackName());
			}
			chessBoard.setUserColor(userColor);

			chessBoard.stopClock();
			
			// Server times are multiplied by 1000 before they reach the board, so 180 becomes
			// 180000.
			chessBoard.setWhiteTime(chessServer.getWhiteTime()*1000);
			chessBoard.setBlackTime(chessServer.getBlackTime()*1000);
			
			// Playing
			if (chessServer.getStatus()==ChessServer.STATUS_PLAYING && chessServer.getClockRunning()) {
				chessBoard.setLastTime(chessServer.getLastTime());
			}
			
			chessBoard.update(
				board.getFen(),
				lastMove,
				0,
				chessServer.getUserToMove(),
				!chessServer.getObserving()
			);
			
			chessBoard.setCheckLegalMoves(!chessServer.isWild());
			// A nonzero last move is announced only if occupancy changed. For example, an update
			// with the same position and new clocks leaves the mask equal and plays no
			// notification.
			if (lastMove!=0) {
				if (oldOccupied!=(board.getMines() | board.getOthers())) {
					// Piece moved and not single clock
					notifyMove(board,lastMove,!chessServer.isWild());
				}
			}

			break;
		case MESSAGE_NEW_OFFER:
			onlineGuiCommon.newOffer();
			break;
		case MESSAGE_UPDATED_STATUS:
			Log.d(TAG,"Updated Status!!!!");
			switch (chessServer.getStatus()) {
			case ChessServer.STATUS_ENDGAME: { // Game ended
                // An end-of-game dialog that is already showing is not stacked again; this break
                // leaves the inner switch.
                if (endGameDialog!=null && endGameDialog.isShowing()) {
                    break;
                }

                String result=chessServer.getGameResult();
                String resultReason=chessServer.getGameResultReason();
                int resultTitle=R.string.game_info;
                // Any result other than these three keeps the generic game-info title.
                if ("1-0".equals(result)) {
                    resultTitle=R.string.endgame_whites_won;
                } else if ("0-1".equals(result)) {
                    resultTitle=R.string.endgame_blacks_won;
                } else if ("1/2-1/2".equals(result)) {
                    resultTitle=R.string.endgame_draw;
                }

                AlertDialog.Builder b=new AlertDialog.Builder(this);

                b.setTitle(getString(resultTitle)+" ("+resultReason+")");
                // The item order must match the index cases in onClick: 0 exit and 1 show board in
                // every mode. Observers get 2 and 3 to follow White or Black; players get 2
                // rematch, 3 add the opponent as a friend and 4 examine.
                if (chessServer.getObserving()) {
                    CharSequence []items=new CharSequence[4];
                    items[0]=getString(R.string.online_endgame_exit_board);
                    items[1]=getString(R.string.online_endgame_show_board);
                    items[2]=getString(R.string.online_follow_player).replace("{}",chessServer.getWhiteName());
                    items[3]=getString(R.string.online_follow_player).replace("{}",chessServer.getBlackName());
                    b.setItems(items,this);
                } else if (chessServer.getExaminating()) {
                    CharSequence []items=new CharSequence[2];
                    items[0]=getString(R.string.online_endgame_exit_board);
                    items[1]=getString(R.string.online_endgame_show_board);
                    b.setItems(items,this);
                } else {
                    CharSequence []items=new CharSequence[5];
                    items[0]=getString(R.string.online_endgame_exit_board);
                    items[1]=getString(R.string.online_endgame_show_board);
                    items[2]=getString(R.string.online_endgame_rematch);
                    items[3]=getString(R.string.online_add_friend_player).replace("{}",userColor?chessServer.getBlackName():chessServer.getWhiteName());
                    items[4]=getString(R.string.online_endgame_examine);
                    b.setItems(items,this);
                }
                endGameDialog=b.create();
                endGameDialog.show();

                if (sharedPrefs.getBoolean("online_save_pgn",false)) {
                    // Only games the user played are saved, and only when the online_save_pgn
                    // preference is on.
                    if (!chessServer.getObserving() && !chessServer.getExaminating()) {
                        String name="online_games.pgn";
                        Pgn pgn=new Pgn();

                        String where=chessServer.getServerTypeName();

                        String whiteTag="";
                        String blackTag="";
                        // Guest logins get " (Player)" added to the name of whichever side matches
                        // the user's name.
                        if ("guest".equals(chessServer.getLogin())) {
                            if (chessBoard.getWhiteName().equals(chessServer.getUserName())) {
                                whiteTag=" (Player)";
                            } else if (chessBoard.getBlackName().equals(chessServer.getUserName())) {
                                blackTag=" (Player)";
                            }
                        }

                        String pgnString=pgn.getPgn(
                                board,
                                chessBoard.getWhiteName()+whiteTag, 
                                chessBoard.getBlackName()+blackTag, 
                                where, 
                                null,
                                chessServer.getGameResult()
                        );
                        
                        Log.d(TAG,"Saving game:\n"+pgnString);

                        File file = new File(Environment.getExternalStorageDirectory(), name);
                        try {
                            boolean fileExisted=false;
                            // Games are appended to one file in external storage. An existing file
                            // gets a blank-line separator first; an I/O failure is only printed.
                            if (!file.exists()) {
                                file.createNewFile();
                            } else {
                                fileExisted=true;
                            }
                            try (FileWriter fos=new FileWriter(file,true)) {
                                if (fileExisted) {
                                    fos.append("\n\n");
                                }
                                fos.append(pgnString);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
				break; }
			// Going back to seeking closes the board screen.
			case ChessServer.STATUS_SEEKING:
				finish();
				break;
			}
			break;
		case MESSAGE_RECONNECT:
			// Reconnect closes the connection and leaves the screen; the next screen that resumes
			// opens it again.
			chessServer.close();
			finish();
			break;
		case MESSAGE_FINGER:
			onlineGuiCommon.manageFinger();
			break;
		case MESSAGE_CHAT:
			onlineGuiCommon.manageChat();
			break;
		}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Resign, abort and draw are offered only when the user is playing, not observing or
		// examining.
		if (chessServer!=null && !chessServer.getObserving() && !chessServer.getExaminating()) {
			menu.add(0,MENU_RESIGN,0,R.string.menu_online_resign).setIcon(
					android.R.drawable.ic_menu_revert);
			menu.add(0,MENU_OFFER_ABORT,0,R.string.menu_online_offer_abort).setIcon(
					android.R.drawable.ic_menu_delete);
			menu.add(0,MENU_OFFER_DRAW,0,R.string.menu_online_offer_draw).setIcon(
					android.R.drawable.ic_menu_help);
		}
		menu.add(0,MENU_OFFERS,0,R.string.menu_online_offers).setIcon(
				android.R.drawable.ic_menu_agenda);
		menu.add(0,MENU_CHAT,0,R.string.menu_online_chat).setIcon(
				android.R.drawable.ic_menu_send);
		menu.add(0,MENU_CONSOLE,0,R.string.menu_online_console).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0,MENU_PREFERENCES,0,R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0,MENU_RECONNECT,0,R.string.menu_online_reconnect).setIcon(
				android.R.drawable.ic_menu_rotate);
		// Exit is added only while observing or examining; players leave through the back button,
		// which asks first.
		if (chessServer!=null && 
			(chessServer.getObserving() || chessServer.getExaminating())) {
			menu.add(0,MENU_EXIT,0,R.string.menu_exit).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RESIGN:
			resignDialog.show();
			return true;
		case MENU_OFFER_DRAW:
			// A draw offer is sent at once. Resign and abort go through confirmation dialogs.
			chessServer.sendCommand("draw");
			return true;
		case MENU_OFFER_ABORT:
			abortDialog.show();
			return true;
		case MENU_OFFERS:
			onlineGuiCommon.showOffers();
			return true;
		case MENU_CONSOLE:
			Intent consoleActivity=new Intent(getApplicationContext(),OnlineConsoleActivity.class);
			startActivity(consoleActivity);
			return true;
		case MENU_CHAT:
			chessServer.createChat(ChessServer.CHAT_CHANNEL_GAME);
			OnlineChatConversationActivity.selectedTab=ChessServer.CHAT_CHANNEL_GAME;
			Intent chatActivity=new Intent(getApplicationContext(),OnlineChatConversationActivity.class);
			startActivity(chatActivity);
			return true;
		case MENU_PREFERENCES:
			Intent settingsActivity=new Intent(getApplicationContext(),PreferencesActivity.class);
			startActivity(settingsActivity);
			return true;
		case MENU_RECONNECT:
			// Reconnect goes through the handler, so it is ignored while the screen is not
			// running.
			handler.sendMessage(Message.obtain(handler, MESSAGE_RECONNECT));
			return true;
		case MENU_EXIT:
			backButton();
			return true;
		}
		return false;
	}

	public void backMove() {
		// When examining, this steps back one move on the server. A player gets the takeback
		// dialog instead, and an observer gets nothing.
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
			// 999 steps back as far as the game allows, to its first position; forward 999 below
			// goes to its last.
			chessServer.sendCommand("backward 999");
		}
	}
	
	public void fastForwardMoves() {
		if (chessServer.getExaminating()) {
			chessServer.sendCommand("forward 999");
		}
	}
	
	public void doMove(int move) {
		// Board moves are posted, not sent directly, so the send and the local update happen in
		// update on the main thread.
		handler.sendMessage(Message.obtain(handler, MESSAGE_USER_MOVE,move,0));
	}
    
    public void updateBoard() {
  		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATED_BOARD));
    }
    
    public void updateStatus(int status) {
    	// The status argument is not used; update reads the current status from the server.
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
	
	public void run() {
		// A status of zero or less opens the connection on this background thread. Otherwise the
		// connection exists, and only a board refresh is posted.
		if (chessServer.getStatus()<=0) {
			chessServer.open();
		} else {
			updateBoard();
		}
	}
	
    public void onClick(DialogInterface dialog, int id) {
        if (dialog.equals(endGameDialog)) {
            // Any choice in the end-of-game dialog stops the board clock. Item 1, show board, does
            // nothing more, which leaves the final position on screen.
            chessBoard.stopClock();
            
            switch (id) {
            // Item 0 leaves through backButton in every mode, which for observers and examiners
            // also exits the board on the server.
            case 0:
                backButton();
            	break;
            }
            
            if (chessServer.getObserving()) {
                switch (id) {
                // The current follow is dropped before following the chosen player.
                case 2:
                    chessServer.sendCommand("unfollow");
                    chessServer.sendCommand("follow "+chessServer.getWhiteName());
                	break;
                case 3:
                    chessServer.sendCommand("unfollow");
                    chessServer.sendCommand("follow "+chessServer.getBlackName());
                	break;
                }
            } else if (!chessServer.getExaminating()) {
            
	            switch (id) {
	            case 2:
	            	chessServer.sendCommand("rematch");
	            	break;
	        	case 3:
	        		chessServer.sendCommand("+notify "+(userColor?chessServer.getBlackName():chessServer.getWhiteName()));
	        		break;
	            case 4:
                    // Examining the last game uses "exl" on FICS and "examine -1" on other
                    // servers.
                    if (chessServer.getServerType() == ChessServer.SERVER_TYPE_FICS) {
                        chessServer.sendCommand("exl");
                    } else {
                        chessServer.sendCommand("examine -1");
                    }
	            	break;
	            }
            }
        } else if (dialog.equals(resignDialog)) {
    		if (id==DialogInterface.BUTTON_POSITIVE) {
    			chessServer.sendCommand("resign");
    		}
        } else if (dialog.equals(abortDialog)) {
    		if (id==DialogInterface.BUTTON_POSITIVE) {
    			chessServer.sendCommand("abort");
    		}
        } else if (dialog.equals(takebackDialog)) {
    		// The positive button takes back one half-move; the neutral button sends "takeback 2"
    		// for a full move.
    		if (id==DialogInterface.BUTTON_POSITIVE) {
    			chessServer.sendCommand("takeback");
    		} else if (id==DialogInterface.BUTTON_NEUTRAL) {
    			chessServer.sendCommand("takeback 2");
    		}
        }
    }
    
    @Override
    public void backButton() {
    	if (chessServer.getObserving() || chessServer.getExaminating()) {
    		chessServer.exitBoard();
    		finish();
    	} else {
	    	// Playing
	    	if (chessServer.getStatus()==ChessServer.STATUS_PLAYING) {
		    	// Early in the game the back button offers an abort instead of a resignation. For
		    	// example, a next move number of 2 shows the abort dialog, and 3 or more shows the
		    	// resign dialog.
		    	if (chessServer.getNextMoveNumber()<3) {
		    		abortDialog.show();
		    	} else {
		    		resignDialog.show();
		    	}
	    	} else {
	    		finish();
	    	}
    	}
    }

	/**
	 * These listener callbacks have no effect on this screen.
	 */
	public void updateNotify() {
		// Nothing
		
	}
	
	public void updateGameList() {
		// Nothing
		
	}

	public void updateChatChannel() {
		// Nothing
		
	}

	public void updatePersonalInfo() {
		// Nothing
	}

}
