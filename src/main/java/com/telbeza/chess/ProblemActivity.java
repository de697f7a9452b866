/*
 * Runs a chess problem trainer. It loads one problem's PGN from a raw resource picked by the saved
 * difficulty level, sets the board to the problem's start position, and checks each user move
 * against the next move of the recorded solution. Every change to the board goes through the
 * handler, which passes messages to update only while running is set. Update then redraws the
 * board and restarts the clock only in waiting status. A background thread started from update
 * posts one solution move every 1.5 seconds while status stays at showing solution. The problem
 * PGN and clock times are saved to shared preferences on pause and read back on resume.
 */
package com.telbeza.chess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.Pgn;

/**
 * Shows a position with a solution, and see if the user finds the best move
 * 
 */
public class ProblemActivity extends ChessActivity implements MoveListener, DialogInterface.OnClickListener, Runnable {
	static final String TAG = "ProblemActivity";

	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	static final int MENU_NEXT = 1;
	static final int MENU_GO_TO_PROBLEM = 2;
	static final int MENU_SHOW = 3;
	static final int MENU_SOLUTION = 4;
	static final int MENU_PLAY = 5;
	static final int MENU_PREFERENCES = 6;
	static final int MENU_EXIT = 7;

	/**
	 * Codes handled by update's switch. The GO_TO_PROBLEM, NEXT_PROBLEM and SHOW_PROBLEM cases
	 * fall through into one another in that order.
	 */
	static final int MESSAGE_USER_MOVE = 1;
	static final int MESSAGE_SHOW_SOLUTION = 2;
	static final int MESSAGE_SOLUTION_MOVE = 3;
	static final int MESSAGE_NEXT_PROBLEM = 4;
	static final int MESSAGE_GO_TO_PROBLEM = 5;
	static final int MESSAGE_SHOW_PROBLEM = 6;
	static final int MESSAGE_BACKWARD = 7;
	static final int MESSAGE_FORWARD = 8;
	static final int MESSAGE_REWIND = 9;
	static final int MESSAGE_FAST_FORWARD = 10;
	static final int MESSAGE_PLAY = 11;

	/**
	 * Values of status. Only STATUS_WAITING_SOLUTION runs the clock, and the playback thread keeps
	 * posting moves only while status is STATUS_SHOWING_SOLUTION.
	 */
	static final int STATUS_LOADING = 0;
	static final int STATUS_WAITING_SOLUTION = 1;
	static final int STATUS_SHOWING_SOLUTION = 2;
	static final int STATUS_SHOWING_SOLUTION_END = 3;

	/**
	 * Pgn with the solution
	 */
	Pgn pgn = new Pgn();

	/**
	 * Variable to keep moves shown
	 */
	int solutionMoveCounter = 0;

	/**
	 * Hint text built by showProblem and shown by showToast.
	 */
	String problemText;
	/**
	 * PGN text of the current problem. If it is null after onResume, a new problem is loaded
	 * instead of the saved one being shown.
	 */
	String problemPgn;

	/**
	 * True if the rest of the solution is played after a right move
	 */
	boolean playProblem;

	/**
	 * Shows information in a toast?
	 */
	boolean showInfo;

	/**
	 * Set by level to 311, 928 or 1666, and used as the upper bound when newProblem wraps
	 * problemNumber.
	 */
	int problemCount;
	/**
	 * One-based index into the level's problem file, saved under a separate key for each level.
	 */
	int problemNumber;

	ChessBoard chessBoard;
	/**
	 * Position that update changes; chessBoard only draws it.
	 */
	Board board;

	ProgressDialog loadingDialog;

	/**
	 * Solution playback thread, interrupted before a new one starts and on every navigation
	 * message.
	 */
	Thread thread;

	/**
	 * Current application status
	 */
	int status;

	/**
	 * Both dialogs use this activity as their click listener, and onClick tells them apart by
	 * identity.
	 */
	AlertDialog playDialog;
	AlertDialog goToProblemDialog;
	View goToProblemView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both dialogs come from one builder. playDialog is created first; then the same builder
		// gets a view, loses its message and gets a new title. goToProblemDialog therefore keeps
		// the non-cancelable setting and both buttons.
		super.onCreate(savedInstanceState);

