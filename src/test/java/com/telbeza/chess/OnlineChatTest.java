/*
 * Drives the chat screens with "tester" logged in and a second socket client, other, as the
 * partner, once for each server type. The helpers chat, friendMenu and conversationFromPopup log
 * in and set other, so each test calls one of them before it touches other or popup. friendMenu
 * needs a friend row, which chat(true) provides by putting other on tester's notify list. The
 * tests then pass lines both ways, checking what other reads and what the conversation's console
 * shows.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.telbeza.chess.server.ChessServer;

import chessserver.LineClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The chat, from the lobby's menu or a tell's popup. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OnlineChatTest extends OnlineScreensBase {
	/**
	 * The partner client, set by whichever setup helper runs; null until then.
	 */
	LineClient other;
	/**
	 * The tell's popup, kept so a later wait for a new dialog can pass over it.
	 */
	AlertDialog popup;

	public OnlineChatTest(String type) {
		super(type);
	}

	/** The lobby's chat screen; with notify, the other player is on tester's notify list first. */
	OnlineChatActivity chat(boolean notify) throws Exception {
		loggedIn("tester", "secret");
		other = player();
		// The command goes out on tester's own connection, so the friends tab lists other once the
		// chat screen opens.
		if (notify) connection().sendCommand("+notify " + other.name);
		return fromLobbyMenu(OnlineActivity.MENU_CHAT, OnlineChatActivity.class);
	}

	/** The friends tab once the other player is listed; a tap on the row opens the friend menu. */
	AlertDialog friendMenu(OnlineChatActivity chat) throws Exception {
		chat.friendsButton.performClick();
		// The list fills from server output after the tab switch, so the row is awaited before it
		// is tapped.
		await("the friend", () -> chat.adapter.getCount() == 1);
		shadowOf(chat.listView).performItemClick(0);
		return dialogAfter(null);
	}

	/** A tell that arrives in the lobby pops up; its chat button opens the conversation. */
	OnlineChatConversationActivity conversationFromPopup() throws Exception {
		loggedIn("tester", "secret");
		other = player();
		// The tell arrives while the lobby is the shown screen, and that is what makes it pop up
		// as a dialog.
		other.send("tell tester are you there?");
		popup = dialogAfter(null);
		assertTrue(text(popup, R.id.ChatText).contains("are you there?"));
		// The neutral button is the popup's chat button; next then pauses the lobby and resumes
		// the conversation.
		click(DialogInterface.BUTTON_NEUTRAL);
		return next(OnlineChatConversationActivity.class);
	}

	@Test
	public void tabsAddChannelAndFriend() throws Exception {
		OnlineChatActivity chat = chat(false);
		// no conversation yet: the channels tab with the server's default channels
		assertEquals(0, chat.selectedTab);
		// The default channel count is kept because the added channel is expected at that index,
		// after all the defaults.
		int channels = chat.adapter.getCount();
		chat.onAddAction(null);
		AlertDialog add = dialogAfter(null);
		// The first add dialog is cancelled and the count is not checked, then a second dialog
		// picks item 0, Help.
		click(DialogInterface.BUTTON_NEGATIVE);
		chat.onAddAction(null);
		shadowOf(add).clickOnItem(0);
		assertEquals(channels + 1, chat.adapter.getCount());
		assertEquals("Help", chat.adapter.getObject(channels).getName());
		// The saved channel list ends with Help's id 1 after a comma, so the new channel is stored
		// after the others.
		assertTrue(chat.sharedPrefs.getString(chat.channelsKey, "").endsWith(",1"));

		chat.friendsButton.performClick();
		chat.onAddAction(null);
		// Passing add makes the wait skip the earlier add dialog while it is still the latest one.
		AlertDialog friend = dialogAfter(add);
		((EditText) friend.findViewById(R.id.PlayerName)).setText(other.name);
		click(DialogInterface.BUTTON_POSITIVE);
		// ICC tells which friends are on
		await("the friend", () -> chat.adapter.getCount() == 1 && other.name.equals(chat.adapter.getObject(0).getName())
				&& (type.equals("fics") || chat.adapter.getObject(0).getOnline()));
		// After other quits, the row stays but shows offline, so a friend is kept while they are
		// away.
		other.send("quit");
		await("the friend gone", () -> chat.adapter.getCount() == 1 && !chat.adapter.getObject(0).getOnline());
	}

	@Test
	public void fingerAFriend() throws Exception {
		AlertDialog menu = friendMenu(chat(true));
		// Item 1 of the friend menu is finger; its dialog is titled with the friend's name.
		shadowOf(menu).clickOnItem(1);
		AlertDialog finger = dialogAfter(menu);
		assertEquals(other.name, shadowOf(finger).getTitle().toString());
		assertTrue(text(finger, R.id.FingerText).contains(other.name + " is a guest"));
	}

	@Test
	public void tellAFriendAndReadTheReply() throws Exception {
		// Item 2 of the friend menu opens a conversation with that friend.
		shadowOf(friendMenu(chat(true))).clickOnItem(2);
		OnlineChatConversationActivity conversation = next(OnlineChatConversationActivity.class);
		send(conversation, "hello there");
		// expect blocks until other reads the tell, so the reply is sent only after tester's line
		// has arrived.
		other.expect("tester tells you: hello there");
		other.send("tell tester fine, thanks");
		await("the reply", () -> text(conversation, R.id.ConsoleTextView).contains(other.name + ": fine, thanks"));
		assertTrue(text(conversation, R.id.ConsoleTextView).contains("tester: hello there"));
	}

	@Test
	public void channelTell() throws Exception {
		OnlineChatActivity chat = chat(false);
		other.send("+channel 2");
		int row = 0;
		while (!"2".equals(chat.adapter.getObject(row).getId())) row++;
		shadowOf(chat.listView).performItemClick(row);
		// Item 0 of the channel's menu opens the channel conversation.
		shadowOf(dialogAfter(null)).clickOnItem(0);
		OnlineChatConversationActivity conversation = next(OnlineChatConversationActivity.class);
		send(conversation, "hello channel");
		// The parentheses are escaped because expect takes a regular expression.
		other.expect("tester\\(2\\): hello channel");
		other.send("tell 2 welcome");
		await("the reply", () -> text(conversation, R.id.ConsoleTextView).contains(other.name + ": welcome"));
	}

	@Test
	public void tellOnAnotherScreenPopsUpAndLeadsToTheConversation() throws Exception {
		OnlineChatConversationActivity conversation = conversationFromPopup();
		assertEquals(other.name, text(conversation, R.id.ActionBarTitle));
		await("the tell", () -> text(conversation, R.id.ConsoleTextView).contains(other.name + ": are you there?"));
	}

	@Test
	public void offerDuringAConversationKeepsTheConnection() throws Exception {
		OnlineChatConversationActivity conversation = conversationFromPopup();
		other.send("match tester 5 0");
		// The offer must be a new dialog, so the tell's popup is skipped; the conversation stays
		// open and the connection keeps its seeking status.
		AlertDialog offer = dialogAfter(popup);
		assertTrue(shadowOf(offer).getMessage().toString().startsWith(other.name + " offers you match"));
		assertFalse(conversation.isFinishing());
		assertEquals(ChessServer.STATUS_SEEKING, connection().getStatus());
	}
}
