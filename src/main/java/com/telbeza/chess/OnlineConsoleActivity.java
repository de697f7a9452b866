/*
 * Raw server console: shows chessServer's console text and sends each typed line as a command. The
 * updateConsole listener callback posts MESSAGE_UPDATE_TEXT. customUpdate then reloads the text
 * and, if it changed, posts MESSAGE_ADJUST_SCROLL so scrolling follows the update.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telbeza.chess.server.ChessServerListener;

public class OnlineConsoleActivity extends OnlineActivity implements ChessServerListener, View.OnClickListener {

	public static final int MESSAGE_UPDATE_TEXT = 101;
	public static final int MESSAGE_ADJUST_SCROLL = 102;
	public static final int MESSAGE_RECONNECT = 103;

	private EditText commandEditText;
	private TextView consoleTextView;
	private ScrollView scrollView;
	private boolean goToEnd = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_console);

		Button button = (Button) findViewById(R.id.ConsoleSendCommand);
		button.setOnClickListener(this);

		commandEditText = (EditText) findViewById(R.id.CommandEditText);
		consoleTextView = (TextView) findViewById(R.id.ConsoleTextView);
		scrollView = (ScrollView) findViewById(R.id.ConsoleScroller);

		avoidBoardLaunch = true;
		showMenuConsole = false;
	}

	@Override
	protected void onResume() {
		goToEnd = true;
		// The text size is stored as a string with default "10"; a value that is not a number
		// makes Integer.valueOf throw NumberFormatException.
		consoleTextView.setTextSize(Integer.valueOf(sharedPrefs.getString("console_text_size", "10")));
		// The redraw is posted before the base onResume runs; goToEnd was just set, so the first
		// scroll adjust goes to the bottom.
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_TEXT));
		super.onResume();
	}

	@Override
	public void updateConsole() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_TEXT));
	}

	@Override
	public void onClick(View v) {
		// The line is sent unchanged and is not echoed here; new text appears only when the
		// server's console text changes.
		chessServer.sendCommand(commandEditText.getText().toString());
		commandEditText.setText("");
	}

	/**
	 * Scrolls to the bottom on the first call after resume or when the view is within ten text
	 * lines of the bottom; otherwise the reader's position is kept.
	 */
	public void adjustScroll(TextView textView, ScrollView scrollView) {
		int scrollHeight = textView.getHeight() - scrollView.getHeight();
		if (scrollHeight < 1) {
			return;
		}
		if (goToEnd || ((scrollHeight - scrollView.getScrollY() < textView.getLineHeight() * 10))) {
			scrollView.scrollTo(0, scrollHeight);
		}
		goToEnd = false;
	}

	@Override
	public void customUpdate(Message msg) {
		switch (msg.what) {
		case MESSAGE_UPDATE_TEXT: {
			String newText = chessServer.getConsole();
			if (newText == null) {
				newText = "";
			}
			if (!newText.equals(consoleTextView.getText())) {
				consoleTextView.setText(newText);
				consoleTextView.invalidate();
				handler.sendMessage(Message.obtain(handler, MESSAGE_ADJUST_SCROLL));
			}
			break;
		}
		case MESSAGE_ADJUST_SCROLL:
			adjustScroll(consoleTextView, scrollView);
			break;
		// The reconnect message closes the server connection and leaves this screen.
		case MESSAGE_RECONNECT:
			chessServer.close();
			finish();
			break;
		}
	}

	@Override
	public void customRun() throws InterruptedException {
	}

	@Override
	public void customOnClick(DialogInterface dialog, int which) {
	}

}
