/*
 * Checks the console screen from the lobby's menu. console() logs in, opens the screen and waits
 * for a who listing that shows only tester; both tests build on it. One checks the text size taken
 * from the preferences, the other reconnects and checks the console is cleared.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;

import android.util.TypedValue;
import android.widget.TextView;

import com.telbeza.chess.server.ChessServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The console of the lobby's menu, and reconnecting from the menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OnlineConsoleTest extends OnlineScreensBase {
	public OnlineConsoleTest(String type) {
		super(type);
	}

	OnlineConsoleActivity console() throws Exception {
		loggedIn("tester", "secret");
		OnlineConsoleActivity console = fromLobbyMenu(OnlineActivity.MENU_CONSOLE, OnlineConsoleActivity.class);
		send(console, "who");
		// Waiting for the count line makes sure the whole listing has arrived before a test goes
		// on.
		await("the output", () -> text(console, R.id.ConsoleTextView).contains("1500 tester\n1 players displayed."));
		return console;
	}

	@Test
	public void rawCommandsShowTheServersOutputInTheSetSize() throws Exception {
		// The preference is written before the screen is created, so the screen reads it there; 16
		// sp is turned into pixels with the display metrics and compared within 0.01.
		prefs.edit().putString("console_text_size", "16").commit();
		OnlineConsoleActivity console = console();
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, console.getResources().getDisplayMetrics()),
				((TextView) console.findViewById(R.id.ConsoleTextView)).getTextSize(), 0.01);
	}

	@Test
	public void reconnectFromTheMenu() throws Exception {
		OnlineConsoleActivity console = console();
		// After the reconnect, the wait needs the seeking status, the new session's greeting, and
		// no trace of the earlier who output.
		menu(console, OnlineActivity.MENU_RECONNECT);
		// a new session: its console starts anew
		await("the new session", () -> connection().getStatus() == ChessServer.STATUS_SEEKING
				&& text(console, R.id.ConsoleTextView).contains("session as tester")
				&& !text(console, R.id.ConsoleTextView).contains("players displayed"));
	}
}
