/*
 * Lets the user step through one game from a PGN file or content URI, with the position drawn on a
 * ChessBoardView. A file or content intent, or a file picked in the file manager, stores the
 * source in shared preferences and sets openGameList, so onResume opens PgnGameListActivity to
 * choose a game. That activity writes the chosen game number back under the same preference keys.
 * The next onResume reads them and posts MESSAGE_LOAD. All board changes go through the handler
 * into update(), which keeps board and pgnMoveNumber in step and then redraws. MESSAGE_PLAY hands
 * the current position to OfflinePlayActivity.
 */
package com.prireto.chessdroid.lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.Pgn;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Move navigation arrives through the MoveListener callbacks, and the play-position dialog's
 * buttons through onClick.
 */
public class PgnActivity extends ChessActivity implements MoveListener, DialogInterface.OnClickListener {
	
	static final int MENU_OPEN = 1;
	static final int MENU_GAMELIST = 2;
	static final int MENU_INFO = 3;
	static final int MENU_PLAY = 4;
	static final int MENU_PREFERENCES = 5;
	
	static final int MESSAGE_LOAD = 1;
	static final int MESSAGE_BACKWARD = 2;
	static final int MESSAGE_FORWARD = 3;
	static final int MESSAGE_REWIND = 4;
	static final int MESSAGE_FAST_FORWARD = 5;
	static final int MESSAGE_PLAY = 6;
	
	static final int ACTIVITY_OPEN_FILE = 1;
	static final int ACTIVITY_GAME_LIST = 2;
	
    static final String TAG = "PgnActivity";
	
    ChessBoardView chessBoardView;
    
    AlertDialog playDialog;

    /**
     * pgnFile and pgnContentUri are alternatives: the code that sets one always nulls the other,
     * and loadPgn reads the file when pgnFile is not null.
     */
    String pgnFile, pgnContentUri, gameText, gamePgn;
    int pgnGameNumber;
    /**
     * Count of moves from the game's start position that are applied to board, from 0 up to
     * pgn.getMoves().size().
     */
    int pgnMoveNumber;
    
    Board board;
    Pgn pgn = new Pgn();
    boolean openGameList = false;
    
    boolean horizontal;
    
    ProgressDialog loadingDialog;
        
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
    	
        super.onCreate(savedInstanceState);
        
        Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		// Landscape shows names and Elo ratings in separate fields, while portrait folds the
		// rating into the name (see update).
		if (width>height) {
			horizontal = true;
		}
				
        chessBoardView = ChessBoardViewFactory.create(this, this, LITE, false);
        
        // Window params
		chessBoardView.setClockCommon(true);
		chessBoardView.setShowClock(false);
		chessBoardView.setUserColor(true);
		chessBoardView.stopClock();
		
		// Initial dummy chess position
		chessBoardView.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 0", 0, 0, false, false);
		
		// Play Position Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_yes, this);
        builder.setNegativeButton(R.string.dialog_no, this);
        builder.setTitle(R.string.menu_problem_play_position);
        builder.setMessage(R.string.problem_play_position);
        playDialog = builder.create();

        // File opened through an intent; a recreated screen (savedInstanceState set) keeps the
        // game and move saved in preferences instead
        if (savedInstanceState==null && getIntent()!=null && getIntent().getScheme()!=null && getIntent().getScheme().equals("file")) {
        	pgnFile = getIntent().getData().getPath();
        	pgnContentUri = null;
        	pgnGameNumber = 0;
        	pgnMoveNumber = 0;
        	saveState();
        	// Saving now matters because onResume reloads these fields from preferences before
        	// checking openGameList.
        	openGameList = true;
        }
        
        // Content opened through an intent
        if (savedInstanceState==null && getIntent()!=null && getIntent().getScheme()!=null && getIntent().getScheme().equals("content")) {
        	pgnContentUri = getIntent().getDataString();
        	pgnFile = null;
        	pgnGameNumber = 0;
        	pgnMoveNumber = 0;
        	saveState();
        	openGameList = true;
        }
        
