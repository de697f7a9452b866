/*
 * Runs an offline chess game against the engine or between two humans on one device. Every game
 * change travels as a Message through handler into update(), which runs on the UI thread, applies
 * the move or navigation, decides whether the engine must search, redraws the board and then
 * starts a worker Thread running run(). When status is STATUS_LOADING, run() does the first load:
 * engine, saved PGN, clocks and preferences. Otherwise run() saves state and starts engine.go(),
 * and the engine answers through bestMove() and info(), which post messages back. The status
 * field, together with go and notifyMove, is the shared state that decides which messages take
 * effect.
 */
package com.prireto.chessdroid.lite;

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
import android.widget.TextView;

import com.prireto.chess.Config;
import com.prireto.chess.Move;
import com.prireto.chess.Pgn;
import com.prireto.chess.book.FileBook;
import com.prireto.chess.search.SearchEngineThreaded;
import com.prireto.chess.search.SearchObserver;
import com.prireto.chess.search.SearchParameters;
import com.prireto.chess.search.SearchStatusInfo;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;

/**
 * Acts as its own board MoveListener, engine SearchObserver, worker Runnable and dialog click
 * listener, so every input source ends up as a handler message.
 */
public class OfflinePlayActivity extends ChessActivity implements SearchObserver,
		MoveListener, Runnable, DialogInterface.OnClickListener {
	static final String TAG = "OfflinePlayActivity";

	/**
	 * Set on every onResume(). While it holds, update() drops all messages and onPause() does not
	 * touch the engine, which may still be null.
	 */
	static final int STATUS_LOADING = 0;
	/** Waiting user move */
	static final int STATUS_WAITING_USER_MOVE = 1;
	/** Hinting a user move */
	static final int STATUS_HINTING = 2;
	/** Waiting for computer move */
	static final int STATUS_THINKING = 3;
	/** Game Finished */
	static final int STATUS_ENDGAME = 4;
	/**
	 * Set while the engine is being stopped. bestMove() then posts nothing, so a move found at
	 * cancellation is never played.
	 */
	static final int STATUS_STOPPING = 5;
	
	/** Messages */
	static final int MESSAGE_USER_MOVE = 1;
	/**
	 * Also carries a book move found during a hint search, which update() shows in hintDialog
	 * instead of playing.
	 */
	static final int MESSAGE_COMPUTER_MOVE = 2;
	static final int MESSAGE_BACK = 3;
	static final int MESSAGE_FORWARD = 4;
	static final int MESSAGE_NEW_GAME = 5;
	static final int MESSAGE_REWIND = 6;
	static final int MESSAGE_FAST_FORWARD = 7;
	static final int MESSAGE_HINT = 8;
	static final int MESSAGE_PGN = 9;
	static final int MESSAGE_HINT_UPDATE = 10;
	static final int MESSAGE_HINT_STOP = 11;

	static final int MENU_HINT = Menu.FIRST;
	static final int MENU_NEW = Menu.FIRST + 1;
	static final int MENU_PGN = Menu.FIRST + 2;
	static final int MENU_SETUP = Menu.FIRST + 3;
	static final int MENU_PREFERENCES = Menu.FIRST + 4;
	
    static final int SETUP_REQUEST = 1;

	SearchParameters searchParameters;
	/**
	 * Infinite search used for hints; it runs until an update() call stops the engine.
	 */
	SearchParameters hintSearchParameters;
	/**
	 * Static, so the engine and its board survive activity recreation; run() builds it only when
	 * still null.
	 */
	static SearchEngineThreaded engine;

	ProgressDialog loadingDialog;
	AlertDialog newGameDialog;
	AlertDialog pgnDialog;
	AlertDialog hintDialog;
	
	ChessBoardView chessBoardView;
	Pgn pgn;

	String pgnString;
	View pgnView;

	/**
	 * Set by update() to ask the next worker run() to start a search; it is read on the worker
	 * thread.
	 */
	boolean go = false;
	/**
	 * Move just played by update(), or 0. A nonzero value makes run() save state and update()
	 * report the move to notifyMove().
	 */
	int notifyMove = 0;
	int status;
	int engineElo;
	Thread thread;

	// Stack of moves to push forward
	static Stack<Integer> movesBackward = new Stack<Integer>();
	
	// Color played by the computer: 1 whites, -1 blacks, 0 none
	int computerColor = 0;
	boolean alternateColor = false;

	// Processes all game messages on the UI thread
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			update(msg);
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Shown until run() finishes loading; it is dismissed there or in onPause().
        loadingDialog = ProgressDialog.show(this, "" , getString(R.string.loading), true , true);
        loadingDialog.show();
        
        chessBoardView = ChessBoardViewFactory.create(this, this, LITE, false);
        
        // One builder is reused, so each later dialog inherits earlier settings: newGameDialog
        // keeps the yes button, and pgnDialog keeps both yes and no. All three are non-cancelable
        // and report clicks to onClick().
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_yes, this);
        builder.setTitle(R.string.hint_think);
        builder.setMessage(R.string.hint_think);
        hintDialog = builder.create();
        
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.dialog_no, this);
        builder.setTitle(R.string.new_game);
        builder.setMessage(R.string.dialog_new_game);
        newGameDialog = builder.create();
        
        pgnView = LayoutInflater.from(this).inflate(R.layout.pgn, null);
        builder.setView(pgnView);
        builder.setTitle(R.string.menu_pgn);
        // Clears the message set for newGameDialog so only the inflated PGN view shows.
        builder.setMessage(null);
        pgnDialog = builder.create();
        
        // Handle PGN games
        pgn = new Pgn();

        if (LITE) {
        	// Initialize MyAdManager class
        	MyAdManager.initialize(this);
        	MyAdManager.loadAd((AdView) findViewById(R.id.Ad));  
        }

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads through run(), which recreates the search parameters, reattaches
		// the observer and restores the saved game.
		status = STATUS_LOADING;
		
		// Load preferences and start the loading thread
		chessBoardView.loadPreferences();

        // Loading runs off the UI thread; run() ends it by posting an empty message.
        thread = new Thread(this);
        thread.start();
	}
	
	@Override
	protected void onPause() {
		if (status != STATUS_LOADING) {
			// Marking STOPPING before stop() makes bestMove() ignore the result of the aborted
			// search.
			status = STATUS_STOPPING;
			engine.stop();			
		}
		
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
        super.onPause();
	}
	
	void updatePreferences() {
		// The level preference is in seconds; level 3 gives 3000 ms per computer move.
		searchParameters.setMoveTime(Integer.valueOf(
				sharedPrefs.getString("level", "1")) * 1000);
		
		// Opponent: whites, blacks, humans or alternating colors in successive games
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
			alternateColor = true;
			// Reuses the color stored by saveState(). A stored 0, from a humans game, becomes -1,
			// so alternating mode always starts with the computer on one side.
			computerColor = sharedPrefs.getInt("computerColorInt", -1);
			if (computerColor == 0) {
				computerColor = -1;
			}
		}
		
		engineElo = Integer.valueOf(sharedPrefs.getString("elo", "2100"));
		Log.d(TAG, "Setting elo " + engineElo);
		
		// Strength scales linearly with elo. For elo 2100, (2100-500)*100/1600 = 100 is used for
		// knowledge and book, and 88-88 = 0 is passed to setRand. For elo 1300 the values are 50
		// and 88-44 = 44.
		int kPercentage = (engineElo - 500) * 100 / (2600 - 1000);
		int bookPercentage = (engineElo - 500) * 100 / (2600 - 1000);
		int ePercentage = 88 - (engineElo - 500) * 88 / (2600 - 1000);
		
		engine.getConfig().setEvaluator("experimental");
		engine.getConfig().setRand(ePercentage);
		engine.getConfig().setUseBook(true);
		engine.getConfig().setBookKnowledge(bookPercentage);
		engine.getConfig().setEvalPawnStructure(kPercentage);
		engine.getConfig().setEvalPassedPawns(kPercentage);
		engine.getConfig().setEvalKingSafety(kPercentage);
		engine.getConfig().setEvalMobility(kPercentage);
		engine.getConfig().setEvalPositional(kPercentage);
		engine.getConfig().setEvalCenter(kPercentage);
		
		setPlayerNames();
	}
	
	/**
	 * Titles are cleared. The computer side shows the player_android label with engineElo; a human
	 * side shows the stored name, or the player_human label when that name is empty.
	 */
	private void setPlayerNames() {
		chessBoardView.setWhiteTitle(null);
		chessBoardView.setBlackTitle(null);
		
		// Computer player
		if (computerColor == 1) {
			chessBoardView.setWhiteName(getResources().getText(R.string.player_android).toString());
			chessBoardView.setWhiteElo(String.valueOf(engineElo));
		} else { // Human player
			String name = sharedPrefs.getString("human_white_name", "");
			chessBoardView.setWhiteName("".equals(name) ? 
					getResources().getText(R.string.player_human).toString() : name);
			chessBoardView.setWhiteElo(null);
		}

		// Computer player
		if (computerColor == -1) {
			chessBoardView.setBlackName(getResources().getText(R.string.player_android).toString());
			chessBoardView.setBlackElo(String.valueOf(engineElo));
		} else { // Human player
			String name = sharedPrefs.getString("human_black_name", "");
			chessBoardView.setBlackName("".equals(name) ? 
					getResources().getText(R.string.player_human).toString() : name);
			chessBoardView.setBlackElo(null);
		}
	}

	/**
	 * Central state machine, run only on the UI thread via handler. After applying the message it
	 * checks for game end, decides whether the computer must move or a hint search must run, and
	 * redraws board and clock. It then starts a worker thread if a move was made or a search is
	 * needed.
	 */
	void update(Message msg) {
		// If busy skip
		if (status == STATUS_LOADING || status == STATUS_STOPPING || engine == null) {
			return;
		}
		
		// Hint updates only change the dialog text and must not stop the running hint search, so
		// they return before the stop below.
		if (msg.what == MESSAGE_HINT_UPDATE) {
			hintDialog.setMessage((String) msg.obj);
			return;
		} else if (status == STATUS_HINTING && msg.what == MESSAGE_COMPUTER_MOVE) {
			hintDialog.setMessage(getResources().getText(R.string.book).toString() + 
					": " + Move.toString(msg.arg1));
			return;
		}
		
		// The worker started by the last update reads go and notifyMove and saves the board, so
		// it ends before they are reset or the board changes. It only saves and starts a search.
		if (thread != null && thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}

		// If this engine is searching, stop it
		if (engine.isSearching()) {
			// Status is STOPPING only while stop() runs, so the aborted search's bestMove() is
			// dropped; the old status is then restored for the switch.
			int statusOld = status;
			status = STATUS_STOPPING;
			engine.stop();
			status = statusOld;
		}

		go = false;
		notifyMove = 0;
		int hintMove = 0;

		switch (msg.what) {
		
		// User playing
		case MESSAGE_USER_MOVE:
			// A user move is accepted only while waiting for one. Otherwise update() returns early
			// and the board is not redrawn.
			if (status == STATUS_WAITING_USER_MOVE) {
				System.out.println("doMove "+Move.toStringExt(msg.arg1));
				engine.getBoard().doMove(msg.arg1);
				notifyMove = msg.arg1;
				// Invalidate future moves
				movesBackward.clear();

				if (computerColor == 0) {
					status = STATUS_WAITING_USER_MOVE;
				}
			} else {
				return;
			}
			break;
			
		// ComputerPlaying
		case MESSAGE_COMPUTER_MOVE:
			// Only a search started in STATUS_THINKING may play on the board.
			if (status == STATUS_THINKING) {
				engine.getBoard().doMove(msg.arg1);
				status = STATUS_WAITING_USER_MOVE;
				notifyMove = msg.arg1;
				// Invalidate future moves
				movesBackward.clear();
			} else {
				return;
			}
			break;
			
		// Going back undoes one move and, against the computer, a second one when the computer
		// would be to move, so the user regains the turn. Example: user white, after 1.e4 e5, Back
		// undoes e5 and then e4. Each undone move is pushed onto movesBackward.
		case MESSAGE_BACK:
			status = STATUS_WAITING_USER_MOVE;
			// Push the move to the future line
			if (engine.getBoard().getLastMove() != 0) {
				movesBackward.push(engine.getBoard().getLastMove());
			}
			engine.getBoard().undoMove();

			// If computer playing don't allow current user to move
			if (computerColor != 0 && new Boolean(engine
					.getBoard().getTurn()).equals(computerColor == 1)) {
				// Push the move to the future line
				if (engine.getBoard().getLastMove() != 0) {
					movesBackward.push(engine.getBoard().getLastMove());
				}					
				engine.getBoard().undoMove();
			}
			break;
			
		// Replays from movesBackward, mirroring MESSAGE_BACK: a second move is redone when the
		// computer would otherwise be to move. With an empty stack the position stays the same.
		case MESSAGE_FORWARD:
			if (status == STATUS_WAITING_USER_MOVE) {
				if (movesBackward.size() > 0) {
					engine.getBoard().doMove(movesBackward.pop());
				}
				// If computer playing don't allow current user to move
				if (computerColor != 0 && new Boolean(engine
						.getBoard().getTurn()).equals(computerColor == 1)) {
					if (movesBackward.size() > 0) {
						engine.getBoard().doMove(movesBackward.pop());
					}
				}
			} else {
				return;
			}
			break;
			
		// Undoes everything back to move 0, pushing each move so MESSAGE_FAST_FORWARD can replay
		// them in order.
		case MESSAGE_REWIND:
			status = STATUS_WAITING_USER_MOVE;

			// Undo all moves
			while (engine.getBoard().getMoveNumber() > 0) {
				// Push the move to the future line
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

		// With alternating colors the computer switches sides each new game; saveState() then
		// persists the new computerColor.
		case MESSAGE_NEW_GAME:
			notify(R.string.new_game);
			status = STATUS_WAITING_USER_MOVE;
			chessBoardView.resetClock();

			if (alternateColor) {
				computerColor = -computerColor;					
			}
			
			setPlayerNames();
			engine.getBoard().startPosition();
			movesBackward.clear();
			
			saveState();
			break;

		// Only sets STATUS_HINTING. The code after the switch sets go, and the worker thread
		// starts the infinite hint search.
		case MESSAGE_HINT:
			if (status == STATUS_WAITING_USER_MOVE) {
				hintDialog.setMessage("...");
				hintDialog.show();
				
				status = STATUS_HINTING;
			}
			break;
			
		case MESSAGE_HINT_STOP:
			if (status == STATUS_HINTING) {
				// The engine was already stopped above, so this best move is final; it is passed
				// to the board view as hintMove.
				hintMove = engine.getBestMove();
				status = STATUS_WAITING_USER_MOVE;
			}
			break;
			
		case MESSAGE_PGN:
			// Suggests a file name built from the current time in yyyyMMdd_HHmm form, which the
			// user can edit before saving.
			Date d = new Date(System.currentTimeMillis());
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmm");
			
			((TextView)pgnView.findViewById(R.id.PgnFileName)).setText(
					"game_" + format.format(d) + ".pgn");
			if (!pgnDialog.isShowing()) {
				pgnDialog.show();
			}
			break;
		}

		// Check game over
		if (engine.getBoard().isEndGame() != 0) {
			status = STATUS_ENDGAME;
		}
			
		// What to do next
		if (status != STATUS_ENDGAME) {
			// Computer move
			if (computerColor != 0 && 
					(new Boolean(engine.getBoard().getTurn()).equals(computerColor == 1))) {
				// getTurn() is compared with computerColor == 1, so the computer searches whenever
				// its side is to move after any message, including the empty message posted after
				// loading.
				status = STATUS_THINKING;
				go = true;
			} else // Start hinting process
			if (status == STATUS_HINTING) {
				go = true;
			}
			
		}
		
		// Update status of boardViews
		if (computerColor == 1) {
			// Against the computer the user always plays the other color; with two humans the
			// board follows the side to move.
			chessBoardView.setUserColor(false);
		} else if (computerColor == -1) {
			chessBoardView.setUserColor(true);
		} else {
			// Both user
			chessBoardView.setUserColor(engine.getBoard().getTurn());
		}
		
			
		chessBoardView.stopClock();
		// The board accepts user input only when status is STATUS_WAITING_USER_MOVE.
		chessBoardView.update(engine.getBoard().getFen(), engine.getBoard()
				.getLastMove(), hintMove, (status == STATUS_WAITING_USER_MOVE), true);

		// Start the clock automatic
		if (status != STATUS_ENDGAME && engine.getBoard().moveNumber >= 1) {
			// The clock runs only once a move exists and the game is not over; it was stopped
			// above before the redraw.
			chessBoardView.startClock();
		}

		// Notify move to user input methods
		if (notifyMove != 0) {
			notifyMove(engine.getBoard(), notifyMove);
		}

		// The worker run() saves the game when notifyMove is set and starts engine.go() when go is
		// set.
		if (notifyMove != 0 || go) {
			thread = new Thread(this);
			thread.start();
		}
	}


	/* MENU */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_HINT, Menu.NONE, R.string.menu_hint)
				.setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MENU_NEW, Menu.NONE, R.string.menu_new)
				.setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENU_PGN, Menu.NONE, R.string.menu_pgn)
				.setIcon(android.R.drawable.ic_menu_send);
		menu.add(Menu.NONE, MENU_SETUP, Menu.NONE, R.string.menu_setup_board)
				.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_HINT: 
			// Hints are refused while the engine is thinking, hinting or the game is over.
			if (status == STATUS_WAITING_USER_MOVE) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_HINT));
			} else {
				notify(R.string.hint_error);
			}
			break;
			
		case MENU_NEW:
			newGameDialog.show();
			break;

		case MENU_PGN:
			handler.sendMessage(Message.obtain(handler, MESSAGE_PGN));
			break;
			
		case MENU_PREFERENCES: {
			Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			startActivity(intent);
			break;
		}
			
		case MENU_SETUP: {
			// The position is handed over through the static SetupBoardActivity.fen field and read
			// back from it in onActivityResult().
			SetupBoardActivity.fen = engine.getBoard().getFen();
			
			Intent intent = new Intent(getApplicationContext(),	SetupBoardActivity.class);
	        startActivityForResult(intent, SETUP_REQUEST);
			break;
			
		}
			
		default:
			res = false;
		}
		
		return res;
	}


	private void sendPgn(boolean email, String filename) {
		try {
			// The default name is used for the email path, where no filename is passed.
			String realFileName = "telbeza_chess.pgn";
			if (filename != null) {
				realFileName = filename;
			}
			
			File file = new File(Environment.getExternalStorageDirectory(),
					realFileName);
			// Any existing file with that name is replaced. The content is pgnString as last set
			// by saveState() or loading, not rebuilt here.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			
			FileWriter fos = new FileWriter(file);
			try {
				fos.append(pgnString);
			} finally {
				fos.close();
			}
			if (email) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/x-chess-pgn");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
						+ file.getPath()));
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

	// MoveListener
	public void doMove(int move) {
		// Board moves are posted rather than applied, so they reach update() on the UI thread.
		handler.sendMessage(Message.obtain(handler, MESSAGE_USER_MOVE, move, 0));
	}

	// SearchObserver
	public void bestMove(int bestMove, int ponder) {
		// Process it only while hinting or thinking
		if (status == STATUS_HINTING || status == STATUS_THINKING) {
			// Called from the engine's side; posting hands the move to update() on the UI thread.
			handler.sendMessage(Message.obtain(handler, MESSAGE_COMPUTER_MOVE, bestMove, 0));
		}
	}
	public void info(SearchStatusInfo info) {
		if (status == STATUS_HINTING) {
			Log.d(TAG, info.getPv());
			try {
				// The posted text holds the centipawn score, negated when chessBoardView.getTurn()
				// is false, followed by the principal variation.
				handler.sendMessage(Message.obtain(handler,
						MESSAGE_HINT_UPDATE, 
						getResources().getText(R.string.score).toString() + " " +
							(chessBoardView.getTurn() ? info.getScoreCp() : -info.getScoreCp()) + ": " + info.getPv()));
			} catch (Exception e) {
			}
		}
	}

	public void backMove() {
		handler.sendMessage(Message.obtain(handler,	MESSAGE_BACK));
	}

	public void forwardMove() {
		handler.sendMessage(Message.obtain(handler,	MESSAGE_FORWARD));
	}

	public void rewindMoves() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_REWIND));
	}
	public void fastForwardMoves() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_FAST_FORWARD));
	}

	// AlertDialog CallBack
	public void onClick(DialogInterface dialog, int which) {
		// Dialogs share this listener and are told apart by identity; any button on hintDialog
		// ends the hint.
		if (dialog.equals(newGameDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				handler.sendMessage(Message.obtain(handler,	MESSAGE_NEW_GAME));
			}
		} else if (dialog.equals(hintDialog)) {
			handler.sendMessage(Message.obtain(handler,	MESSAGE_HINT_STOP));
		} else if (dialog.equals(pgnDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Email uses the default file name; otherwise the name typed in the PgnFileName
				// field is used.
				if (((RadioButton)pgnView.findViewById(R.id.PgnEmail)).isChecked()) {
					sendPgn(true, null);
				} else {
					sendPgn(false, ((EditText)pgnView.findViewById(R.id.PgnFileName)).getText().toString());
				}
			}
		}
	}

	// Runnable
	public void run() {
		// The same Runnable does two jobs, chosen by status: first-time loading, or the save and
		// search start requested by update().
		if (status == STATUS_LOADING) {
			searchParameters = new SearchParameters();
			hintSearchParameters = new SearchParameters();
			hintSearchParameters.setInfinite(true);
			
			// Loaders of a paused or recreated screen build the static engine one at a time, and
			// one interrupted by onPause stops before taking the observer from the next screen.
			synchronized (OfflinePlayActivity.class) {
				if (engine == null) {
					Config config = new Config();
					config.setTranspositionTableSize(6);
					config.setBook(new FileBook("/book_small.bin"));
					engine = new SearchEngineThreaded(config);
				}
				if (Thread.interrupted()) {
					return;
				}
		        engine.setObserver(this);
			}
	        
	        // Restore the saved game
			if (sharedPrefs != null) {
				pgnString = sharedPrefs.getString("pgn", null);
				Log.d(TAG, "setting pgn " + pgnString);
				try {
					movesBackward.clear();
					// Parsing failures are only logged, so loading continues with the clocks and
					// preferences.
					pgn.setBoard(engine.getBoard(), pgnString);
				} catch (Exception e) {
					Log.d(TAG, "Error setting pgn " + e.toString());
				}
				
				chessBoardView.setWhiteTime(sharedPrefs.getLong("whiteTime", 0));
				chessBoardView.setBlackTime(sharedPrefs.getLong("blackTime", 0));
				chessBoardView.setLastTime(sharedPrefs.getLong("lastTime", 0));
				
			}

			updatePreferences();

	        if (loadingDialog.isShowing()) {
	        	loadingDialog.dismiss();
	        }
			// Status changes before the empty message so update() no longer skips it. update()
			// then refreshes the board and starts the computer if it is to move.
			status = STATUS_WAITING_USER_MOVE;
	        handler.sendEmptyMessage(0);
		} else {
			// Move, save Preferences
			if (notifyMove != 0) {
				// Saving after every played move lets run() restore the game on the next resume.
				saveState();
			}

			if (go) {
				// Status was set by update() before this thread started, so it picks the infinite
				// hint search or the timed move search.
				if (status == STATUS_HINTING) {
					engine.go(hintSearchParameters);
				} else {
					engine.go(searchParameters);
				}
			}
		}
	}
	
	private void saveState() {
		// Skipped while loading, before the saved game has been restored.
		if (status != STATUS_LOADING) {
			pgnString = pgn.getPgn(engine.getBoard(), 
					chessBoardView.getWhiteName(), chessBoardView.getBlackName());
			
			SharedPreferences.Editor editor = sharedPrefs.edit();
			Log.d(TAG, "Saving PGN:\n" + pgnString);
			editor.putString("pgn", pgnString);
			editor.putLong("whiteTime", chessBoardView.getWhiteTime());
			editor.putLong("blackTime", chessBoardView.getBlackTime());
			editor.putLong("lastTime", chessBoardView.getLastTime());
			// Stored so alternating colors continue across restarts; updatePreferences() reads it
			// back.
			editor.putInt("computerColorInt", computerColor);
			editor.commit();
		}
	}

	public void backButton() {
		chessBoardView.stopClock();
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case SETUP_REQUEST:
        	// Result code returned by the setup board screen when done
        	if (resultCode == SetupBoardActivity.RESULT_SET_BOARD) {
        		Log.d(TAG, "Returning from Setup");
				chessBoardView.stopClock();
				chessBoardView.setWhiteTime(0);
				chessBoardView.setBlackTime(0);
				// The position edited in SetupBoardActivity replaces the game; both clocks restart
				// at zero and the state is saved at once.
				engine.getBoard().setFen(SetupBoardActivity.fen);
				saveState();
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

}
