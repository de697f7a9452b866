/*
 * Shows a text console for an online chess server, with a spinner that switches between the server
 * console (first entry) and per-user chat tabs. onResume picks the server class from the
 * preferences, copies the login settings into it, makes this activity its listener and rebuilds
 * the tabs; onPause removes the listener again. Console and chat callbacks post
 * MESSAGE_UPDATE_TEXT to the handler, whose update method redraws the text of the selected tab and
 * then posts MESSAGE_ADJUST_SCROLL. Typed text goes to the server as a command, or as a tell to
 * the selected tab's user.
 */
package com.prireto.chessdroid.lite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prireto.chessdroid.chessserver.ChessServer;
import com.prireto.chessdroid.chessserver.ChessServerListener;
import com.prireto.chessdroid.chessserver.FicsChessServer;
import com.prireto.chessdroid.chessserver.IccChessServer;

import java.util.ArrayList;

public class OnlineConsoleActivity extends ChessActivity implements
		ChessServerListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	static final String TAG = "OnlineConsoleActivity";

	/**
	 * When true, the next scroll adjustment jumps to the bottom whatever the reader's position;
	 * set on resume and on tab change.
	 */
	private boolean goToEnd = true;

	public static final int MESSAGE_UPDATE_TEXT = 1;
	public static final int MESSAGE_ADJUST_SCROLL = 2;
	public static final int MESSAGE_RECONNECT = 3;

	public static final int MENU_ADD = Menu.FIRST;
	public static final int MENU_CLOSE = MENU_ADD + 1;
	public static final int MENU_PREFERENCES = MENU_ADD + 2;
	public static final int MENU_RECONNECT = MENU_ADD + 3;

	/**
	 * Built on the thread that creates the activity, so update runs there while listener callbacks
	 * only post messages to it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			update(message);
		}
	};

	private TextView consoleTextView;
	private ScrollView scrollView;
	private EditText commandEditText;
	private Spinner selectorSpinner;

	/**
	 * Static, so one reference is shared by all instances of this activity; reassigned on every
	 * onResume.
	 */
	static ChessServer chessServer;

	private ArrayAdapter<String> adapter;

	/**
	 * Name of the chat user whose tab is shown, or null for the console tab; static so
	 * OnlineGuiCommon can set it before starting this activity.
	 */
	public static String selectedTab = null;

	@Override
	protected void onCreate(Bundle icicle) {
		Log.d(TAG, "onCreate");
		super.onCreate(icicle);
		setContentView(R.layout.online_console);

		Button consoleSendCommandButton = (Button) findViewById(R.id.ConsoleSendCommand);
		consoleSendCommandButton.setOnClickListener(this);

		selectorSpinner = (Spinner) findViewById(R.id.ConsoleSpinner);
		selectorSpinner.setOnItemSelectedListener(this);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new ArrayList<String>());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectorSpinner.setAdapter(adapter);

		commandEditText = (EditText) findViewById(R.id.CommandEditText);
		consoleTextView = (TextView) findViewById(R.id.ConsoleTextView);
		scrollView = (ScrollView) findViewById(R.id.ConsoleScroller);
	}

	/**
	 * Rebuilds the spinner list: position 0 is the console label, then the server's chat users,
	 * then selectedTab if the server has no chat for it, so a tab opened from a chat popup still
	 * appears. Example: users [a, b] with selectedTab c gives [console, a, b, c] with c selected.
	 */
	private void fillTabs() {
		adapter.clear();
		adapter.add(getString(R.string.online_console));
		for (String tab : chessServer.getChatUsers()) {
			adapter.add(tab);
		}
		if (selectedTab != null
				&& !chessServer.getChatUsers().contains(selectedTab)) {
			adapter.add(selectedTab);
		}
		if (selectedTab != null) {
			selectorSpinner.setSelection(adapter.getPosition(selectedTab));
		}
	}

	/**
	 * Appends only chat users not yet listed, so existing positions, and with them the current
	 * selection, stay put as new chats arrive.
	 */
	private void completeTabs() {
		for (String tab : chessServer.getChatUsers()) {
			if (adapter.getPosition(tab) < 0) {
				adapter.add(tab);
			}
		}
		if (selectedTab != null) {
			selectorSpinner.setSelection(adapter.getPosition(selectedTab));
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		goToEnd = true;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		// Any stored value other than "fics" selects IccChessServer.
		chessServer = ChessServer
				.getConnection("fics".equals(sharedPrefs.getString("online_server", "fics"))
						? FicsChessServer.class
						: IccChessServer.class);
		chessServer.setListener(this);
		chessServer.setLogin(sharedPrefs.getString("online_login", "guest"));
		chessServer
				.setPassword(sharedPrefs.getString("online_password", ""));
		chessServer.setTimeseal(sharedPrefs
				.getBoolean("online_timeseal", true));
		chessServer.setUseAlternativePort(sharedPrefs.getBoolean("online_use_alternative_port", false));
		// The size is stored as a string; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		consoleTextView.setTextSize(Integer.valueOf(sharedPrefs.getString(
				"console_text_size", "10")));
		fillTabs();
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_TEXT));

		super.onResume();
	}

	/**
	 * If the activity is supposed to be sleeping, release updates
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onStop");
		if (chessServer != null) {
			// With no listener, server callbacks no longer post updates to this paused screen.
			chessServer.setListener(null);
		}
		super.onStop();
	}

	void update(Message message) {
		switch (message.what) {
		case MESSAGE_UPDATE_TEXT:
			completeTabs();
			String newtxt;
			if (selectedTab == null) {
				newtxt = chessServer.getConsole();
			} else {
				newtxt = chessServer.getChat(selectedTab);
			}
			if (newtxt == null) {
				newtxt = "";
			}
			// getText returns a CharSequence, so this compares a String with it; the view is
			// rewritten and rescrolled only when the comparison fails.
			if (!newtxt.equals(consoleTextView.getText())) {
				consoleTextView.setText(newtxt);
				consoleTextView.invalidate();
				// Scrolling is posted as its own message, so it runs after this message has
				// finished.
				handler.sendMessage(Message.obtain(handler,
						MESSAGE_ADJUST_SCROLL));
			}
			break;

		case MESSAGE_ADJUST_SCROLL:
			adjustScroll(consoleTextView, scrollView);
			break;

		case MESSAGE_RECONNECT:
			// Reconnect closes the connection and leaves the screen.
			chessServer.close();
			finish();

			break;
		}
	}

	@Override
	public void updateBoard() {
	}

	@Override
	public void updateStatus(int status) {
	}

	@Override
	public void updateOffers() {
	}

	@Override
	public void updateConsole() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_TEXT));
	}

	@Override
	public void updateFinger() {
	}

	@Override
	public void updateChat() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_TEXT));
	}

	@Override
	public void onClick(View view) {
		if (selectedTab == null) {
			// Whatever the tab, the field is cleared after sending.
			chessServer.sendCommand(commandEditText.getText().toString());
		} else {
			chessServer.tell(selectedTab, commandEditText.getText().toString());
		}
		commandEditText.setText("");
	}

	/**
	 * Scrolls to the bottom only when the text is taller than the viewport and either goToEnd is
	 * set or the view is within ten lines of the bottom. Example: text 1000px and viewport 400px
	 * give scrollTo 600; with line height 15 and scrollY 480 the gap 120 is under 150, so the view
	 * follows, while at scrollY 300 it stays.
	 */
	public void adjustScroll(TextView textView, ScrollView scrollView) {
		int textHeight = textView.getHeight();
		int scrollHeight = scrollView.getHeight();
		int scrollTo = textHeight - scrollHeight;
		if (scrollTo >= 1) {
			if (goToEnd
					|| (scrollTo - scrollView.getScrollY()) < textView
							.getLineHeight() * 10) {
				scrollView.scrollTo(0, scrollTo);
			}
			// Cleared only once there is overflow, so a short text keeps the jump pending for
			// later updates.
			goToEnd = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_RECONNECT, 0, R.string.menu_online_reconnect).setIcon(
				android.R.drawable.ic_menu_rotate);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case MENU_PREFERENCES:
			Intent intent = new Intent(getApplicationContext(),
					PreferencesActivity.class);
			startActivity(intent);
			ret = true;
			break;
		case MENU_RECONNECT:
			handler.sendMessage(Message.obtain(handler, MESSAGE_RECONNECT));
			ret = true;
			break;
		}
		return ret;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Position 0 is the console label that fillTabs always adds first; any other item is a
		// chat user's name.
		if (pos == 0) {
			selectedTab = null;
		} else {
			selectedTab = adapter.getItem(pos);
		}
		goToEnd = true;
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_TEXT));
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void updateNotify() {
	}

	@Override
	public void updateGameList() {
	}

}
