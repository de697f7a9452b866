/*
 * Shows one game from a PGN source (a file path or a content URI) on a ChessBoard and lets the
 * user step through its moves. The source, game index and move index are kept in shared
 * preferences under the pgn_* keys. saveState writes them and onResume reads them back, which is
 * how the game chosen in PgnGameListActivity reaches this activity. All board changes go through
 * the handler: the navigation methods post MESSAGE_* codes, and update applies each one to the
 * Board and then redraws. Choosing to play the position writes a fresh game into preferences and
 * hands over to OfflinePlayActivity.
 */
package com.telbeza.chess;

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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.Pgn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PgnActivity extends ChessActivity implements MoveListener,
		DialogInterface.OnClickListener {
	static final String TAG = "PgnActivity";

	/**
	 * Request codes for startActivityForResult. Only ACTIVITY_OPEN_FILE is handled in
	 * onActivityResult; the game list returns its choice through shared preferences instead.
	 */
	static final int ACTIVITY_OPEN_FILE = 1;
	static final int ACTIVITY_GAME_LIST = 2;

	static final int MENU_OPEN = 1;
	static final int MENU_GAMELIST = 2;
	static final int MENU_INFO = 3;
	static final int MENU_PLAY = 4;
	static final int MENU_PREFERENCES = 5;
	static final int MENU_EXIT = 6;

	/**
	 * Message codes posted to handler and dispatched by update.
	 */
	static final int MESSAGE_LOAD = 1;
	static final int MESSAGE_BACKWARD = 2;
	static final int MESSAGE_FORWARD = 3;
	static final int MESSAGE_REWIND = 4;
	static final int MESSAGE_FAST_FORWARD = 5;
	static final int MESSAGE_PLAY = 6;

	// Current state
	String pgnFile, pgnContentUri;
	/**
	 * pgnMoveNumber is the count of moves applied from the game's start position. It is both the
	 * index of the next move in pgn.getMoves() and the number of moves that can still be undone on
	 * board.
	 */
	int pgnGameNumber, pgnMoveNumber;
	/**
	 * Parsed current game, filled by loadPgn and read by update for moves and player names.
	 */
	Pgn pgn = new Pgn();
	Board board;
	/**
	 * gameText stays null until loadPgn completes, so showGameInfo shows nothing after a failed
	 * load.
	 */
	String gameText, gamePgn;

	ProgressDialog loadingDialog;
	/**
	 * Set when a new source is chosen, so that the next onResume opens the game list instead of
	 * loading a game.
	 */
	boolean openGameList = false;

	ChessBoard chessBoard;

	AlertDialog playDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The board is only a viewer here, so its clocks are hidden and stopped.
		chessBoard = new ChessBoard(this, false);
		chessBoard.setClockCommon(true);
		chessBoard.setShowClock(false);
		chessBoard.setUserColor(true);
		chessBoard.stopClock();

		// Standard starting position in FEN, shown until the PGN is loaded.
		chessBoard.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, 0, false, false);

		// Non-cancelable confirmation. Both buttons call back into this activity's onClick, which
		// tells this dialog apart by identity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setTitle(R.string.menu_problem_play_position);
		builder.setMessage(R.string.problem_play_position);
		playDialog = builder.create();

		// Opened with a file URI: its path becomes the source and both indices reset. The state is
		// saved at once because onResume reloads these fields from preferences and would otherwise
		// overwrite them. A recreated screen (savedInstanceState set, e.g. after turning) keeps
		// the game and move that it saved instead.
		if (savedInstanceState == null && (getIntent() != null) && (getIntent().getScheme() != null)
				&& (getIntent().getScheme().equals("file"))) {
			pgnFile = getIntent().getData().getPath();
			pgnContentUri = null;
			pgnGameNumber = 0;
			pgnMoveNumber = 0;
			saveState();

			openGameList = true;
		}
		// Opened with a content URI: the whole URI string is stored, and pgnFile is cleared so
		// that loadPgn reads through the content resolver.
		if (savedInstanceState == null && (getIntent() != null) && (getIntent().getScheme() != null)
				&& (getIntent().getScheme().equals("content"))) {
			pgnContentUri = getIntent().getDataString();
			pgnFile = null;
			pgnGameNumber = 0;
			pgnMoveNumber = 0;
			saveState();

			openGameList = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		chessBoard.onResume();

		// State from preferences overrides the fields on every resume. The clock times are zeroed
		// because no timing applies while replaying.
		if (sharedPrefs != null) {
			pgnFile = sharedPrefs.getString("pgn_file", null);
			pgnContentUri = sharedPrefs.getString("pgn_content_uri", null);
			pgnGameNumber = sharedPrefs.getInt("pgn_game_number", 0);
			pgnMoveNumber = sharedPrefs.getInt("pgn_move_number", 0);

			chessBoard.setWhiteTime(0);
			chessBoard.setBlackTime(0);
			chessBoard.setLastTime(0);
		}

		// The Board is created once and kept. loadPgn resets its position with setFen before
		// replaying.
		if (board == null) {
			board = new Board();
			board.startPosition();
		}

		// After a new source is chosen, the list is shown first. When it finishes, onResume runs
		// again with the flag cleared and loads the chosen game.
		if (openGameList) {
			// Open game list
			Intent intentGameList = new Intent(getApplicationContext(),
					PgnGameListActivity.class);
			startActivityForResult(intentGameList, ACTIVITY_GAME_LIST);

			openGameList = false;
		} else {
			// Load the PGN in the board
			handler.sendMessage(Message.obtain(handler, MESSAGE_LOAD));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		chessBoard.onPause();

		// saveState stores the current move number, so coming back restores the same position.
		hideLoadingDialog();
		saveState();
	}

	/**
	 * Moves entered on the board are ignored; the position changes only through the navigation
	 * messages.
	 */
	public void doMove(int move) {

	}

	// Applies a navigation or play message to the board and refreshes the view
	void update(Message msg) {
		Log.d(TAG,
				"************** notificado " + msg.what + " 1:" + msg
						+ " 2:" + msg.arg2 + " d:" + msg.getData());
		if (board != null) {
			// notifyMove stays 0 for load, backward and rewind, so only forward steps trigger the
			// sound or check notification.
			int notifyMove = 0;
			switch (msg.what) {
			case MESSAGE_LOAD:
				loadPgn();
				break;
			case MESSAGE_BACKWARD:
				// Backward move
				if (pgnMoveNumber > 0) {
					board.undoMove();
					pgnMoveNumber--;
				} else {
					return;
				}
				break;
			case MESSAGE_FORWARD:
				// Forward move
				if (pgnMoveNumber < pgn.getMoves().size()) {
					notifyMove = Move.getFromString(board, pgn
							.getMoves().get(pgnMoveNumber), true);
					board.doMove(notifyMove);
					pgnMoveNumber++;
				} else {
					return;
				}
				break;
			case MESSAGE_REWIND:
				// REWIND all
				while (pgnMoveNumber > 0) {
					board.undoMove();
					pgnMoveNumber--;
				}
				break;
			case MESSAGE_FAST_FORWARD:
				// FAST FORWARD all
				while (pgnMoveNumber < pgn.getMoves().size()) {
					notifyMove = Move.getFromString(board, pgn
							.getMoves().get(pgnMoveNumber), true);
					board.doMove(notifyMove);
					pgnMoveNumber++;
				}
				break;
			case MESSAGE_PLAY:
				SharedPreferences.Editor e = sharedPrefs.edit();
				// Reloading the board from its own FEN makes the current position the start of the
				// exported game. Both clocks are set to 0, computerColorInt is 1 when getTurn() is
				// false and -1 otherwise, and the opponent is "alternate".
				board.setFen(board.getFen());
				Pgn pgn = new Pgn();
				e.putString("pgn", pgn.getPgn(board, chessBoard.getWhiteName(),
						chessBoard.getBlackName()));
				// Start new game in that position. Both players with 0 secs.
				e.putLong("whiteTime", 0);
				e.putLong("blackTime", 0);
				e.putLong("lastTime", 0);
				e.putInt("computerColorInt", !board.getTurn() ? 1 : -1);
				e.putString("opponent", "alternate");
				e.commit();

				// Play the new game
				Intent offlinePlayIntent = new Intent(getApplicationContext(),
						OfflinePlayActivity.class);
				startActivity(offlinePlayIntent);
				// Finishing means that leaving the new game does not return to this viewer.
				finish();
				break;
			}

			// Names and ratings are refreshed from pgn on every message, not only on load.
			chessBoard.setWhiteName(pgn.getWhite());
			chessBoard.setBlackName(pgn.getBlack());
			chessBoard.setWhiteElo(pgn.getWhiteElo());
			chessBoard.setBlackElo(pgn.getBlackElo());

			// Update board
			chessBoard.update(board.getFen(), board.getLastMove(), 0, false,
					false);

			// Notify move for sounds or check
			if (notifyMove != 0) {
				notifyMove(board, notifyMove, true);
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Create the menu items
		menu.add(0, MENU_OPEN, 0, R.string.menu_pgn_open).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(0, MENU_GAMELIST, 0, R.string.menu_pgn_gamelist).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0, MENU_INFO, 0, R.string.menu_pgn_info).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_PLAY, 0, R.string.menu_pgn_play_position).setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	private void showLoadingDialog() {
		// ProgressDialog.show already displays an indeterminate, cancelable dialog and returns it.
		// The reference is kept so that hideLoadingDialog can dismiss it.
		loadingDialog = ProgressDialog.show(this, "", getResources().getText(
				R.string.loading), true, true);
		loadingDialog.show();
	}

	private void hideLoadingDialog() {
		// The null check lets onPause call this even when no dialog is showing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_OPEN:
			Intent intentOpenFile = new Intent(getApplicationContext(),
					FileManagerActivity.class);
			startActivityForResult(intentOpenFile, ACTIVITY_OPEN_FILE);
			return true;
		case MENU_GAMELIST:
			// Open game list
			Intent intentGameList = new Intent(getApplicationContext(),
					PgnGameListActivity.class);
			startActivityForResult(intentGameList, ACTIVITY_GAME_LIST);
			return true;
		case MENU_INFO: {
			showGameInfo();
			return true;
		}
		case MENU_PLAY:
			// Only a "yes" answer acts: onClick then posts MESSAGE_PLAY.
			playDialog.show();
			return true;
		case MENU_PREFERENCES:
			Intent preferencesIntent = new Intent(getApplicationContext(),
					PreferencesActivity.class);
			startActivity(preferencesIntent);
			return true;
		case MENU_EXIT:
			backButton();
			return true;
		}
		return false;
	}

	/**
	 * Reads game pgnGameNumber from the source, parses it, and rebuilds the position by replaying
	 * pgnMoveNumber moves from its start FEN. It then builds the summary text. Any exception, such
	 * as an unreadable source or move text that fails to convert, is printed and swallowed. In
	 * that case gameText stays null and the dialog is still hidden.
	 */
	void loadPgn() {
		gameText = null;
		showLoadingDialog();
		try {
			InputStream is;
			// When both sources are set, the file path wins.
			if (pgnFile != null) {
				is = new FileInputStream(new File(pgnFile));
			} else {
				is = getContentResolver().openInputStream(
						Uri.parse(pgnContentUri));
			}

			String pgn = this.pgn.getGameNumber(is, pgnGameNumber);
			this.gamePgn = pgn;

			// Load the game in the board
			chessBoard.resetClock();

			this.pgn.parsePgn(pgn);

			Log.d(TAG, "pgnMoveNumber = " + pgnMoveNumber);

			// Replays moves 0 to pgnMoveNumber-1; for example, with pgnMoveNumber 3 moves 0, 1 and
			// 2 are applied in order. A stored count beyond the game's moves, or a move that
			// cannot be played, ends the replay there and the count follows the board.
			board.setFen(this.pgn.getFenStartPosition());
			for (int i = 0; i < pgnMoveNumber; i++) {
				if (i >= this.pgn.getMoves().size() || !board.doMove(Move.getFromString(board, this.pgn
						.getMoves().get(i), true))) {
					pgnMoveNumber = i;
				}
			}

			StringBuffer sb = new StringBuffer();
			sb.append(this.pgn.getWhite());
			sb.append(" - ");
			sb.append(this.pgn.getBlack());
			sb.append("\n");
			// Unknown tag values use "?" characters, which are stripped. A date with unknown month
			// and day keeps only its year, and a fully unknown year disappears.
			sb.append(this.pgn.getEvent().replace("?", ""));
			sb.append(" ");
			sb.append(this.pgn.getRound().replace("?", ""));
			sb.append("\n");
			sb.append(this.pgn.getDate().replace(".??.??", "")
					.replace("????", ""));
			sb.append("\n");
			sb.append(getString(R.string.pgn_result));
			sb.append(" ");
			sb.append(this.pgn.getResult());

			gameText = sb.toString();

			// Show a toast with info
			showGameInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		hideLoadingDialog();
	}

	private void showGameInfo() {
		if (gameText != null) {
			Toast toast = Toast.makeText(getApplicationContext(), gameText,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private void saveState() {
		// Writes the four pgn_* keys shared with PgnGameListActivity. commit writes them before
		// returning.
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
		chessBoard.stopClock();
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Other dialogs and the "no" button are ignored.
		if (playDialog.equals(dialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_PLAY));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveState();
	}

	/**
	 * Only the file manager result is handled. The game list result is read back from preferences
	 * in onResume.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult()");
		switch (requestCode) {
		case ACTIVITY_OPEN_FILE:
			if (resultCode == RESULT_OK) {
				// The chosen path arrives in the extra "com.telbeza.file". The indices reset and
				// openGameList makes the next resume show that file's games.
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

	/**
	 * Messages are dropped while running is false, so a load or navigation posted just before
	 * pausing does nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (running) {
				update(msg);
			}
		}
	};
}
