/*
 * Runs a chess puzzle screen: it picks a random game from a PGN asset chosen by the difficulty
 * preference, sets the board to that game's start position and checks each user move against the
 * recorded moves. Every board change goes through the Handler, so update applies changes on the
 * main thread in the order they were posted. User moves, menu choices and navigation buttons only
 * post messages. A worker thread in run() replays the solution by posting one move message every
 * 1.5 seconds while status stays STATUS_SHOWING_SOLUTION. The current problem PGN and the clock
 * times are kept in shared preferences across pauses, and the position can be handed to
 * OfflinePlayActivity for free play.
 */
package com.prireto.chessdroid.lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.Pgn;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.Random;

/**
 * Implements a problem mode with PGN problem files and lets playing the
 * actual position
 */
public class ProblemActivity extends ChessActivity implements MoveListener, DialogInterface.OnClickListener, Runnable {

	static final String TAG = "ProblemActivity";

	/**
	 * Menu item ids
	 */
	static final int MENU_NEXT = Menu.FIRST;
	static final int MENU_SHOW = Menu.FIRST + 1;
	static final int MENU_SOLUTION = Menu.FIRST + 2;
	static final int MENU_PLAY = Menu.FIRST + 3;
	static final int MENU_PREFERENCES = Menu.FIRST + 4;

	/**
	 * Message codes handled by update; each UI action becomes one of these, so board changes run
	 * on the handler's thread.
	 */
	static final int MESSAGE_USER_MOVE = 1;
	static final int MESSAGE_SHOW_SOLUTION = 2;
	static final int MESSAGE_SOLUTION_MOVE = 3;
	static final int MESSAGE_NEW_PROBLEM = 4;
	static final int MESSAGE_SHOW_PROBLEM = 5;
	static final int MESSAGE_BACKWARD = 6;
	static final int MESSAGE_FORWARD = 7;
	static final int MESSAGE_REWIND = 8;
	static final int MESSAGE_FAST_FORWARD = 9;
	static final int MESSAGE_PLAY = 10;


	/**
	 * Values of status. run keeps replaying only while status is STATUS_SHOWING_SOLUTION. The
	 * clock runs, and the view gets its extra update flag, only in STATUS_WAITING_SOLUTION.
	 */
	static final int STATUS_LOADING = 0;
	static final int STATUS_WAITING_SOLUTION = 1;
	static final int STATUS_SHOWING_SOLUTION = 2;
	static final int STATUS_SHOWING_SOLUTION_END = 3;

	Board board;
	Pgn pgn = new Pgn();

	ChessBoardView chessBoardView;

	int status;
	/**
	 * Index into pgn.getMoves() of the next solution move. It equals the number of solution moves
	 * applied to board since the start position, which the backward and rewind cases rely on to
	 * undo exactly those moves.
	 */
	int solutionMoveCounter = 0;

	Thread thread;
	/**
	 * Created on the main thread, so messages are delivered there; the worker thread posts through
	 * it instead of touching board itself.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			update(msg);
		}
	};

	String problemText;
	String problemPgn;
	/**
	 * When true, a correct user move starts automatic replay of the remaining solution moves.
	 */
	boolean playProblem;

	ProgressDialog loadingDialog;
	AlertDialog playDialog;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shown at once and dismissed after the first problem is displayed or on pause.
		this.loadingDialog = ProgressDialog.show(this, "", getResources()
				.getText(R.string.loading), true);
		this.loadingDialog.show();

		this.status = STATUS_LOADING;

		this.chessBoardView = ChessBoardViewFactory.create(this, this, LITE, false);

		this.chessBoardView.setClockCommon(true);

		// Placeholder start position until onResume loads a problem.
		this.chessBoardView.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 0", 0, 0, false, true);

		// Both buttons report to onClick, which acts only on the positive one.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setTitle(R.string.menu_problem_play_position);
		builder.setMessage(R.string.problem_play_position);
		playDialog = builder.create();

