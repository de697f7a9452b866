/*
 * Shows three tabs of online chat targets in one list: the saved channel list, the server's notify
 * (friends) list and the current conversations. Taps on a row lead to an action dialog or into the
 * conversation screen. setSelectedTab refills the shared ArrayList from chessServer and passes it
 * to the adapter, and onClick, customUpdate, onResume and the dialog handlers all call it to
 * redraw. Tab 0 reads channelsString, a comma-separated list stored in shared preferences under a
 * key that onResume picks by server type, so onResume must run before tab 0 is built. A row tap
 * stores the row's id in channelFriendId, and customOnClick reads it once the user picks a dialog
 * action.
 */
package com.telbeza.chess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.telbeza.chess.server.ChannelUserInfo;
import com.telbeza.chess.server.ChannelUserInfoAdapter;
import com.telbeza.chess.server.ChessServer;

import java.util.ArrayList;
import java.util.List;

public class OnlineChatActivity extends OnlineActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	ImageButton addButton;

	Button channelsButton;
	Button friendsButton;
	Button currentButton;
	/**
	 * Tab index: 0 channels, 1 friends, 2 current conversations. It starts on conversations unless
	 * the launching intent supplies a "selectedTab" extra.
	 */
	int selectedTab = 2;

	ListView listView;
	ChannelUserInfoAdapter adapter;
	/**
	 * Scratch list reused by every setSelectedTab call: it is cleared, refilled and then passed to
	 * adapter.changed.
	 */
	ArrayList<ChannelUserInfo> list;

	AlertDialog addNotifyDialog;
	View addNotifyView;
	AlertDialog selectFriendDialog;
	AlertDialog addChannelDialog;
	AlertDialog selectChannelDialog;

	/**
	 * Id of the channel or friend last tapped in the list; customOnClick uses it after the user
	 * picks an entry in the select dialogs.
	 */
	String channelFriendId;
	int lightColor;
	/**
	 * Preference key and comma-separated channel ids for tab 0 (for example "2,4,34"). Both are
	 * set in onResume from the server type.
	 */
	String channelsKey;
	String channelsString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_chat_tab);

		list = new ArrayList<ChannelUserInfo>();

		// Background colour for the active tab button, parsed from the string form of the colour
		// resource.
		lightColor = Color.parseColor(getString(R.color.button_pressed));

		addButton = (ImageButton) findViewById(R.id.ChatAddButton);
		channelsButton = (Button) findViewById(R.id.ChatChannelsButton);
		friendsButton = (Button) findViewById(R.id.ChatFriendsButton);
		currentButton = (Button) findViewById(R.id.ChatCurrentButton);
		channelsButton.setOnClickListener(this);
		friendsButton.setOnClickListener(this);
		currentButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.ChatList);
		listView.setOnItemClickListener(this);

		adapter = new ChannelUserInfoAdapter(this);
		listView.setAdapter(adapter);

		LayoutInflater factory = LayoutInflater.from(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Yes and No both report to this activity, and customOnClick tells the dialogs apart by
		// comparing the dialog object.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setTitle(R.string.online_add_friend);
		addNotifyView = factory.inflate(R.layout.online_add_notify, null);
		builder.setView(addNotifyView);
		addNotifyDialog = builder.create();

		// The builder is reused: selectFriendDialog is created first, and setItems then replaces
		// the items so selectChannelDialog gets the channel actions under the same "-" title.
		// onItemClick sets the real title before either dialog is shown.
		builder = new AlertDialog.Builder(this);
		builder.setTitle("-");
		builder.setItems(R.array.online_friend_list_select, this);
		selectFriendDialog = builder.create();

		builder.setItems(R.array.online_channel_list_select, this);
		selectChannelDialog = builder.create();

		chatting = true;
		avoidBoardLaunch = true;

		// A caller can open a specific tab through the "selectedTab" int extra.
		Bundle bundle = getIntent().getExtras();
		if ((bundle != null) && bundle.containsKey("selectedTab")) {
			selectedTab = bundle.getInt("selectedTab");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		String defaultChannels;
		// FICS servers keep their channel list and defaults under a separate key, so the lists for
		// the two server types stay apart.
		switch (chessServer.getServerType()) {
		case ChessServer.SERVER_TYPE_FICS:
			channelsKey = "channels_fics";
			defaultChannels = "2,4,34,39,56,72,73,74,75,76,77,82";
			break;
		default:
			channelsKey = "channels";
			defaultChannels = "250,165,1,2,43,34,97,103,203,71,67,76,73,72,78";
		}
		// A saved value, even an empty string, takes precedence over the defaults.
		channelsString = sharedPrefs.getString(channelsKey, defaultChannels);

		setSelectedTab(selectedTab);
		// If the conversations tab has no rows, for example before any chat has been opened, the
		// screen falls back to the channels tab.
		if ((selectedTab == 2) && adapter.isEmpty()) {
			setSelectedTab(0);
		}
	}

	/**
	 * Records the tab, resets all three buttons to the plain background, highlights the chosen one
	 * and rebuilds the rows. The add button is shown only on tabs 0 and 1, the only tabs
	 * onAddAction handles.
	 */
	private void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
		channelsButton.setBackgroundResource(R.drawable.actionbar_button);
		friendsButton.setBackgroundResource(R.drawable.actionbar_button);
		currentButton.setBackgroundResource(R.drawable.actionbar_button);
		switch (selectedTab) {
		case 0: {
			addButton.setVisibility(View.VISIBLE);
			channelsButton.setBackgroundColor(lightColor);
			// split on an empty string gives one empty element, which adds no row.
			String channels[] = channelsString.split(",");
			ChannelUserInfo info;
			list.clear();
			for (int i = 0; i < channels.length; i++) {
				// Empty pieces are skipped, so "2,,4" splits into three elements but produces only
				// two rows.
				if (channels[i].length() == 0) continue;
				info = new ChannelUserInfo();
				info.setId(channels[i]);
				info.setName(chessServer.getChannelName(this, channels[i]));
				info.setChannel(true);
				list.add(info);
			}
			adapter.changed(list, false);
			break;
		}
		case 1: {
			addButton.setVisibility(View.VISIBLE);
			friendsButton.setBackgroundColor(lightColor);
			ChannelUserInfo info;
			// If the server has no notify list yet (null), the list and adapter are left as they
			// were. customRun asks the server for the list.
			List<String> notifyList = chessServer.getNotifyList();
			if (notifyList != null) {
				list.clear();
				for (String user : notifyList) {
					info = new ChannelUserInfo();
					info.setId(user);
					info.setName(user);
					info.setOnline(chessServer.isFriendOnline(user));
					list.add(info);
				}
				adapter.changed(list, true);
			}
			break;
		}
		case 2: {
			addButton.setVisibility(View.INVISIBLE);
			currentButton.setBackgroundColor(lightColor);
			ChannelUserInfo info;
			list.clear();
			// The game chat, if it is open, goes first under a localized name. The loop below
			// skips it so it is not listed twice, and it also skips channel chats, so channels
			// appear only on tab 0.
			if (chessServer.getChatUsers().contains(ChessServer.CHAT_CHANNEL_GAME)) {
				info = new ChannelUserInfo();
				info.setId(ChessServer.CHAT_CHANNEL_GAME);
				info.setName(getResources().getString(R.string.online_chat_channel_game));
				info.setChannel(true);
				info.setLastChatText(chessServer.getChatLastMessage(ChessServer.CHAT_CHANNEL_GAME));
				list.add(info);
			}
			for (String chat : chessServer.getChatUsers()) {
				if (!chessServer.isChannel(chat) && !ChessServer.CHAT_CHANNEL_GAME.equals(chat)) {
					info = new ChannelUserInfo();
					info.setId(chat);
					info.setName(chat);
					info.setOnline(chessServer.isFriendOnline(chat));
					info.setLastChatText(chessServer.getChatLastMessage(chat));
					// Only user chats get a timestamp; the game row has none.
					info.setTimestamp(chessServer.getChatTimestamp(chat));
					list.add(info);
				}
			}
			adapter.changed(list, true);
			break;
		}
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the three tab buttons.
		if (v == channelsButton) {
			setSelectedTab(0);
		} else if (v == friendsButton) {
			setSelectedTab(1);
		} else if (v == currentButton) {
			setSelectedTab(2);
		}
	}

	@Override
	public void customUpdate(Message msg) {
		switch (msg.what) {
		// The notify message refreshes the friends tab and the chat message refreshes the
		// conversations tab, each only while that tab is visible.
		case MESSAGE_UPDATE_NOTIFY:
			if (selectedTab == 1) {
				setSelectedTab(selectedTab);
			}
			break;
		case MESSAGE_CHAT:
			if (selectedTab == 2) {
				setSelectedTab(selectedTab);
			}
			break;
		}
	}

	@Override
	public void customRun() throws InterruptedException {
		// Requests a fresh notify list, which the friends tab later reads through getNotifyList.
		chessServer.queryNotifyList();
	}

	@Override
	public void customOnClick(DialogInterface dialog, int which) {
		if (dialog.equals(addNotifyDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				EditText name = (EditText) addNotifyView.findViewById(R.id.PlayerName);
				// The typed name is sent unchanged after "+notify". The list is then queried again
				// so the friends tab can pick up the change.
				chessServer.sendCommand("+notify " + name.getText().toString());
				chessServer.queryNotifyList();
			}
		} else if (dialog.equals(selectFriendDialog)) {
			// which is the item position: 0 opens the match dialog, 1 sends finger, 2 opens the
			// chat and 3 removes the player from the notify list and requeries it.
			switch (which) {
			case 0:
				showMatchDialog(channelFriendId);
				break;
			case 1:
				chessServer.sendCommand("finger " + channelFriendId);
				break;
			case 2:
				startChat(channelFriendId);
				break;
			case 3:
				chessServer.sendCommand("-notify " + channelFriendId);
				chessServer.queryNotifyList();
				break;
			}
		} else if (dialog.equals(selectChannelDialog)) {
			switch (which) {
			case 0: {
				startChat(channelFriendId);
				break;
			}
			case 1: {
				// Rebuilds the string without every entry equal to the tapped id, with commas only
				// between kept entries. For example, removing "4" from "2,4,34" gives "2,34". The
				// result is committed to preferences and tab 0 is redrawn.
				String[] channels = channelsString.split(",");
				StringBuffer buffer = new StringBuffer();
				for (String channel : channels) {
					if (!channelFriendId.equals(channel)) {
						if (buffer.length() > 0) {
							buffer.append(",");
						}
						buffer.append(channel);
					}
				}
				channelsString = buffer.toString();
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putString(channelsKey, channelsString);
				edit.commit();
				setSelectedTab(0);
				break;
			}
			}
		} else if (dialog.equals(addChannelDialog) && which >= 0) {
			// The comma is left out when the list is empty, so adding to "" gives just the new id.
			// A channel that is already listed is appended a second time.
			channelsString = channelsString + ("".equals(channelsString) ? "" : ",")
					+ chessServer.getChannelId(this, which);
			SharedPreferences.Editor edit = sharedPrefs.edit();
			edit.putString(channelsKey, channelsString);
			edit.commit();
			setSelectedTab(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (adapter != null) {
			// Tab 0 shows the channel dialog titled with the channel name, tab 1 shows the friend
			// dialog titled with the id, and tab 2 opens the conversation directly.
			if (selectedTab == 0) {
				channelFriendId = adapter.getObject(position).getId();
				selectChannelDialog.setTitle(adapter.getObject(position).getName());
				selectChannelDialog.show();
			} else if (selectedTab == 1) {
				channelFriendId = adapter.getObject(position).getId();
				selectFriendDialog.setTitle(channelFriendId);
				selectFriendDialog.show();
			} else {
				startChat(adapter.getObject(position).getId());
			}
		}
	}

	/**
	 * The target goes through the static OnlineChatConversationActivity.selectedTab field, not the
	 * intent. The "calledFromChat" extra makes that screen's list action only finish instead of
	 * starting another list screen.
	 */
	private void startChat(String input) {
		Log.d("OnlineActivity", "startChat('" + input + "')");
		OnlineChatConversationActivity.selectedTab = input;

		Intent intent = new Intent(getApplicationContext(), OnlineChatConversationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("calledFromChat", true);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Called from the layout. On tab 2 it does nothing, and the add button is hidden there.
	 */
	public void onAddAction(View view) {
		switch (selectedTab) {
		case 0:
			showAddChannelDialog();
			break;
		case 1:
			addNotifyDialog.show();
			break;
		}
	}

	/**
	 * Built once, on first use, from chessServer.getChannels(). customOnClick maps the tapped
	 * position back to an id with getChannelId.
	 */
	private void showAddChannelDialog() {
		if (addChannelDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.dialog_no, this);
			builder.setTitle(R.string.online_add_channel);
			builder.setItems(chessServer.getChannels(), this);
			addChannelDialog = builder.create();
		}
		addChannelDialog.show();
	}

}
