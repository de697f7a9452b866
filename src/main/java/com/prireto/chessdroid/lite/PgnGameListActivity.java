/*
 * Lists the games in the PGN source stored in shared preferences and writes the user's choice back
 * for PgnActivity. Each onResume reads the source and posts MESSAGE_LOAD. loadPgn then splits the
 * text into games at "[Event " lines, parses each one's headers and fills the adapter. Tapping a
 * row saves its index as pgn_game_number with move 0 and finishes.
 */
package com.prireto.chessdroid.lite;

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
import com.prireto.chessdroid.chessserver.GameListInfo;
import com.prireto.chessdroid.chessserver.GameListInfoAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PgnGameListActivity extends Activity  implements AdapterView.OnItemClickListener {
	
	static final String TAG = "PgnGameListActivity";
	
	static final int MENU_OPEN = 1;
	static final int MENU_PREFERENCES = 2;
	
	static final int MESSAGE_LOAD = 1;
	
	/**
	 * Request code for FileManagerActivity. A picked file is saved and then listed by the onResume
	 * that follows.
	 */
	static final int ACTIVITY_OPEN_FILE = 1;
	
    /**
     * Loaded from preferences so that saveState can write every key back unchanged apart from the
     * chosen game.
     */
    String pgnFile, pgnContentUri;
    int pgnGameNumber;
    int pgnMoveNumber;
    
    Pgn pgn = new Pgn();
    
    ProgressDialog loadingDialog;
    
    GameListInfoAdapter adapter;
    ArrayList<GameListInfo> games;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
	    setContentView(R.layout.pgn_game_list);
	    ListView listView = (ListView) findViewById(R.id.GameList);
	    listView.setOnItemClickListener(this);
	    adapter = new GameListInfoAdapter(getApplicationContext());
	    // Rebuilt by each loadPgn and passed whole to the adapter.
	    games = new ArrayList<GameListInfo>();
	    listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
    	
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	pgnFile = sharedPrefs.getString("pgn_file", null);
    	pgnContentUri = sharedPrefs.getString("pgn_content_uri", null);
    	pgnGameNumber = sharedPrefs.getInt("pgn_game_number", 0);
    	pgnMoveNumber = sharedPrefs.getInt("pgn_move_number", 0);
    	
	    // Posted so the list is rebuilt on every resume, including after a new file is picked from
	    // the menu.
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

	Handler handler = new Handler() {
        @Override 
        public void handleMessage(Message msg) {
        	update(msg);
        }
    };
    
	// Create the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_OPEN, 0, R.string.menu_pgn_open).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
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
	
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The index is the game's zero-based position in the source, which PgnActivity passes to
		// pgn.getGameNumber.
		pgnGameNumber = adapter.getObject(position).getIndex();
		pgnMoveNumber = 0;
    	saveState();
		// Closing returns to PgnActivity, whose onResume reads the saved game number and loads it.
		finish();
	}
	
	public void onBackAction(View v)
	{
		finish();
	}
	
	void update(Message msg) {
		switch (msg.what) {
		case MESSAGE_LOAD:
			loadPgn();
		break;
		}
	}
	
    // Results of the activities started from here
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_OPEN_FILE:
	        if (resultCode == RESULT_OK) {
	        	// pgn_content_uri is left as stored, but loadPgn reads the file whenever pgnFile
	        	// is set.
	        	pgnFile = (String) data.getExtras().get("com.telbeza.file");
	        	pgnGameNumber = 0;
	        	pgnMoveNumber = 0;
	        	saveState();
	        }
		break;
		}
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
	
	/**
	 * Reads the source line by line and collects each game's text until the next "[Event " line or
	 * the end of input. Only the tag values are kept, not the moves.
	 */
	void loadPgn() {
		InputStream is = null;
		Log.d(TAG, "loadPgn() pgnFile="+pgnFile);
		showLoadingDialog();
		games.clear();

		try {
			if (pgnFile!=null) { // file view
				is = new FileInputStream(new File(pgnFile));
			} else { // content view
				is = getContentResolver().openInputStream(Uri.parse(pgnContentUri));
			}

			// Get the PGN buffer and parse it without changing the board
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			int counter = 0;
			StringBuffer pgnSb = new StringBuffer();
			pgnSb.setLength(0);
			while (true) {
				line = br.readLine();
				// A game is recorded only when its text is flushed. Text before the first "[Event
				// " line becomes game 0, because the buffer is not empty.
				if (line==null || line.indexOf("[Event ")==0) {
					// New game
					if (pgnSb.length()>0) {
						pgn.parsePgn(pgnSb.toString());
						GameListInfo game = new GameListInfo();
						game.setIndex(counter);
						game.setWhiteName(pgn.getWhite());
						game.setWhiteRating(pgn.getWhiteElo());
						game.setBlackName(pgn.getBlack());
						game.setBlackRating(pgn.getBlackElo());
						game.setEvent(pgn.getEvent());
						game.setDate(pgn.getDate());
						game.setResult(pgn.getResult());
						games.add(game);
						// counter counts only recorded games, so indexes run 0, 1, 2 in file order
						// with no gaps.
						counter++;
						pgnSb.setLength(0);
					}
				}
				// This break comes after the flush above, so the final game is recorded before the
				// loop ends.
				if (line==null) {
					break;
				}
				pgnSb.append(line);
				// readLine strips line ends, so they are put back for parsePgn.
				pgnSb.append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the stream also frees the reader wrapped around it
			if (is!=null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// Runs even after an exception, so the list shows whatever games were recorded before the
		// failure.
		adapter.changed(games);
		
		hideLoadingDialog();
	}
	
	private void saveState() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putString("pgn_file", pgnFile);
    	editor.putString("pgn_content_uri", pgnContentUri);
    	editor.putInt("pgn_game_number", pgnGameNumber);
    	editor.putInt("pgn_move_number", pgnMoveNumber);
    	editor.commit();
	}
}