		if (LITE){
			MyAdManager.initialize(this);
	    	// Load Ads
	    	AdView adview = (AdView) findViewById(R.id.Ad);
			MyAdManager.loadAd(adview);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		chessBoardView.loadPreferences();

		// Restores the problem and clocks written by saveState; if none was saved, problemPgn
		// stays null and a new problem is drawn below.
		if (sharedPrefs!= null) {
			problemPgn = sharedPrefs.getString("problemPgn", null);
			chessBoardView.setWhiteTime(sharedPrefs.getLong("problemWhiteTime", 0));
			chessBoardView.setBlackTime(sharedPrefs.getLong("problemBlackTime", 0));
			chessBoardView.setLastTime(sharedPrefs.getLong("problemLastTime", 0));
			playProblem = sharedPrefs.getBoolean("problem_play", true);
		}

		// board outlives pause and resume, so a fresh Board is built only the first time.
		if (board == null) {
			board = new Board();
			board.startPosition();
		}

		// Posting instead of calling update directly lets onResume return before the problem is
		// parsed and shown.
		if (problemPgn == null) {
			handler.sendMessage(Message.obtain(handler, MESSAGE_NEW_PROBLEM));
		} else {
			handler.sendMessage(Message.obtain(handler, MESSAGE_SHOW_PROBLEM));
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// Interrupting the sleep in run throws InterruptedException there, which ends the replay
		// thread.
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}

		// Written before super.onPause so the next onResume finds the same problem and clock
		// times.
		saveState();
		super.onPause();
	}

	public void doMove(int move) {
		// The move code travels in arg1 and is checked against the solution in update.
		handler.sendMessage(Message.obtain(handler, MESSAGE_USER_MOVE, move, 0));
	}

	void update(Message msg) {
		// Messages that arrive before onResume has built the board are dropped.
		if (board == null) {
			return;
		}

		// Set non-zero by a case that plays a move; that move is passed to notifyMove at the end.
		int notifyMove = 0;

		switch (msg.what) {

		case MESSAGE_NEW_PROBLEM:
			status = STATUS_LOADING;
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			loadingDialog.show();
			newProblem();
			// Falls through to show the loaded problem

		case MESSAGE_SHOW_PROBLEM:
			// Any running replay is stopped, and showProblem resets board to the problem's start
			// position and the solution counter to 0.
			status = STATUS_WAITING_SOLUTION;
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}

			showProblem();

			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			Toast toast = Toast.makeText(getApplicationContext(), problemText, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			break;

		case MESSAGE_USER_MOVE:
			// User moves after the end of the solution are ignored. notifyMove is set before the
			// comparison, so the closing view refresh and notifyMove call also happen for a wrong
			// move, while board changes only on a match.
			if (solutionMoveCounter < pgn.getMoves().size()) {
				notifyMove = msg.arg1;
				// The recorded move text is resolved against the current board, so it must be read
				// before board.doMove changes the position.
				if (msg.arg1 == Move.getFromString(board, pgn.getMoves().get(solutionMoveCounter))) {
					notify(R.string.problem_right);

					board.doMove(notifyMove);
					solutionMoveCounter++;

					if (playProblem) {
						status = STATUS_SHOWING_SOLUTION;
						thread = new Thread(this);
						thread.start();
					}
				} else {
					notify(R.string.problem_not_right);
				}
			}
			break;

		case MESSAGE_SHOW_SOLUTION:
			status = STATUS_SHOWING_SOLUTION;
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}

			// Replay always restarts from the problem's start position, discarding the user's
			// progress.
			board.setFen(pgn.getFenStartPosition());
			solutionMoveCounter = 0;
			thread = new Thread(this);
			thread.start();
			break;

		case MESSAGE_SOLUTION_MOVE:
			if (solutionMoveCounter < pgn.getMoves().size()) {
				System.out.println(pgn.getMoves().get(solutionMoveCounter));
				// The counter advances inside this call after the move text is read. Once it
				// reaches the move count, the next message sets STATUS_SHOWING_SOLUTION_END, and
				// run stops on its next wake-up.
				notifyMove = Move.getFromString(board, pgn.getMoves().get(solutionMoveCounter++));

				board.doMove(notifyMove);
			} else {
				status = STATUS_SHOWING_SOLUTION_END;
			}
			break;

		case MESSAGE_BACKWARD:
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			status = STATUS_WAITING_SOLUTION;
			// At the start position nothing is undone, and the early return skips the view
			// refresh.
			if (solutionMoveCounter > 0) {
				board.undoMove();
				solutionMoveCounter--;
			} else {
				return;
			}
			break;

		case MESSAGE_FORWARD:
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			status = STATUS_WAITING_SOLUTION;
			if (solutionMoveCounter < pgn.getMoves().size()) {
				notifyMove = Move.getFromString(board, pgn.getMoves().get(solutionMoveCounter));
				board.doMove(notifyMove);
				solutionMoveCounter++;
			} else {
				return;
			}
			break;

		case MESSAGE_REWIND:
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			status = STATUS_WAITING_SOLUTION;
			// Undoes every applied solution move; with solutionMoveCounter at 3, undoMove runs
			// three times and board is back at the problem's start position.
			while (solutionMoveCounter > 0) {
				board.undoMove();
				solutionMoveCounter--;
			}

			break;

		case MESSAGE_FAST_FORWARD:
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			status = STATUS_WAITING_SOLUTION;

			// Applies the remaining moves one by one, each resolved against the position left by
			// the previous one. notifyMove ends as the last move applied, or stays 0 if the board
			// was already at the end.
			while (solutionMoveCounter < pgn.getMoves().size()) {
				notifyMove = Move.getFromString(board, pgn.getMoves().get(solutionMoveCounter));
				board.doMove(notifyMove);
				solutionMoveCounter++;
			}

			break;

		case MESSAGE_PLAY:
			// Writes the current position and fresh game settings into shared preferences, then
			// starts OfflinePlayActivity and finishes this screen.
			SharedPreferences.Editor editor = sharedPrefs.edit();

			// Start the board from the current position
			board.setFen(board.getFen());

			// Create PGN
			Pgn pgn = new Pgn();
			// This local pgn hides the field, so the problem's parsed data is left untouched.
			editor.putString("pgn", pgn
					.getPgn(board, chessBoardView.getWhiteName(), chessBoardView.getBlackName()));

			editor.putLong("whiteTime", 0);
			editor.putLong("blackTime", 0);
			editor.putLong("lastTime", 0);
			// 1 when getTurn() is false, otherwise -1.
			editor.putInt("computerColorInt", !board.getTurn() ? 1 : -1);
			editor.putString("opponent", "alternate");

			editor.commit();

			// Launch the offline play
			Intent offlinePlayIntent = new Intent(getApplicationContext(),
					OfflinePlayActivity.class);

			startActivity(offlinePlayIntent);
			finish();
			break;
		}

