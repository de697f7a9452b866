/*
 * An Android screen for playing chess against a local search engine, or between two humans, on one
 * device. Every user action, engine result and dialog choice becomes a Message posted to the
 * handler, and update handles them one at a time on the UI thread. It applies moves to the
 * engine's board, drives the status state machine and the redo stack, redraws the board and saves
 * the game. Background threads running run() either load the engine and restore the saved PGN, or
 * start a search once update has set go. Search results come back through bestMove and info as
 * further messages. The engine and the redo stack are static, so every instance of the activity
 * shares them.
 */
package com.telbeza.chess;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.prireto.chess.Config;
import com.prireto.chess.Move;
import com.prireto.chess.Pgn;
import com.prireto.chess.book.FileBook;
import com.prireto.chess.search.SearchEngineThreaded;
import com.prireto.chess.search.SearchObserver;
import com.prireto.chess.search.SearchParameters;
import com.prireto.chess.search.SearchStatusInfo;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;

/**
 * Implements SearchObserver for engine callbacks, MoveListener for moves and navigation from the
 * board, Runnable as the body of the worker threads, and one dialog click listener for all three
 * dialogs.
 */
public class OfflinePlayActivity extends ChessActivity implements SearchObserver, MoveListener, Runnable, DialogInterface.OnClickListener {
	static final String TAG = "OfflinePlayActivity";

	// Messages
	static final int MESSAGE_USER_MOVE = 1; // Update GUI with the user move
	static final int MESSAGE_COMPUTER_MOVE = 2; // Update GUI with computer move
	static final int MESSAGE_BACK = 3; // Go one move backward
	static final int MESSAGE_FORWARD = 4; // Go one move forward

	static final int MESSAGE_NEW_GAME = 5; // Start a new game
	static final int MESSAGE_REWIND = 6; // Go back to the start position
	static final int MESSAGE_FAST_FORWARD = 7; // Replay all undone moves
	static final int MESSAGE_HINT = 8; // Show hint to user
	static final int MESSAGE_PGN = 9; // Save or send PGN

	/**
	 * MESSAGE_HINT_UPDATE carries the hint text in obj. MESSAGE_HINT_STOP ends a hint and reads
	 * the engine's best move to highlight it.
	 */
	static final int MESSAGE_HINT_UPDATE = 10;
	static final int MESSAGE_HINT_STOP = 11;
	static final int MESSAGE_SETUP = 12;
	
	// Status
	static final int STATUS_LOADING = 0;
	/**
	 * status decides which messages update accepts and whether bestMove and info forward engine
	 * output; it is read from engine callbacks as well as from the UI thread.
	 */
	static final int STATUS_WAITING_USER_MOVE = 1;
	static final int STATUS_HINTING = 2;
	static final int STATUS_THINKING = 3;
	static final int STATUS_ENDGAME = 4;
	static final int STATUS_STOPPING = 5;
	
	// Menu
	static final int MENU_HINT = Menu.FIRST;
	static final int MENU_NEW = Menu.FIRST + 1;
	static final int MENU_PGN = Menu.FIRST + 2;
	static final int MENU_SETUP = Menu.FIRST + 3;
	static final int MENU_PREFERENCES = Menu.FIRST + 4;
	static final int MENU_EXIT = Menu.FIRST + 5;
	
	static final int SETUP_REQUEST = 1;
	
	// Member variables
	Thread thread;
	/**
	 * Set by update only when the computer must move or a hint is running; run() reads it on the
	 * next worker thread to decide whether to search.
	 */
	boolean go = false;
	/**
	 * Counts the searches that update starts; bestMove sends the count with its move, so a move
	 * from an earlier search is dropped.
	 */
	volatile int searchCount = 0;
	// Chess real time position and searches
	int status;
	SearchParameters searchParameters;
	SearchParameters hintSearchParameters;
	// This object is heavyweight
	static SearchEngineThreaded engine;
	// Game PGN
	Pgn pgn;
	String pgnString;
	// Dialogs
	AlertDialog newGameDialog;
	View newGameView;
	AlertDialog pgnDialog;
	View pgnView;
	ProgressDialog loadingDialog;
	AlertDialog hintDialog;