		// Stays up until SHOW_PROBLEM dismisses it, with status held at loading meanwhile.
		loadingDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true);
		loadingDialog.show();
		status = STATUS_LOADING;

		chessBoard = new ChessBoard(this, false);
		chessBoard.setClockCommon(true);
		// Shows the standard start position until a problem has been parsed.
		chessBoard.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, 0, false, true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);

		builder.setTitle(R.string.menu_problem_play_position);
		builder.setMessage(R.string.problem_play_position);
		playDialog = builder.create();

		LayoutInflater factory = LayoutInflater.from(this);
		goToProblemView = factory.inflate(R.layout.problem_go, null);
		builder.setView(goToProblemView);
		builder.setMessage(null);
		builder.setTitle(R.string.menu_problem_go);

		goToProblemDialog = builder.create();
	}

	@Override
	protected void onResume() {
		// Restores the saved problem, clock times and preferences, then posts a message rather
		// than loading directly, so loading runs through update like every other change.
		super.onResume();
		chessBoard.onResume();

		if (sharedPrefs != null) {
			problemPgn = sharedPrefs.getString("problemPgn", null);
			chessBoard.setWhiteTime(sharedPrefs.getLong("problemWhiteTime", 0));
			chessBoard.setBlackTime(sharedPrefs.getLong("problemBlackTime", 0));
			chessBoard.setLastTime(sharedPrefs.getLong("problemLastTime", 0));

			playProblem = sharedPrefs.getBoolean("problem_play", true);
			showInfo = sharedPrefs.getBoolean("problem_show_info", true);
			// Also sets problemCount for the current level.
			problemNumber = getProblemNumber();
		}

		// Created only once per activity instance and kept across pause and resume.
		if (board == null) {
			board = new Board();
			board.startPosition();
		}

		// With no saved PGN a new problem is loaded (NEXT advances problemNumber first); otherwise
		// the saved one is shown again.
		if (problemPgn == null) {
			handler.sendMessage(Message.obtain(handler, MESSAGE_NEXT_PROBLEM));
		} else {
			handler.sendMessage(Message.obtain(handler, MESSAGE_SHOW_PROBLEM));
		}
	}

	@Override
	protected void onPause() {
		// Interrupts the playback thread so it stops posting moves, then saves the problem and
		// clocks.
		super.onPause();

		chessBoard.onPause();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}

		saveState();
	};

	/**
	 * Passes messages to update while the activity is running
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while not running are dropped, not held for later.
			if (running) {
				update(msg);
			}
		}
	};

	@Override
	public void doMove(int move) {
		// The user's move travels in arg1 and is checked against the solution in update.
		handler.sendMessage(Message.obtain(handler, MESSAGE_USER_MOVE, move, 0));
	}

	/**
	 * Process messages
	 * 
	 * @param msg
	 */
	void update(Message msg) {
		// Nothing happens until onResume has created the board.
		if (board != null) {

			// moveMade stays 0 unless a case sets it, and that decides whether notifyMove runs at
			// the end.
			int moveMade = 0;
			int solutionMove = 0;

			switch (msg.what) {
			case MESSAGE_USER_MOVE:
				// Once every solution move has been played, further user moves are ignored.
				if (solutionMoveCounter < pgn.getMoves().size()) {
					moveMade = msg.arg1;
					// The expected move is parsed against the current board, so the board must
					// stay in step with solutionMoveCounter. Example: with three solution moves
					// and the counter at 0, a matching move is played and the counter becomes 1.
					// If playProblem is set, the thread then plays moves 2 and 3, one per 1.5 s
					// tick.
					solutionMove = Move.getFromString(board, pgn.getMoves().get(solutionMoveCounter), true);
					if (msg.arg1 == solutionMove) {
						notify(R.string.problem_right);
						board.doMove(moveMade);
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
				// Replays the whole solution: any running playback is stopped, the board is set
				// back to the start FEN, the counter is zeroed, and a fresh thread posts one move
				// per tick.
				status = STATUS_SHOWING_SOLUTION;
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				board.setFen(pgn.getFenStartPosition());
				solutionMoveCounter = 0;
				thread = new Thread(this);
				thread.start();
				break;
			case MESSAGE_SOLUTION_MOVE:
				if (solutionMoveCounter < pgn.getMoves().size()) {
					System.out.println(pgn.getMoves().get(solutionMoveCounter));
					moveMade = Move.getFromString(board, pgn.getMoves().get(solutionMoveCounter++), true);
					board.doMove(moveMade);
				} else {
					// Past the last move, status becomes END. The thread reads this on its next
					// tick and exits.
					status = STATUS_SHOWING_SOLUTION_END;
				}
				break;
			case MESSAGE_FAST_FORWARD:
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				// Plays all remaining moves at once and returns to waiting status, so the clock
				// restarts.
				status = STATUS_WAITING_SOLUTION;
				while (solutionMoveCounter < pgn.getMoves().size()) {
					moveMade = Move.getFromString(board, pgn.getMoves().get(solutionMoveCounter), true);
					board.doMove(moveMade);
					solutionMoveCounter++;
				}
				break;
			case MESSAGE_REWIND:
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				status = STATUS_WAITING_SOLUTION;
				// Each counted move was played with doMove, so undoing once per count returns to
				// the problem's start position.
				while (solutionMoveCounter > 0) {
					board.undoMove();
					solutionMoveCounter--;
				}
				break;
			case MESSAGE_BACKWARD:
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				status = STATUS_WAITING_SOLUTION;
				if (solutionMoveCounter > 0) {
					board.undoMove();
					solutionMoveCounter--;
				} else {
					// Returning here skips the redraw when there is nothing to undo; the forward
					// case does the same at the end of the list.
					return;
				}
				break;
			case MESSAGE_FORWARD:
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				status = STATUS_WAITING_SOLUTION;
				if (solutionMoveCounter < pgn.getMoves().size()) {
					moveMade = Move.getFromString(board, pgn.getMoves().get(solutionMoveCounter), true);
					board.doMove(moveMade);
					solutionMoveCounter++;
				} else {
					return;
				}
				break;
			case MESSAGE_GO_TO_PROBLEM:
				try {
					// If parsing fails, problemNumber is left as it was and the case still falls
					// through to load it. newProblem wraps out-of-range numbers.
					problemNumber = Integer.valueOf(((TextView) goToProblemView.findViewById(R.id.ProblemNumber)).getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Load the chosen problem
			case MESSAGE_NEXT_PROBLEM:
				status = STATUS_LOADING;
				// Stop the thread
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				loadingDialog.show();
				// Only Next advances the number; a typed number is used as is. Example: on easy at
				// 311, Next gives 312, which newProblem wraps to 1.
				if (msg.what != MESSAGE_GO_TO_PROBLEM) {
					problemNumber++;
				}
				newProblem();
				// Show the loaded problem
			case MESSAGE_SHOW_PROBLEM:
				// Also reached by fall-through after loading, so a newly loaded problem is parsed
				// and shown in the same message.
				status = STATUS_WAITING_SOLUTION;
				// Stop the thread
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				showProblem();
				// Dismiss messages of loading
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Show hint message in a toast
				if (showInfo) {
					showToast();
				}
				break;
			case MESSAGE_PLAY:
				// Hands the current position to OfflinePlayActivity through shared preferences. A
				// new local Pgn, not the problem's, writes the board after it has been set again
				// from its own FEN.
				SharedPreferences.Editor editor = sharedPrefs.edit();
				board.setFen(board.getFen());

				Pgn pgn = new Pgn();
				editor.putString("pgn", pgn.getPgn(board, chessBoard.getWhiteName(), chessBoard.getBlackName()));
				editor.putLong("whiteTime", 0);
				editor.putLong("blackTime", 0);
				editor.putLong("lastTime", 0);
				// Stores 1 when board.getTurn() is false and -1 otherwise. The clocks are zeroed
				// before this activity finishes.
				editor.putInt("computerColorInt", !board.getTurn() ? 1 : -1);
				editor.putString("opponent", "alternate");
				editor.commit();
				Intent offlinePlayIntent = new Intent(getApplicationContext(), OfflinePlayActivity.class);
				startActivity(offlinePlayIntent);
				finish();
				break;

			}
			// Runs after every handled message. The board view is redrawn from board, and the flag
			// passed and the clock restart both depend on waiting status.
			chessBoard.stopClock();
			chessBoard.update(board.getFen(), board.getLastMove(), 0, status == STATUS_WAITING_SOLUTION, true);
			if (status == STATUS_WAITING_SOLUTION) {
				chessBoard.startClock();
			}
			// Announces a move only when this message set one.
			if (moveMade != 0) {
				notifyMove(board, moveMade, true);
			}
		}
	}

	/**
	 * Shows the informative message in a toast
	 */
	private void showToast() {
		// Shown centered for the long duration; the text is whatever showProblem last built.
		Toast toast = Toast.makeText(getApplicationContext(), problemText, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Creation of application menu
	 * 
	 * @param menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_NEXT, Menu.NONE, R.string.menu_problem_next).setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENU_GO_TO_PROBLEM, Menu.NONE, R.string.menu_problem_go).setIcon(android.R.drawable.ic_menu_compass);
		menu.add(Menu.NONE, MENU_SHOW, Menu.NONE, R.string.menu_problem_show).setIcon(android.R.drawable.ic_menu_view);
		menu.add(Menu.NONE, MENU_SOLUTION, Menu.NONE, R.string.menu_problem_solution).setIcon(android.R.drawable.ic_menu_slideshow);
		menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.menu_problem_play_position).setIcon(android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	/**
	 * Process of menu
	 * 
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent i;
		switch (item.getItemId()) {
		case MENU_NEXT:
			handler.sendMessage(Message.obtain(handler, MESSAGE_NEXT_PROBLEM));
			break;
		case MENU_GO_TO_PROBLEM:
			((TextView) goToProblemView.findViewById(R.id.GoToProblemText)).setText(getString(R.string.problem_number) + " (1-" + problemCount + ")");
			((EditText) goToProblemView.findViewById(R.id.ProblemNumber)).setText(String.valueOf(problemNumber));
			goToProblemDialog.show();
			break;
		case MENU_SOLUTION:
			handler.sendMessage(Message.obtain(handler, MESSAGE_SHOW_SOLUTION));
			break;
		case MENU_SHOW:
			showToast();
			break;
		case MENU_PLAY:
			playDialog.show();
			break;
		case MENU_PREFERENCES:
			i = new Intent(getApplicationContext(), PreferencesActivity.class);
			startActivity(i);
			break;
		case MENU_EXIT:
			backButton();
			break;
		default:
			result = false;
		}

		return result;
	}

	/**
	 * Returns saves problem
	 * 
	 * @return Problem saved to play
	 */
	int getProblemNumber() {
		String problemNumberKey;
		// Each level has its own saved-number key and problem count, and any unrecognized level
		// falls back to easy.
		String level = sharedPrefs.getString("problem_level", "easy");
		if ("medium".equals(level)) {
			problemNumberKey = "problem_number_medium";
			problemCount = 928;
		} else if ("hard".equals(level)) {
			problemNumberKey = "problem_number_hard";
			problemCount = 1666;
		} else {
			problemNumberKey = "problem_number_easy";
			problemCount = 311;
		}
		// Defaults to 0 when no number was saved for the selected level, so Next starts at problem 1.
		return sharedPrefs.getInt(problemNumberKey, 0);
	}

	/**
	 * Shows next position to play
	 */
	void newProblem() {
		// Picks the raw resource for the level, wraps problemNumber into 1 to problemCount, saves
		// it, then reads that game. Example: on hard, 0 becomes 1666 and 1667 becomes 1.
		loadingDialog.show();

		int problemsResource;
		String problemNumberKey;
		String level = sharedPrefs.getString("problem_level", "easy");
		if ("medium".equals(level)) {
			problemNumberKey = "problem_number_medium";
			problemsResource = R.raw.problems_medium;
			problemCount = 928;
		} else if ("hard".equals(level)) {
			problemNumberKey = "problem_number_hard";
			problemsResource = R.raw.problems_hard;
			problemCount = 1666;
		} else {
			problemNumberKey = "problem_number_easy";
			problemsResource = R.raw.problems_easy;
			problemCount = 311;
		}

		if (problemNumber < 1) {
			problemNumber = problemCount;
		}
		if (problemNumber > problemCount) {
			problemNumber = 1;
		}

		// Save the problem number
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt(problemNumberKey, problemNumber);
		// The number is saved before the game is read. If reading throws, the exception is printed
		// and problemPgn keeps its previous text.
		editor.commit();

		Pgn pgn = new Pgn();
		try {
			// Problem numbers start at 1, so the game index passed is problemNumber - 1.
			problemPgn = pgn.getGameNumber(getResources().openRawResource(problemsResource), problemNumber - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Restart the solution
		solutionMoveCounter = 0;

		chessBoard.resetClock();
	}

	/**
	 * Shows problem data (position, players, tournament data, informative text)
	 */
	private void showProblem() {
		// Parses into the pgn field that update reads solution moves from. The user color is then
		// set to the side to move in the start position.
		pgn.parsePgn(problemPgn);
		
		board.setFen(pgn.getFenStartPosition());
		solutionMoveCounter = 0;

		chessBoard.setWhiteName(pgn.getWhite());
		chessBoard.setBlackName(pgn.getBlack());
		chessBoard.setUserColor(board.getTurn());

		// Prepare the informative text
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.problem_number));
		sb.append(" ");
		sb.append(problemNumber);
		sb.append("\n");
		sb.append(pgn.getWhite());
		sb.append(" - ");
		sb.append(pgn.getBlack());
		sb.append("\n");
		// Drops the "?" placeholders from event and round, and drops unknown month, day or year
		// from the date.
		sb.append(pgn.getEvent().replace("?", ""));
		sb.append(" ");
		sb.append(pgn.getRound().replace("?", ""));
		sb.append(" ");
		sb.append(pgn.getDate().replace(".??.??", "").replace("????", ""));
		sb.append("\n");
		// The goal line depends on both result and side to move. Example: "1-0" with getTurn true
		// gives the white-win text; "1-0" with getTurn false falls to the literal fallback.
		if ("1-0".equals(pgn.getResult()) && board.getTurn()) {
			sb.append(getResources().getText(R.string.problem_white_win).toString());
		} else if ("0-1".equals(pgn.getResult()) && !board.getTurn()) {
			sb.append(getResources().getText(R.string.problem_black_win).toString());
		} else if ("1/2-1/2".equals(pgn.getResult()) && board.getTurn()) {
			sb.append(getResources().getText(R.string.problem_white_draw).toString());
		} else if ("1/2-1/2".equals(pgn.getResult()) && !board.getTurn()) {
			sb.append(getResources().getText(R.string.problem_black_draw).toString());
		} else {
			sb.append("Find Best Move");
		}
		sb.append("\n");
		sb.append(getResources().getText(R.string.problem_find));
		problemText = sb.toString();
	}

	@Override
	public void run() {
		// Wakes every 1500 ms and posts one solution move while status is showing solution. Any
		// other status, or an interrupt during sleep, ends the loop. Because moves are posted
		// through the handler, the board is changed only on the handler's thread.
		try {
			while (true) {
				Thread.sleep(1500);
				if (status == STATUS_SHOWING_SOLUTION) {
					handler.sendMessage(Message.obtain(handler, MESSAGE_SOLUTION_MOVE));
				} else {
					break;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves the state of application to resume it later
	 */
	private void saveState() {
		// Writes the PGN and the three clock values under the keys onResume reads back.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("problemPgn", problemPgn);
		editor.putLong("problemWhiteTime", chessBoard.getWhiteTime());
		editor.putLong("problemBlackTime", chessBoard.getBlackTime());
		editor.putLong("problemLastTime", chessBoard.getLastTime());
		editor.commit();
	}

	@Override
	public void backMove() {
		// Navigation callbacks from the board only post messages, so each one interrupts playback
		// in update.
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
		// Stops the clock before finishing so it does not keep running.
		chessBoard.stopClock();
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// One listener serves both dialogs; only the positive button acts, and each dialog is
		// matched by identity against its field.
		if (playDialog.equals(dialog)) {
			if (which == Dialog.BUTTON_POSITIVE) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_PLAY));
			}
		}
		if (goToProblemDialog.equals(dialog)) {
			if (which == Dialog.BUTTON_POSITIVE) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_GO_TO_PROBLEM));
			}
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the problem and clocks here as well as in onPause.
		saveState();
	}

}