		// Update ChessBoardView
		chessBoardView.stopClock();
		// Runs after every case except the early returns. The clock is stopped first and restarted
		// only while the user is expected to find the solution.
		chessBoardView.update(board.getFen(), board.getLastMove(), 0, status == STATUS_WAITING_SOLUTION, true);
		if (status == STATUS_WAITING_SOLUTION){
			chessBoardView.startClock();
		}

		if (notifyMove != 0) {
			notifyMove(board, notifyMove);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Problem mode menu items
		menu.add(Menu.NONE, MENU_NEXT, Menu.NONE, R.string.menu_problem_next)
				.setIcon(android.R.drawable.ic_menu_add);

		menu.add(Menu.NONE, MENU_SHOW, Menu.NONE, R.string.menu_problem_show)
		.setIcon(android.R.drawable.ic_menu_view);

		menu.add(Menu.NONE, MENU_SOLUTION, Menu.NONE, R.string.menu_problem_solution)
				.setIcon(android.R.drawable.ic_menu_help);

		menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.menu_problem_play_position)
		.setIcon(android.R.drawable.ic_menu_share);

		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_NEXT:
			// Each item posts a message and leaves the work to update; MENU_PLAY asks for
			// confirmation first.
			handler.sendMessage(Message.obtain(handler, MESSAGE_NEW_PROBLEM));
			return true;

		case MENU_SHOW:
			handler.sendMessage(Message.obtain(handler, MESSAGE_SHOW_PROBLEM));
			return true;
			
		case MENU_SOLUTION:
			handler.sendMessage(Message.obtain(handler, MESSAGE_SHOW_SOLUTION));
			return true;

		case MENU_PLAY:
			playDialog.show();
			return true;