	// Who must make the move
	int computerColor = 0; // 0 no computer, whites = 1, blacks=-1
	/**
	 * When true, each new game negates computerColor, so the computer switches sides between
	 * games.
	 */
	boolean alternateColor = false;
	int engineElo;

	// Board status
	ChessBoard chessBoard;
	/**
	 * Moves undone by back or rewind, newest on top, replayed by forward and fast forward; any
	 * newly played move clears it, so redo only follows the line that was undone.
	 */
	static Stack<Integer> movesBackward = new Stack<Integer>();
	/**
	 * Output buffer for getLegalMoves in run(); the returned count says how many entries are
	 * valid.
	 */
	int[] legalMoves = new int[256];
	
	/**
	 * Makes sure worker threads from several resumes create the shared static engine only once.
	 */
	static final Object initEngineLock = new Object();

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages are dropped while running is false, so nothing touches views or the engine
			// after the activity stops running.
			if (running)
				update(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays up until run() finishes loading; onPause dismisses it if loading is cut short.
		loadingDialog = ProgressDialog.show(OfflinePlayActivity.this, "", getString(R.string.loading), true, true);
		loadingDialog.show();
		
		chessBoard = new ChessBoard(this,false);

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setTitle(R.string.hint_think);
		builder.setMessage(R.string.hint_think);
		hintDialog = builder.create();
		
		LayoutInflater factory = LayoutInflater.from(this);
		pgnView = factory.inflate(R.layout.pgn, null);
		// The same builder is reused: hintDialog was already created with only a Yes button, and
		// the pgn dialog adds No, its view and a cleared message, so the hint text does not carry
		// over.
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setView(pgnView);
		builder.setTitle(R.string.menu_pgn);
		builder.setMessage(null);
		pgnDialog = builder.create();

		pgn = new Pgn();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume goes through the loading path of run() again; because the engine is static,
		// it is only built on the first load.
		status = STATUS_LOADING;
		chessBoard.onResume();
		thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		chessBoard.onPause();
		// The engine may not exist yet while loading. Setting STOPPING before stopping makes
		// bestMove and update ignore whatever the stopped search reports.
		if (status != STATUS_LOADING) {
			status = STATUS_STOPPING;
			engine.stop();
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
	}
	
	/**
	 * Set state from shared preferences values
	 */
	void updatePreferences() {
		// Set level, by time
		searchParameters.setMoveTime(Integer.valueOf(sharedPrefs.getString("level", "1")) * 1000);
		
		// Set opponent
		String opponent = sharedPrefs.getString("opponent", "alternate");
		computerColor = 0;
		alternateColor = false;
		if ("blacks".equals(opponent)) {
			computerColor = -1;
		} else if ("whites".equals(opponent)) {
			computerColor = 1;
		} else if ("humans".equals(opponent)) {
			computerColor = 0;
		} else {
			// Alternate mode takes the side saved by saveState, defaulting to -1. A saved 0, left
			// over from human play, becomes -1, because negating 0 would never switch sides.
			alternateColor = true;
			computerColor = sharedPrefs.getInt("computerColorInt", -1);
			if (computerColor == 0) {
				computerColor = -1;
			}
		}
		// Set elo
		engineElo = Integer.valueOf(sharedPrefs.getString("elo", "2100"));
		Log.d(TAG, "Setting elo " + engineElo);
		engine.getConfig().setElo(engineElo);
		setPlayerNames();
	}
	
	/**
	 * The computer's side gets the fixed label and the engine Elo; a human side gets the stored
	 * name, or the generic label when the name is empty, and no Elo.
	 */
	private void setPlayerNames() {
		chessBoard.setWhiteTitle(null);
		chessBoard.setBlackTitle(null);
		// Set player names
		if (computerColor == 1) {
			chessBoard.setWhiteName(getResources().getText(R.string.player_android).toString());
			chessBoard.setWhiteElo(String.valueOf(engineElo));
		} else {
			String name = sharedPrefs.getString("human_white_name", "");
			chessBoard.setWhiteName("".equals(name)?getResources().getText(R.string.player_human).toString():name);
			chessBoard.setWhiteElo(null);
		}
		if (computerColor == -1) {
			chessBoard.setBlackName(getResources().getText(R.string.player_android).toString());
			chessBoard.setBlackElo(String.valueOf(engineElo));
		} else {
			String name = sharedPrefs.getString("human_black_name", "");
			chessBoard.setBlackName("".equals(name)?getResources().getText(R.string.player_human).toString():name);
			chessBoard.setBlackElo(null);
		}
	}
	
	/**
	 * Receives the messages posted to the handler and takes the proper action
	 */
	void update(Message msg) {
		// Before loading ends, while stopping, or with no engine, every message, including the
		// redraw message 0, is ignored.
		if (status == STATUS_LOADING 
				|| status == STATUS_STOPPING
				|| engine == null) {
			return;
		}

		// Hint text updates only change the dialog and must not reach the stop below, which would
		// end the running hint search.
		if (msg.what == MESSAGE_HINT_UPDATE) {
			hintDialog.setMessage((String) msg.obj);
			return;
		} else if (status == STATUS_HINTING
				&& msg.what == MESSAGE_COMPUTER_MOVE){
			hintDialog.setMessage(getResources().getText(R.string.book).toString() +": "+Move.toString(msg.arg1));
			return;
		} else if (msg.what == MESSAGE_COMPUTER_MOVE && msg.arg2 != searchCount) {
			// A move from an earlier search, one that a new game or back has replaced, is dropped
			// before the stop below, so the search of the new position goes on.
			return;
		}
		
		// Stop any running search before processing the command
		if (engine.isSearching()) {
			int statusOld = status;
			// Status is set to STOPPING only for the duration of the stop, so a best move reported
			// by the stopped search is neither forwarded nor played; the old status is then
			// restored.
			status = STATUS_STOPPING;
			engine.stop();
			status = statusOld;
		}
		// Cleared for every message; it is set again below only when this message leaves the
		// computer to move or a hint running.
		go = false;
		// Do the specified command
		int notifyMove = 0;
		int hintMove = 0;
		switch (msg.what) {
		case MESSAGE_USER_MOVE:
			// User moves are accepted only while waiting for one, so moves sent during a search or
			// after the game has ended are dropped.
			if (status == STATUS_WAITING_USER_MOVE) {
				System.out.println("doMove " + Move.toStringExt(msg.arg1));
				engine.getBoard().doMove(msg.arg1);
				notifyMove = msg.arg1;
				movesBackward.clear();
				if (computerColor == 0) {
					status = STATUS_WAITING_USER_MOVE;
				}
			} else {
				return;
			}
			break;
		case MESSAGE_COMPUTER_MOVE:
			// Only applied while THINKING; a stale result arriving after back, new game or a hint
			// is dropped because status has changed.
			if (status == STATUS_THINKING) {
				engine.getBoard().doMove(msg.arg1);
				status = STATUS_WAITING_USER_MOVE;
				notifyMove = msg.arg1;
				movesBackward.clear();
			} else {
				return;
			}
			break;
		case MESSAGE_BACK:
			// Back undoes one ply, plus a second ply if the computer would then be to move. With
			// the computer as black after 1.e4 e5, undoing e5 leaves black to move, so e4 is
			// undone too and white can move again.
			status = STATUS_WAITING_USER_MOVE;
			// At the start position the last move is 0 and nothing is pushed.
			if (engine.getBoard().getLastMove() != 0) {
				movesBackward.push(engine.getBoard().getLastMove());
			}
			engine.getBoard().undoMove();
			// getTurn() true is treated as white to move, so (computerColor == 1) means the
			// computer plays white.
			if (computerColor != 0 && engine.getBoard().getTurn() == (computerColor == 1)) {
				if (engine.getBoard().getLastMove() != 0) {
					movesBackward.push(engine.getBoard().getLastMove());
				}
				engine.getBoard().undoMove();
			}
			break;
		case MESSAGE_FORWARD:
			// Forward mirrors back: it redoes one ply, plus the computer's reply if the computer
			// would otherwise be to move.
			if (status == STATUS_WAITING_USER_MOVE) {
				if (movesBackward.size() > 0) {
					engine.getBoard().doMove(movesBackward.pop());
				}
				if (computerColor != 0 && engine.getBoard().getTurn() == (computerColor == 1)) {
					if (movesBackward.size() > 0) {
						engine.getBoard().doMove(movesBackward.pop());
					}
				}
			} else {
				return;
			}
			break;
		case MESSAGE_NEW_GAME:
			notify(R.string.new_game);
			status = STATUS_WAITING_USER_MOVE;

			chessBoard.resetClock();
			
			// Flipping here and saving below stores the new side in computerColorInt, so
			// alternation carries on across restarts.
			if (alternateColor) {
				computerColor = -computerColor;
			}
			setPlayerNames();
			engine.getBoard().startPosition();

			movesBackward.clear();

			saveState();
			break;
		case MESSAGE_REWIND:
			status = STATUS_WAITING_USER_MOVE;
			// Each undone move is pushed so fast forward can replay them in order. If the computer
			// plays white, the go check below starts a search at the start position.
			while (engine.getBoard().getMoveNumber() > 0) {
				if (engine.getBoard().getLastMove() != 0) {
					movesBackward.push(engine.getBoard().getLastMove());
				}
				engine.getBoard().undoMove();
			}
			break;
		case MESSAGE_FAST_FORWARD:
			if (status == STATUS_WAITING_USER_MOVE) {
				while (movesBackward.size() > 0) {
					engine.getBoard().doMove(movesBackward.pop());
				}
			} else {
				return;
			}
			break;
		case MESSAGE_HINT:
			// The go check below sees STATUS_HINTING and starts the infinite hint search on a
			// worker thread.
			if (status == STATUS_WAITING_USER_MOVE) {
				hintDialog.setMessage("...");
				hintDialog.show();
				status = STATUS_HINTING;
			}
			break;
		case MESSAGE_PGN:
			Date d = new Date(System.currentTimeMillis());
			// The suggested name is game_ followed by year, month, day, an underscore, hour and
			// minute, then .pgn.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmm");
			TextView textView = (TextView) pgnView.findViewById(R.id.PgnFileName);
			textView.setText("game_" + format.format(d) + ".pgn");
			if (!pgnDialog.isShowing()) {
				pgnDialog.show();
			}
			break;
		case MESSAGE_HINT_STOP:
			if (status == STATUS_HINTING) {
				// This move is passed to chessBoard.update as hintMove to be highlighted.
				hintMove = engine.getBestMove();
				status = STATUS_WAITING_USER_MOVE;
			}
			break;
		case MESSAGE_SETUP:
			// The result comes back in onActivityResult under SETUP_REQUEST.
			Intent intent = new Intent(getApplicationContext(), SetupBoardActivity.class);
			intent.putExtra("fen",engine.getBoard().getFen());
			startActivityForResult(intent, SETUP_REQUEST);
			break;
		}

		// Check end game and calculate go
		if (engine.getBoard().isEndGame() != 0) {
			status = STATUS_ENDGAME;
		}
		
		// On the computer's turn, status becomes THINKING and a search is started; this also
		// happens after back, rewind or redraw messages.
		if (status != STATUS_ENDGAME) {
			if (computerColor != 0
					&& (engine.getBoard().getTurn() == (computerColor == 1))) {
				status = STATUS_THINKING;
				go = true;
			} else if (status == STATUS_HINTING){
				// If the hint is released, go anyway
				go = true;
			}
		}

		// Update View
		if (computerColor == 1) {
			chessBoard.setUserColor(false);
		} else if (computerColor == -1) {
			chessBoard.setUserColor(true);
		} else {
			// When no side is played by the computer, the user colour follows the side to move.
			chessBoard.setUserColor(engine.getBoard().getTurn());
		}
		// The clock is stopped before redrawing and restarted only once a move has been played and
		// the game has not ended.
		chessBoard.stopClock();
		chessBoard.update(engine.getBoard().getFen(), engine.getBoard().getLastMove(),
				hintMove, status == STATUS_WAITING_USER_MOVE, true);
		if (status != STATUS_ENDGAME
				&& engine.getBoard().moveNumber >= 1) {
			chessBoard.startClock();
		}

		// Notify move, and save auto state
		if (notifyMove != 0) {
			notifyMove(engine.getBoard(), notifyMove, true);
			saveState();
		}
		// Go again
		if (go) {
			// A new thread runs run() with status no longer LOADING, so it takes the search
			// branch.
			searchCount++;
			thread = new Thread(this);
			thread.start();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_NEW, 0, R.string.menu_new).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_HINT, 0, R.string.menu_hint).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_PGN, 0, R.string.menu_pgn).setIcon(android.R.drawable.ic_menu_send);
		menu.add(0, MENU_SETUP, 0, R.string.menu_setup_board).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_NEW:
			showNewGameDialog();
			break;
		case MENU_HINT:
			// Hints can only start on the user's turn; otherwise an error notice is shown and no
			// message is sent.
			if (status == STATUS_WAITING_USER_MOVE) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_HINT));
			} else {
				notify(R.string.hint_error);
			}
			break;
		case MENU_PGN:
			handler.sendMessage(Message.obtain(handler, MESSAGE_PGN));
			break;
		case MENU_PREFERENCES:
			Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			startActivity(intent);
			break;
		case MENU_SETUP:
			handler.sendEmptyMessage(MESSAGE_SETUP);
			break;
		case MENU_EXIT:
			backButton();
			break;
		default:
			ret = false;
		}

		return ret;
	}

	private void showNewGameDialog() {
		// The dialog is built once; the spinner selections are refreshed from the preferences each
		// time it is shown.
		if (newGameDialog == null) {
			AlertDialog.Builder builder;
			LayoutInflater factory = LayoutInflater.from(this);
			builder = new AlertDialog.Builder(this);
			newGameView = factory.inflate(R.layout.offline_new_game, null);
			builder.setPositiveButton(R.string.new_game_button, this);
			builder.setNegativeButton(R.string.parameters_button, this);
			builder.setTitle(R.string.new_game);
			builder.setView(newGameView);
			newGameDialog = builder.create();

		}
		// Initialize parameters
		String opponent = sharedPrefs.getString("opponent", "alternate");
		String elo = sharedPrefs.getString("elo", "2100");
		String level = sharedPrefs.getString("level", "1");
		// Update dialog values
		int opponentPosition = TelbezaUtil.arrayPosition(
				getResources().getStringArray(R.array.opponent_values),
				opponent);
		int eloPosition = TelbezaUtil.arrayPosition(getResources()
				.getStringArray(R.array.elo_values), elo);
		int levelPosition = TelbezaUtil
				.arrayPosition(getResources().getStringArray(R.array.levels_values), level);
		((Spinner) newGameView.findViewById(R.id.NewGameOpponent))
				.setSelection(opponentPosition);
		((Spinner) newGameView.findViewById(R.id.NewGameElo))
				.setSelection(eloPosition);
		((Spinner) newGameView.findViewById(R.id.NewGameLevel))
				.setSelection(levelPosition);
		newGameDialog.show();
	}

	private void sendPgn(boolean send, String fileName) {
		try {
			String path;
			// A null name falls back to chess.pgn; the path is relative to the external storage
			// root.
			if (fileName == null) {
				path = "chess.pgn";
			} else {
				path = fileName;
			}

			File file = new File(Environment.getExternalStorageDirectory(), path);
			// An existing file is deleted and recreated so the new content fully replaces it. It
			// writes pgnString as last saved or loaded, not a fresh export of the board.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			try (FileWriter fos = new FileWriter(file)) {
				fos.append(pgnString);
			}

			if (send) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("application/x-chess-pgn");
				Uri uri = Uri.parse("file://" + file.getPath());
				intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				Intent chooser = Intent.createChooser(intent, "Choose Method");
				startActivity(chooser);
			} else {
				notify(R.string.pgn_saved);
			}
		} catch (Exception e) {
			e.printStackTrace();
			notify(R.string.error_pgn);
		}
	}

	public void doMove(int move) {
		// Board moves go through the handler so they are applied on the UI thread in order with
		// other commands.
		handler.sendMessage(Message.obtain(handler, MESSAGE_USER_MOVE, move, 0));
	}

	/**
	 * Called from the engine's thread, and from run() for a forced move; it forwards the move only
	 * while thinking or hinting.
	 */
	public void bestMove(int bestMove, int ponder) {
		// Stopping counts as best move too
		if (status == STATUS_HINTING || status == STATUS_THINKING) {
			handler.sendMessage(Message.obtain(handler, MESSAGE_COMPUTER_MOVE, bestMove, searchCount));
		}
	}

	public void info(SearchStatusInfo info) {
		if (status == STATUS_HINTING) {
			Log.d(TAG,info.getPv());
			try {
				float score;
				// Engine scores are in centipawns and are flipped to white's side: 150 with black
				// to move shows as -1.5, and positive values get a leading plus.
				if (chessBoard.getTurn())
					score = ((float) info.getScoreCp()) / 100;
				else 
					score = - ((float) info.getScoreCp()) / 100;
				handler.sendMessage(Message.obtain(handler,
						MESSAGE_HINT_UPDATE,
						getResources().getText(R.string.score).toString()+" "+(score>0?("+"+score):score)+": "+info.getPv()));
			} catch (Exception e) {
			}
		}
	}

	public void backMove() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_BACK));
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

	public void onClick(DialogInterface di, int i) {
		// Dialogs are told apart by identity, since this listener serves all three.
		if (di.equals(newGameDialog)) {
			// Read level, opponent and elo
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("opponent",
					getResources().getStringArray(R.array.opponent_values)[((Spinner) newGameView
							.findViewById(R.id.NewGameOpponent))
							.getSelectedItemPosition()]);
			editor.putString("elo",
					getResources().getStringArray(R.array.elo_values)[((Spinner) newGameView
							.findViewById(R.id.NewGameElo))
							.getSelectedItemPosition()]);
			editor.putString("level",
					getResources().getStringArray(R.array.levels_values)[((Spinner) newGameView
							.findViewById(R.id.NewGameLevel))
							.getSelectedItemPosition()]);
			editor.commit();
			updatePreferences();
			if (i == DialogInterface.BUTTON_POSITIVE) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_NEW_GAME));
			} else {
				// Refresh the board without changing the position
				handler.sendEmptyMessage(0);
			}
		} else if (di.equals(hintDialog)) {
			// Any button of the hint dialog ends the hint.
			handler.sendMessage(Message.obtain(handler, MESSAGE_HINT_STOP));
		} else if (di.equals(pgnDialog)) {
			// Only the positive button writes the file; the radio button picks sharing over plain
			// saving.
			if (i == DialogInterface.BUTTON_POSITIVE) {
				if (((RadioButton) pgnView.findViewById(R.id.PgnEmail))
						.isChecked()) {
					sendPgn(true, ((EditText) pgnView
							.findViewById(R.id.PgnFileName)).getText()
							.toString());
				} else {
					sendPgn(false, ((EditText) pgnView
							.findViewById(R.id.PgnFileName)).getText()
							.toString());
				}
			}
		}

	}
	

	/**
	 * Initializes the engine and restores the saved game when loading,
	 * otherwise starts the engine search when requested
	 */
	public void run() {
		// The loading path creates both parameter sets, builds the static engine if needed,
		// restores the saved game and clocks, applies preferences, then posts message 0 so update
		// draws the board and can start the computer's move.
		if (status == STATUS_LOADING) {
			searchParameters = new SearchParameters();
			hintSearchParameters = new SearchParameters();
			// Hints search with no time limit until the user closes the hint dialog.
			hintSearchParameters.setInfinite(true);
			synchronized (initEngineLock) {
				if (engine == null) {
					Config config = new Config();
					// The transposition table size is given in megabytes.
					config.setTranspositionTableSize(6); // 6 megas on startup
					config.setBook(new FileBook("/book_small.bin"));
					engine = new SearchEngineThreaded(config);
				}
				// Set on every load because the engine is shared, so callbacks reach the current
				// instance.
				engine.setObserver(this);
			}
			// If the activity stopped running during engine creation, loading ends here, leaving
			// status at LOADING.
			if (!running) {
				// Stopped ?
				return;
			}

			if (sharedPrefs != null) {
				// Set the last position
				pgnString = sharedPrefs.getString("pgn", null);
				Log.d(TAG, "setting pgn " + pgnString);
				try {
					// A missing or unreadable saved PGN is only logged; the board keeps whatever
					// position the engine already had.
					movesBackward.clear();
					pgn.setBoard(engine.getBoard(), pgnString);
				} catch (Exception e) {
					Log.d(TAG, "Error setting pgn " + e.toString());
				}
				chessBoard.setWhiteTime(sharedPrefs.getLong("whiteTime", 0));
				chessBoard.setBlackTime(sharedPrefs.getLong("blackTime", 0));
				chessBoard.setLastTime(sharedPrefs.getLong("lastTime", 0));
			}
			updatePreferences();
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			
			// Status must change before the message is posted, or update would discard it.
			status = STATUS_WAITING_USER_MOVE;
			handler.sendEmptyMessage(0);
		} else if (go) {
			if (status == STATUS_HINTING) {
				engine.go(hintSearchParameters);
			} else {
				int legalMoveCount = engine.getBoard().getLegalMoves(legalMoves);
				// With a single legal move, no search is run and the move is reported at once
				// through bestMove, which still sees STATUS_THINKING.
				if (legalMoveCount == 1) {
					Log.d(TAG, "Only one legal move, not thinking");
					bestMove(legalMoves[0], 0);
				} else {
					engine.go(searchParameters);	
				}
			}
		}
	}

	private void saveState() {
		// Serialize the game in local settings
		pgnString = pgn.getPgn(engine.getBoard(), chessBoard.getWhiteName(), chessBoard.getBlackName());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		Log.d(TAG,"Saving PGN:\n"+ pgnString);
		editor.putString("pgn", pgnString);
		editor.putLong("whiteTime", chessBoard.getWhiteTime());
		editor.putLong("blackTime", chessBoard.getBlackTime());
		editor.putLong("lastTime", chessBoard.getLastTime());
		editor.putInt("computerColorInt", this.computerColor);
		editor.commit();
	}

	public void backButton() {
		// The clock is stopped before the activity finishes.
		chessBoard.stopClock();
		finish();
	}
	
	/**
	 * Retrieves the activity result and sets the board position accordingly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	    switch (requestCode) {
	        case SETUP_REQUEST:
	            // Only RESULT_SET_BOARD is treated as a new position. The clocks are zeroed, the
	            // FEN is loaded into the engine board and the game is saved; the board is redrawn
	            // by the next message update handles.
	            if (resultCode==SetupBoardActivity.RESULT_SET_BOARD) {
	            	Log.d(TAG,"Returning from Setup");
	                chessBoard.stopClock();
	    			chessBoard.setWhiteTime(0);
	    			chessBoard.setBlackTime(0);
	                Log.d(TAG,"returning2 "+data.getExtras().get("fen"));
	    			engine.getBoard().setFen((String)data.getExtras().get("fen"));
	    			saveState();
	            }
	            break;
	        }
	    super.onActivityResult(requestCode, resultCode, data);
	}
}
