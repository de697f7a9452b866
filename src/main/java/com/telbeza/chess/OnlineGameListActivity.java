/*
 * Lists the games in the server's last game list and lets the user open one or have it mailed.
 * customRun and the refresh action both post MESSAGE_UPDATE_GAMELIST, and customUpdate reloads the
 * adapter from chessServer.getGameList(). The list type decides what a tap does: entries of a
 * "games" list are observed at once, while other lists open a dialog whose choices call viewGame
 * or send mailstored. viewGame sends "observe index", "examine name index" for history, or
 * "examine name %index" for other lists.
 */
package com.telbeza.chess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeza.chess.server.GameListInfo;
import com.telbeza.chess.server.GameListInfoAdapter;

/**
 * Game list screen: the list the server sent last (games, history or stored).
 */
public class OnlineGameListActivity extends OnlineActivity implements AdapterView.OnItemClickListener {

	static final String TAG = "OnlineGameListActivity";

	GameListInfoAdapter adapter;
	GameListInfo gameListInfo;
	AlertDialog selectGameDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewingGameList = true;

		setContentView(R.layout.online_list_games);

		ListView list = (ListView) findViewById(R.id.GameList);
		list.setOnItemClickListener(this);

		// The adapter is built with the application context.
		adapter = new GameListInfoAdapter(getApplicationContext());
		list.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("-");
		builder.setItems(R.array.online_game_list_select, this);
		selectGameDialog = builder.create();
	}

	@Override
	public void onDestroy() {
		selectGameDialog = null;
		super.onDestroy();
	}

	@Override
	public void customUpdate(Message msg) {
		switch (msg.what) {
		case MESSAGE_UPDATE_GAMELIST:
			// This message reloads the list from the server's current game list. customRun and the
			// refresh button both post it.
			adapter.changed(chessServer.getGameList(), -1);
			break;
		}
	}

	@Override
	public void customRun() throws InterruptedException {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_GAMELIST));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (adapter != null) {
			// The tapped game is kept so the dialog choice in customOnClick can act on it.
			gameListInfo = adapter.getObject(position);
			if ("games".equals(chessServer.getGameListType())) {
				viewGame();
			} else {
				selectGameDialog.setTitle(gameListInfo.getWhiteName() + " - " + gameListInfo.getBlackName());
				selectGameDialog.show();
			}
		}
	}

	public void onRefreshAction(View v) {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_GAMELIST));
	}

	@Override
	public void customOnClick(DialogInterface dialog, int which) {
		if (dialog.equals(selectGameDialog)) {
			// Item 0 opens the game through viewGame, and item 1 asks the server to mail it.
			switch (which) {
			case 0:
				viewGame();
				break;
			case 1:
				// A history list mails by bare index; any other list names the list and uses "%"
				// before the index, e.g. "mailstored name %3".
				if ("history".equals(chessServer.getGameListType())) {
					chessServer.sendCommand("mailstored " + gameListInfo.getIndex());
					notify(getResources().getString(R.string.online_game_list_game_emailed));
				} else {
					chessServer.sendCommand("mailstored " + chessServer.getGameListName() + " %" + gameListInfo.getIndex());
					notify(getResources().getString(R.string.online_game_list_game_emailed));
				}
				break;
			}
		}
	}

	private void viewGame() {
		// History entries are examined by list name and index; "games" entries are observed live
		// by index; any other list is examined with a "%" index.
		if ("history".equals(chessServer.getGameListType())) {
			chessServer.sendCommand("examine " + chessServer.getGameListName() + " " + gameListInfo.getIndex());
		} else {
			if ("games".equals(chessServer.getGameListType())) {
				Log.d(TAG, "observe " + gameListInfo.getIndex());
				chessServer.sendCommand("observe " + gameListInfo.getIndex());
			} else {
				Log.d(TAG, "examine " + chessServer.getGameListName() + " %" + gameListInfo.getIndex());
				chessServer.sendCommand("examine " + chessServer.getGameListName() + " %" + gameListInfo.getIndex());
			}
		}
	}
}