		case MENU_PREFERENCES:
			Intent preferencesIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
			startActivity(preferencesIntent);
			return true;

		}
		return false;
	}

	void newProblem() {
		loadingDialog.show();

		String level=sharedPrefs.getString("problem_level", "easy");

		String problemFile;
		int problemCount;

		// Any level other than medium or hard falls back to the easy file. The count sets the
		// range the random index is drawn from.
		if ("medium".equals(level)){
			problemFile="problems_medium.pgn";
			problemCount=928;
		} else if ("hard".equals(level)){
			problemFile="problems_hard.pgn";
			problemCount=1666;
		} else {
			problemFile="problems_easy.pgn";
			problemCount=311;
		}

		Random r = new Random(System.currentTimeMillis());
		// The index falls in [0, problemCount); for example, with 311 easy problems and nextFloat
		// 0.5, floor(155.5) picks game 155.
		int problemNumber = (int) Math.floor(r.nextFloat() * problemCount);
		Pgn pgn = new Pgn();

		try {
			// If opening the asset throws IOException, the trace is printed and problemPgn keeps
			// its previous value.
			problemPgn = pgn.getGameNumber(getAssets().open(problemFile), problemNumber);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A new problem starts from its first solution move with a reset clock.
		solutionMoveCounter = 0;
		this.chessBoardView.resetClock();
	}

	private void showProblem() {
		// Fills the shared pgn field, which the move cases in update read from afterwards. The
		// user plays the side to move in the start position.
		pgn.parsePgn(problemPgn);
		board.setFen(pgn.getFenStartPosition());
		solutionMoveCounter = 0;

		// Update ChessBoardView
		chessBoardView.setWhiteName(pgn.getWhite());
		chessBoardView.setBlackName(pgn.getBlack());
		chessBoardView.setUserColor(board.getTurn());

		StringBuffer sb = new StringBuffer();
		sb.append(pgn.getWhite());
		sb.append(" - ");
		sb.append(pgn.getBlack());
		sb.append("\n");
		// PGN marks unknown tag values with '?', so those placeholders are stripped from event,
		// round and date.
		sb.append(pgn.getEvent().replace("?", ""));
		sb.append(" ");
		sb.append(pgn.getRound().replace("?", ""));
		sb.append(" ");
		sb.append(pgn.getDate().replace(".??.??", "").replace("????", ""));
		sb.append("\n");

		// The goal line comes from the result and the side to move; for example, result 1-0 with
		// getTurn() true gives problem_white_win. Any other combination falls back to the fixed
		// text.
		if ("1-0".equals(pgn.getResult()) && (board.getTurn())) {
			sb.append(getResources().getText(R.string.problem_white_win).toString());
		} else if ("0-1".equals(pgn.getResult()) && (!board.getTurn())) {
			sb.append(getResources().getText(R.string.problem_black_win).toString());
		} else if ("1/2-1/2".equals(pgn.getResult()) && (board.getTurn())) {
			sb.append(getResources().getText(R.string.problem_white_draw).toString());
		} else if ("1/2-1/2".equals(pgn.getResult()) && (!board.getTurn())) {
			sb.append(getResources().getText(R.string.problem_black_draw).toString());
		} else {
			sb.append("Find Best Move");
		}

		sb.append("\n");
		sb.append(getResources().getText(R.string.problem_find));

		problemText = sb.toString();
	}

	/**
	 * Sleeps before each check, so the first replayed move appears 1.5 seconds after start. The
	 * loop ends when status leaves STATUS_SHOWING_SOLUTION or when the thread is interrupted.
	 */
	public void run() {
		try {
			while (true) {
				Thread.sleep(1500);
				if (status != STATUS_SHOWING_SOLUTION) {
					break;
				}
				handler.sendMessage(Message.obtain(handler, MESSAGE_SOLUTION_MOVE));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onPause and onSaveInstanceState; writes the keys onResume reads back.
	 */
	private void saveState() {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("problemPgn", problemPgn);
		editor.putLong("problemWhiteTime", chessBoardView.getWhiteTime());
		editor.putLong("problemBlackTime", chessBoardView.getBlackTime());
		editor.putLong("problemLastTime", chessBoardView.getLastTime());

		editor.commit();
	}

	@Override
	public void backMove() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_BACKWARD));
	}

	@Override
	public void forwardMove() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_FORWARD));
	}

	@Override
	public void rewindMoves() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_REWIND));
	}

	@Override
	public void fastForwardMoves() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_FAST_FORWARD));
	}

	@Override
	public void backButton() {
		this.chessBoardView.stopClock();
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (playDialog.equals(dialog)) {
			// BUTTON1 is the positive (yes) button; no just closes the dialog.
			if (which == AlertDialog.BUTTON1) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_PLAY));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState();
	}	
}
