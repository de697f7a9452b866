/*
 * Shows one chat conversation, either a channel or a user, named by the static selectedTab field
 * that callers set before starting it, and sends typed lines to it. Redraws go through handler
 * messages: MESSAGE_UPDATE_TEXT and the chat messages fetch the chat text as HTML. When the text
 * changes, MESSAGE_ADJUST_SCROLL is posted so scrolling runs after the new text is set. For
 * channels, onResume joins the channel and asks for recent lines, and onPause clears the stored
 * chat and leaves the channel.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class OnlineChatConversationActivity extends OnlineActivity implements View.OnClickListener {

	public static final int MESSAGE_UPDATE_TEXT = 1;
	public static final int MESSAGE_ADJUST_SCROLL = 2;
	public static final int MESSAGE_RECONNECT = 103;

	static final String TAG = "OnlineChatConversationActivity";
	private TextView actionBarTitle;
	private EditText commandEditText;
	private TextView consoleTextView;
	private ScrollView scrollView;
	private boolean goToEnd = true;
	boolean calledFromChat = false;
	/**
	 * Chat id held in a static field so the launching screen can set it before startActivity; the
	 * value persists across instances.
	 */
	public static String selectedTab = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_chat_conversation);

		Button button = (Button) findViewById(R.id.ConsoleSendCommand);
		button.setOnClickListener(this);

		actionBarTitle = (TextView) findViewById(R.id.ActionBarTitle);
		commandEditText = (EditText) findViewById(R.id.CommandEditText);
		consoleTextView = (TextView) findViewById(R.id.ConsoleTextView);
		scrollView = (ScrollView) findViewById(R.id.ConsoleScroller);

		chatting = true;
		avoidBoardLaunch = true;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Set by OnlineChatActivity.startChat. It decides whether onListAction starts a new
			// list screen.
			calledFromChat = bundle.getBoolean("calledFromChat");
		} else {
			calledFromChat = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		goToEnd = true;
		// The title goes through getChannelName for user ids as well as channel ids.
		actionBarTitle.setText(chessServer.getChannelName(this, selectedTab));

		// Joining with "+channel" and sending "last" fills the conversation with recent lines for
		// the channel.
		if (chessServer.isChannel(selectedTab)) {
			chessServer.sendCommand("+channel " + selectedTab);
			chessServer.sendCommand("last " + selectedTab);
		}

		// Falls back to the default preferences when sharedPrefs is still null at this point.
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_TEXT));
	}

	@Override
	protected void onPause() {
		// Channel chats are cleared and the channel is left on pause, so each resume starts again
		// from the "last" output.
		if (chessServer.isChannel(selectedTab)) {
			chessServer.clearChat(selectedTab);
			chessServer.sendCommand("-channel " + selectedTab);
		}
		if (chessServer != null) {
			chessServer.setListener(null);
		}
		super.onPause();
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void customUpdate(Message msg) {
		switch (msg.what) {
		case MESSAGE_UPDATE_TEXT:
		// Chat and channel chat messages come from the server and refresh the text the same way as
		// MESSAGE_UPDATE_TEXT.
		case MESSAGE_CHAT:
		case MESSAGE_CHAT_CHANNEL: {
			String newText = chessServer.getChat(selectedTab);
			// Viewing the chat clears the pending chat notifications.
			chessServer.clearChatNotifications();
			if (newText == null)
				newText = "";
			if (!newText.equals(consoleTextView.getText())) {
				consoleTextView.setText(Html.fromHtml(newText), TextView.BufferType.SPANNABLE);
				consoleTextView.invalidate();
				// Scrolling is posted as a separate message so it runs after the new text is set.
				handler.sendMessage(Message.obtain(handler, MESSAGE_ADJUST_SCROLL));
			}
			break;
		}
		case MESSAGE_ADJUST_SCROLL:
			adjustScroll(consoleTextView, scrollView);
			break;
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
	public void onClick(View v) {
		// Sends the line to the open chat through tell, empties the input and redraws.
		chessServer.tell(selectedTab, commandEditText.getText().toString());
		commandEditText.setText("");
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_TEXT));
	}

	/**
	 * scrollHeight is how far the text reaches past the visible area; for example, 1500px of text
	 * in a 1000px scroller gives 500. The view jumps to the bottom on the first adjust after
	 * resume, or when it is already within ten text lines of the bottom, so a reader who has
	 * scrolled up stays in place.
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
	public void customOnClick(DialogInterface dialog, int which) {
	}

	public void onCloseAction(View view) {
		// Closing discards the stored chat for this id before finishing.
		chessServer.clearChat(selectedTab);
		finish();
	}

	public void onListAction(View view) {
		if (!calledFromChat) {
			Intent intent = new Intent(getApplicationContext(), OnlineChatActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
