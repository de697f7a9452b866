/*
 * Downloads one game from the remote database by the "gameId" intent extra and replays it on the
 * board one move at a time. Every navigation request (menu, buttons, dialog, load error) is posted
 * to the handler as a numbered message, and handleMessage alone changes gameState, moveIndex and
 * the player labels. Messages are ignored until both game and gameState exist, and onResume posts
 * the setup message so the position is rebuilt at the saved moveIndex. A loading dialog is shown
 * while game is still null and is dismissed on setup or pause.
 */
package com.telbeza.chess.db;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import b.b.c.k;
import b.b.i.n0;

import app.engine.core.pgn.GameRecord;
import app.client.chess.ActivityListener;
import app.client.chess.BaseGameActivity;
import app.client.chess.HttpUtil;
import app.client.chess.db.GameLoader;
import app.client.chess.db.GameLoader.GameLoadCallbacks;
import app.client.chess.db.GameLoader.GameLoadErrorListener;
import app.client.chess.db.GameLoadRequest;
import app.client.chess.replay.GameActions;

import com.prireto.chessdroid.lite.R;

/**
 * Activity to show a game from the remote Database
 */
public class DbGameActivity extends BaseGameActivity implements ActivityListener,
		n0.a_2, DialogInterface.OnClickListener, GameLoadCallbacks, GameLoadErrorListener {

	/**
	 * Non-null only while the loading dialog is up; every dismissal also clears it, so later
	 * dismissals are skipped.
	 */
	public ProgressDialog progress;
	/**
	 * Built once by showGameInfo and reused, so later calls show the same text.
	 */
	public Toast toastInfo;
	public k problemPlay;

	/**
	 * Defaults to 0 when the intent carries no "gameId", and the request is still sent with that
	 * id.
	 */
	public long gameId;
	public GameRecord game;
	public GameLoader loader;
	/**
	 * Index into game.moves of the replay position; 0 is the start.
	 */
	public int moveIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		gameId = intent.getLongExtra("gameId", 0);

		loader = new GameLoader();
		try {
			// Only exceptions thrown synchronously by this call reach onLoadError here; later
			// failures must be reported through the request's callbacks.
			HttpUtil.get(
					"https://chess.vendor.example/api/db/game/" + gameId,
					new GameLoadRequest(loader, this, this));
		} catch (Exception e) {
			onLoadError();
		}

		gameFragment.restoreState = false;

		k.a_2 builder = new k.a_2(this);
		// Not cancelable
		builder.a.m = false;
		builder.f(R.string.dialog_yes, this);
		builder.d(R.string.dialog_no, this);
		builder.g(R.string.menu_problem_play_position);
		builder.c(R.string.problem_play_position);
		// The dialog's button clicks are handled in onClick, which matches them against this
		// instance.
		problemPlay = builder.a();
	}

	@Override
	public void onMenuAction(View anchorView) {
		// The popup is created and inflated on the first call and reused afterwards, keeping the
		// same anchor view.
		if (popupMenu == null) {
			popupMenu = new n0(this, anchorView);
			MenuInflater inflater = popupMenu.a();
			inflater.inflate(R.menu.db_game, popupMenu.b);
			popupMenu.e = this;
		}
		popupMenu.b();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (game == null) {
			// The last two arguments make the dialog indeterminate and cancelable.
			progress = ProgressDialog.show(DbGameActivity.this, "", getResources()
					.getText(R.string.loading), true, true);
		} else {
			// Rebuilds the board at moveIndex after the activity returns to the foreground.
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Message -1, the load error, comes while there is no game yet.
		if ((game == null || gameState == null) && msg.what != -1)
			return;
		boolean update = false;

		// Move number to show after the action, 0 shows nothing
		int shownMoveNumber = 0;

		switch (msg.what) {
		case 1:
			// Message 1 places the board at moveIndex, so a resumed activity keeps its replay
			// position.
			GameActions.setupGame(gameState, game, moveIndex);
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			showGameInfo();
			update = true;
			break;
		case 2:
			moveIndex = GameActions.moveForward(gameState, game, moveIndex);
			update = true;
			break;
		case 3:
			moveIndex = GameActions.moveBackward(gameState, game, moveIndex);
			// Only backward steps and jump-to-end set shownMoveNumber, so only they highlight a
			// move afterwards.
			shownMoveNumber = gameState.getMoveIndex();
			// If moveIndex is still at or past the move count after stepping back, the game info
			// is shown again.
			if (moveIndex >= game.moves.size())
				showGameInfo();
			update = true;
			break;
		case 4:
			GameActions.restart(gameState, game);
			moveIndex = 0;
			update = true;
			break;
		case 5:
			moveIndex = GameActions.goToEnd(gameState, game);
			shownMoveNumber = gameState.getMoveIndex();
			update = true;
			break;
		case 6:
			playPosition();
			// Returns before the update block, so the board and labels are left unchanged.
			return;
		case -1:
			Toast toast = Toast.makeText(this, R.string.db_search_error,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Finishes right after the toast, which stays visible since it is not tied to the
			// activity window.
			finish();
			return;
		}

		if (update) {
			gameFragment.whitePlayer = game.whitePlayer;
			gameFragment.blackPlayer = game.blackPlayer;
			// A missing or zero rating shows as blank; for example 2650 becomes "2650" and 0
			// becomes "".
			gameFragment.whiteElo = game.whiteElo == null || game.whiteElo == 0 ? "" : String
					.valueOf(game.whiteElo);
			gameFragment.blackElo = game.blackElo == null || game.blackElo == 0 ? "" : String
					.valueOf(game.blackElo);

			gameFragment.updatePosition(gameState.getFen(), gameState
					.getMoveIndex(), 0, false, false);
		}
		if (shownMoveNumber != 0) {
			showMove(gameState, shownMoveNumber, true);
		}

		if (needsRefresh) {
			refreshView();
		}

	}

	public final void showGameInfo() {
		if (game == null)
			return;
		if (toastInfo == null) {
			// Three lines of event and round, site and date, then result; a null round or site
			// becomes an empty string.
			StringBuilder info = new StringBuilder();
			info.append(game.event).append(" ").append(
					game.round == null ? "" : game.round).append("\n");
			info.append(game.site == null ? "" : game.site).append(" ").append(
					game.date).append("\n");
			info.append(game.result);

			toastInfo = Toast.makeText(getApplicationContext(), info
					.toString(), Toast.LENGTH_LONG);
			toastInfo.setGravity(Gravity.TOP, 0, 0);
		}
		toastInfo.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_pgn_info) {
			showGameInfo();
			return true;
		} else if (item.getItemId() == R.id.menu_pgn_play_position) {
			problemPlay.show();
			return true;
		}
		return super.onMenuItemClick(item);
	}

	@Override
	public void onMoveForward() {
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onMoveBackward() {
		handler.sendEmptyMessage(3);
	}

	@Override
	public void onReset() {
		handler.sendEmptyMessage(4);
	}

	@Override
	public void onClose() {
		this.finish();
	}

	@Override
	public void onLoadMoves() {
		handler.sendEmptyMessage(5);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (problemPlay.equals(dialog)) {
			// Only the positive button of the play-position dialog acts; the negative button does
			// nothing.
			if (which == DialogInterface.BUTTON_POSITIVE)
				handler.sendMessage(Message.obtain(handler, 6));
		}
	}

	@Override
	public void onLoadProgress(int progress) {
	}

	@Override
	public void onLoadCancelled() {
	}

	@Override
	public void onLoadError() {
		handler.sendEmptyMessage(-1);
	}

	@Override
	public void onLoadDone() {
	}
}
