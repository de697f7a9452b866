/*
 * Lists the games found in the current PGN source so the user can pick one. On each resume it
 * reads the source and indices from default shared preferences and posts a load through the
 * handler. loadPgn splits the text into games at each "[Event " line, parses each game and fills
 * the adapter with GameListInfo rows. Picking a row stores its index with move number 0 in the
 * same keys and finishes, leaving PgnActivity to load that game.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prireto.chess.Pgn;
import com.telbeza.chess.server.GameListInfo;
import com.telbeza.chess.server.GameListInfoAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PgnGameListActivity extends Activity implements
		AdapterView.OnItemClickListener {
	static final String TAG = "PgnGameListActivity";

	static final int ACTIVITY_OPEN_FILE = 1;

	static final int MENU_OPEN = 1;
	static final int MENU_PREFERENCES = 2;

	static final int MESSAGE_LOAD = 1;

	// Current state
	String pgnFile, pgnContentUri;
	int pgnGameNumber, pgnMoveNumber;
	Pgn pgn = new Pgn();
	/**
	 * Rows for the adapter, cleared and rebuilt on every load.
	 */
	ArrayList<GameListInfo> games;
	GameListInfoAdapter adapter;

	ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.pgn_game_list);

		ListView listView = (ListView) findViewById(R.id.GameList);
		listView.setOnItemClickListener(this);
		adapter = new GameListInfoAdapter(this.getApplicationContext());
		games = new ArrayList<GameListInfo>();
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		pgnFile = sharedPrefs.getString("pgn_file", null);
		pgnContentUri = sharedPrefs.getString("pgn_content_uri", null);
		pgnGameNumber = sharedPrefs.getInt("pgn_game_number", 0);
		pgnMoveNumber = sharedPrefs.getInt("pgn_move_number", 0);

		handler.sendMessage(Message.obtain(handler, MESSAGE_LOAD));

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Create the menu items
		menu.add(0, MENU_OPEN, 0, R.string.menu_pgn_open).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_OPEN:
			Intent intentOpenFile = new Intent(getApplicationContext(),
					FileManagerActivity.class);
			startActivityForResult(intentOpenFile, ACTIVITY_OPEN_FILE);
			return true;
		case MENU_PREFERENCES:
			Intent preferencesIntent = new Intent(getApplicationContext(),
					PreferencesActivity.class);
			startActivity(preferencesIntent);
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The stored index is the game's position in the source as counted by loadPgn, starting at
		// 0.
		pgnGameNumber = adapter.getObject(position).getIndex();
		pgnMoveNumber = 0;
		saveState();

		finish();
	}

	public void onBackAction(View v) {
		finish();
	}

	public void onMenuAction(View v) {
		openOptionsMenu();
	}

	void update(Message msg) {
		switch (msg.what) {
		case MESSAGE_LOAD:
			loadPgn();
			break;
		}
	}

	/**
	 * The new file is saved with both indices reset. onResume runs after this result and reloads
	 * the list from it.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case ACTIVITY_OPEN_FILE:
			if (resultCode == RESULT_OK) {
				pgnFile = (String) data.getExtras().get("com.telbeza.file");
				pgnGameNumber = 0;
				pgnMoveNumber = 0;
				saveState();
			}
			break;
		}
	}

	private void showLoadingDialog() {
		loadingDialog = ProgressDialog.show(this, "", getResources().getText(
				R.string.loading), true, true);
		loadingDialog.show();
	}

	private void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Reads the whole source line by line and turns each game into one row. An exception is
	 * printed, and the rows parsed before it are still shown.
	 */
	void loadPgn() {
		showLoadingDialog();
		games.clear();
		BufferedReader br = null;
		try {
			InputStream is;
			if (pgnFile != null) {
				is = new FileInputStream(new File(pgnFile));
			} else {
				is = getContentResolver().openInputStream(
						Uri.parse(pgnContentUri));
			}
			br = new BufferedReader(new InputStreamReader(is));
			int counter = 0;

			StringBuffer pgnSb = new StringBuffer();
			pgnSb.setLength(0);
			String line;
			GameListInfo gameInfo;
			// For a file with two games, lines accumulate until the second "[Event " line, where
			// the first game becomes index 0. End of file then flushes the second game as index 1.
			// A header meeting an empty buffer emits nothing, so no empty row appears before the
			// first game.
			while (true) {
				line = br.readLine();
				// A new game header or the end of file closes the buffered game
				if (((line == null) || (line.indexOf("[Event ") == 0))
						&& (pgnSb.length() > 0)) {
					pgn.parsePgn(pgnSb.toString());
					gameInfo = new GameListInfo();
					gameInfo.setIndex(counter);
					gameInfo.setWhiteName(pgn.getWhite());
					gameInfo.setWhiteRating(pgn.getWhiteElo());
					gameInfo.setBlackName(pgn.getBlack());
					gameInfo.setBlackRating(pgn.getBlackElo());
					gameInfo.setEvent(pgn.getEvent());
					gameInfo.setDate(pgn.getDate());
					gameInfo.setResult(pgn.getResult());
					games.add(gameInfo);
					counter++;
					pgnSb.setLength(0);
				}

				// The break comes after the flush so that the last game is not lost.
				if (line == null) {
					break;
				}

				pgnSb.append(line);
				pgnSb.append("\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the reader closes the stream under it.
			try {
				if (br != null) br.close();
			} catch (IOException e) {
			}
		}

		// The adapter also receives the current game index. The list scrolls to that game unless
		// it is the first one.
		adapter.changed(games, pgnGameNumber);
		if (pgnGameNumber > 0) {
			ListView listView = (ListView) findViewById(R.id.GameList);
			listView.setSelection(pgnGameNumber);
		}

		hideLoadingDialog();
	}

	/**
	 * Same four keys as PgnActivity.saveState, read from the default shared preferences.
	 */
	private void saveState() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("pgn_file", pgnFile);
		editor.putString("pgn_content_uri", pgnContentUri);
		editor.putInt("pgn_game_number", pgnGameNumber);
		editor.putInt("pgn_move_number", pgnMoveNumber);
		editor.commit();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			update(msg);
		}
	};
}