    	if (LITE) {
    		MyAdManager.initialize(this);
        	MyAdManager.loadAd((AdView)findViewById(R.id.Ad));
    	}
    }

    @Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		
		super.onResume();
	
		// Reload preferences, they may have changed in the preferences activity
		chessBoardView.loadPreferences();
		
		// Preferences are the single source of truth on resume, so a game chosen in
		// PgnGameListActivity is picked up here.
		if (sharedPrefs!=null) {
    		pgnFile = sharedPrefs.getString("pgn_file", null);
    		pgnContentUri = sharedPrefs.getString("pgn_content_uri", null);
    		pgnGameNumber = sharedPrefs.getInt("pgn_game_number", 0);
    		pgnMoveNumber = sharedPrefs.getInt("pgn_move_number", 0);
    		
    		// Always start with zero time
			chessBoardView.setWhiteTime(0);
			chessBoardView.setBlackTime(0);
			chessBoardView.setLastTime(0);
		}
		
    	// The board survives pause and resume, but loadPgn resets it with setFen, so keeping the
    	// old one is harmless.
    	if (board==null) {
    		board = new Board();
    		board.startPosition();
    	}
    	
    	// The flag is cleared so that returning from the game list loads the chosen game instead
    	// of reopening the list.
    	if (openGameList) {
    		Intent intentGameList = new Intent(getApplicationContext(),PgnGameListActivity.class);
    		startActivityForResult(intentGameList, ACTIVITY_GAME_LIST);
    		openGameList = false;
    	} else {
    		// Posted rather than called, so the load runs after onResume returns, on a later pass
    		// of the main thread's loop.
    		handler.sendMessage(Message.obtain(handler, MESSAGE_LOAD));
    	}
	}
    
    @Override
    protected void onPause() {
    	Log.d(TAG, "onPause");
	    hideLoadingDialog();
	    // Persists the current move so a later resume replays the game up to the same point.
	    saveState();
	    super.onPause();
    }
    
    Handler handler = new Handler() {
        @Override 
        public void handleMessage(Message msg) {
        	update(msg);
        }
    };

    public void doMove(int move) {
    }

    /**
     * Applies one navigation message and then redraws the view. A backward or forward step that
     * cannot move returns early and skips the redraw.
     */
    void update(Message msg) {
    	int move = 0;
    	
    	Log.d(TAG, "************** notificado "+msg.what+" 1:"+msg+" 2:"+msg.arg2+" d:"+msg.getData());
    	
    	if (board!=null) {
    		switch (msg.what) {
    		case MESSAGE_LOAD:
        		loadPgn();
        	break;
        	case MESSAGE_BACKWARD:
        		if (pgnMoveNumber>0) {
        			board.undoMove();
        			pgnMoveNumber--;
        		} else {
        			return;
        		}
        	break;
        	case MESSAGE_FORWARD:
        		if (pgnMoveNumber<pgn.getMoves().size()) {
        			// The stored move text is resolved against the current board, so this must run
        			// before doMove changes the position.
        			move = Move.getFromString(board, pgn.getMoves().get(pgnMoveNumber));
        			board.doMove(move);
        			pgnMoveNumber++;
        		} else {
        			return;
        		}
        	break;
        	case MESSAGE_REWIND:
        		while (pgnMoveNumber>0) {
        			board.undoMove();
        			pgnMoveNumber--;
        		}
        	break;    	    	
        	case MESSAGE_FAST_FORWARD:
        		// Replays every remaining move one at a time. move keeps the last one played, so
        		// notifyMove reports only that final move.
        		while (pgnMoveNumber<pgn.getMoves().size()) {
        			move = Move.getFromString(board, pgn.getMoves().get(pgnMoveNumber));
        			board.doMove(move);
        			pgnMoveNumber++;
        		}
        	break;
        	case MESSAGE_PLAY:
        		// We want to play from this position
        		SharedPreferences.Editor editor = sharedPrefs.edit();
        		
        		// Make the current position the start position of the board
        		board.setFen(board.getFen());
        				
        		// This local Pgn shadows the field, which is why the name code below uses this.pgn
        		// to reach the loaded game.
        		Pgn pgn = new Pgn();
        		editor.putString("pgn", pgn.getPgn(board, chessBoardView.getWhiteName(),chessBoardView.getBlackName()));
        		editor.putLong("whiteTime", 0);
        		editor.putLong("blackTime", 0);
        		editor.putLong("lastTime", 0);
        		
        		// The value is -1 when board.getTurn() is true and 1 otherwise.
        		editor.putInt("computerColorInt", board.getTurn() ? -1 : 1);
        		editor.putString("opponent", "alternate");
        		
        		editor.commit();
        		
        		Intent offlinePlayIntent = new Intent(getApplicationContext(), OfflinePlayActivity.class);
        		startActivity(offlinePlayIntent);
        		// Finishing means Back from the play screen does not return to this viewer.
        		finish();
                break;
        	}
    		
    		// Player names
    		if (horizontal)  {
    			chessBoardView.setWhiteName(this.pgn.getWhite());
    			chessBoardView.setBlackName(this.pgn.getBlack());
    			chessBoardView.setWhiteElo(this.pgn.getWhiteElo());
    			chessBoardView.setBlackElo(this.pgn.getBlackElo());
    		} else {
    			// For example, White with Elo "2400" shows as "White (2400)". An empty Elo adds
    			// nothing, and a null name stays null.
    			chessBoardView.setWhiteName(this.pgn.getWhite()!=null?this.pgn.getWhite()+(!"".equals(this.pgn.getWhiteElo())?" ("+this.pgn.getWhiteElo()+")":""):null);
    			chessBoardView.setBlackName(this.pgn.getBlack()!=null?this.pgn.getBlack()+(!"".equals(this.pgn.getBlackElo())?" ("+this.pgn.getBlackElo()+")":""):null);
    			chessBoardView.setWhiteElo(null);
    			chessBoardView.setBlackElo(null);
    		}
    		
    		// Update chessboardview with fen string
    		chessBoardView.update(board.getFen(), board.getLastMove(), 0, false, false);

    		// Notify the move made here
    		if (move!=0) {
    			notifyMove(board, move);
    		}
    	}
    }
    
    // Create the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_OPEN, 0, R.string.menu_pgn_open).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_GAMELIST, 0, R.string.menu_pgn_gamelist).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_INFO, 0, R.string.menu_pgn_info).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_PLAY, 0, R.string.menu_pgn_play_position).setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	private void showLoadingDialog() {
		loadingDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true, true);
		loadingDialog.show();
	}

	private void hideLoadingDialog() {
		if (loadingDialog!=null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	// Handle item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;
		Intent intent;
		switch (item.getItemId()) {
		case MENU_OPEN:
			intent = new Intent(getApplicationContext(),FileManagerActivity.class);
			startActivityForResult(intent, ACTIVITY_OPEN_FILE);
			r = true;
		break;
		case MENU_GAMELIST:
			intent = new Intent(getApplicationContext(),PgnGameListActivity.class);
			startActivityForResult(intent, ACTIVITY_GAME_LIST);
			r = true;
		break;
		case MENU_INFO:
			showGameInfo();
			r = true;
		break;
		case MENU_PLAY:
			playDialog.show();
			r = true;
		break;
		case MENU_PREFERENCES:
	        Intent preferencesIntent = new Intent(getApplicationContext(),PreferencesActivity.class);
	        startActivity(preferencesIntent);
	        r = true;
        break;
		default:
			r = false;
		}
	    return r;
	}

	/**
	 * Rereads the whole source each time, extracts game pgnGameNumber and replays pgnMoveNumber of
	 * its moves from the game's FEN start.
	 */
	void loadPgn() {
		InputStream is;
		// Cleared first so that, on any failure, showGameInfo stays silent instead of showing the
		// previous game's text.
		gameText = null;
		
		showLoadingDialog();
		
		try {
			if (pgnFile!=null) { // file view
				is = new FileInputStream(new File(pgnFile));
			} else { // content view
				is = getContentResolver().openInputStream(Uri.parse(pgnContentUri));
			}
			
			gamePgn = pgn.getGameNumber(is, pgnGameNumber);
			
			// always start with zero time
			chessBoardView.resetClock();
			
			pgn.parsePgn(gamePgn);
			
			Log.d(TAG, "pgnMoveNumber = "+pgnMoveNumber);
			
			// Load FEN position
			board.setFen(pgn.getFenStartPosition());
			
			// Do moves from start position. A stored count beyond the game's moves, or a move
			// that cannot be played, ends the replay there and the count follows the board.
			for (int i=0;i<pgnMoveNumber;i++) {
				if (i>=pgn.getMoves().size() || !board.doMove(Move.getFromString(board, pgn.getMoves().get(i)))) {
					pgnMoveNumber = i;
				}
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(pgn.getWhite());
			sb.append(" - ");
			sb.append(pgn.getBlack());
			sb.append("\n");
			// Unknown PGN tag values are question marks. Stripping them leaves the line empty
			// instead of showing placeholders.
			sb.append(pgn.getEvent().replace("?", ""));
			sb.append(" ");
			sb.append(pgn.getRound().replace("?", ""));
			sb.append("\n");
			// The first replace drops an unknown month and day, and the second an unknown year, so
			// "????.??.??" becomes an empty string.
			sb.append(pgn.getDate().replace(".??.??", "").replace("????", ""));
			sb.append("\n");
			sb.append(getString(R.string.pgn_result));
			sb.append(" ");
			sb.append(pgn.getResult());
			gameText = sb.toString();
			
			showGameInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after both success and a caught exception, so the dialog never stays open.
		hideLoadingDialog();
	}

	private void showGameInfo() {
		if (gameText!=null) {
			Toast toast = Toast.makeText(getApplicationContext(), gameText, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	private void saveState() {
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putString("pgn_file", pgnFile);
    	editor.putString("pgn_content_uri", pgnContentUri);
    	editor.putInt("pgn_game_number", pgnGameNumber);
    	editor.putInt("pgn_move_number", pgnMoveNumber);
    	editor.commit();
	}

	public void backMove() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_BACKWARD));
	}
	
	public void forwardMove() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_FORWARD));
	}

	public void rewindMoves() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_REWIND));
	}

	public void fastForwardMoves() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_FAST_FORWARD));
	}

	public void backButton() {
		chessBoardView.stopClock();
		finish();
	}
	
	// Option dialog callback
	public void onClick(DialogInterface dialog, int which) {
		// Only the play dialog routes here, and only its positive button acts. The negative button
		// just closes it.
		if (playDialog.equals(dialog)) {
			if (which==DialogInterface.BUTTON_POSITIVE) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_PLAY));
			}
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            saveState();
    }
    
    // Results of the activities started from here
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()");
		
		switch (requestCode) {
		case ACTIVITY_OPEN_FILE:
	        if (resultCode == RESULT_OK) {
	        	// A picked file replaces any content URI and opens the game list on the next
	        	// onResume.
	        	pgnFile = (String) data.getExtras().get("com.telbeza.file");
	        	pgnContentUri = null;
	        	pgnGameNumber = 0;
	        	pgnMoveNumber = 0;
	        	saveState();
	        	openGameList = true;
	        }
		break;
		}
	}
		
}
