/*
 * Covers logging in from the launcher and the dialog each refused login shows. loggedIn and
 * openLobby start the lobby with a name and password. The refusal tests wait for a status and its
 * dialog, then check the dialog's text and buttons, and what those buttons start or close. The
 * message and the neutral button depend on whether the type is "icc".
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.telbeza.chess.server.ChessServer;

import chessserver.LineClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Logging in from the launcher, and what each refused login shows. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OnlineLoginTest extends StandInTestBase {
	public OnlineLoginTest(String type) {
		super(type);
	}

	@Test
	public void loginWithPasswordThenBackAndInAsGuest() throws Exception {
		loggedIn("tester", "secret");
		assertEquals("tester", lobby.chessServer.getUserName());
		LineClient other = player();
		// Lobby button 0 leaves the lobby and finishes it.
		tapLobbyButton(0);
		assertTrue(lobby.isFinishing());
		// leaving the lobby logs out
		String finger = "On";
		// Logging out takes effect later, so finger is asked up to 50 times, 20 ms apart, until
		// the answer no longer starts with "On"; group(1) is whichever alternative matched.
		for (int i = 0; i < 50 && finger.startsWith("On"); i++, Thread.sleep(20)) {
			other.send("finger tester");
			finger = other.expect("(On for|Last disconnected)").group(1);
		}
		assertEquals("Last disconnected", finger);
		// An empty name and password log in as a guest, named Guest followed by four capital
		// letters.
		loggedIn("", "");
		assertTrue(lobby.chessServer.getUserName().matches("Guest[A-Z]{4}"));
	}

	@Test
	public void wrongPasswordShowsLoginError() throws Exception {
		openLobby("tester", "wrong");
		awaitDialog("login error", () -> lobby.chessServer.getStatus() == ChessServer.STATUS_LOGIN_ERROR);
		boolean icc = type.equals("icc");
		assertEquals(lobby.getString(icc ? R.string.online_login_error_icc_desc : R.string.online_login_error_desc),
				shadowOf(dialog()).getMessage().toString());
		// The neutral button is shown only for "icc"; the positive button closes the lobby.
		assertEquals(icc, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(lobby.isFinishing());
	}

	@Test
	public void expiredAccountShowsExpiredDialogWhoseRenewOpensTheRenewAddress() throws Exception {
		openLobby("olduser", "secret");
		awaitDialog("expired", () -> lobby.chessServer.getStatus() == ChessServer.STATUS_ACCOUNT_EXPIRED);
		assertEquals(lobby.getString(R.string.online_account_expired), shadowOf(dialog()).getTitle().toString());
		click(AlertDialog.BUTTON_NEUTRAL);
		Intent renew = shadowOf(lobby).getNextStartedActivity();
		// The address is built from the server's port and the user name, and it is opened with a
		// view intent.
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:" + server.getPort() + "//tryicc/renew.html?user=olduser",
				renew.getAction() + " " + renew.getData());
		assertTrue(lobby.isFinishing());
		// coming back asks the server again
		openLobby("olduser", "secret");
		awaitDialog("expired again", () -> lobby.chessServer.getStatus() == ChessServer.STATUS_ACCOUNT_EXPIRED);
	}

	@Test
	public void noServerShowsConnectError() throws Exception {
		// With the server closed, the connection fails and no other screen is started.
		server.close();
		openLobby("tester", "secret");
		awaitDialog("connect error", () -> lobby.chessServer.getStatus() == ChessServer.STATUS_CONNECT_ERROR);
		assertEquals(lobby.getString(R.string.online_connect_error), shadowOf(dialog()).getTitle().toString());
		assertNull(shadowOf(lobby).getNextStartedActivity());
	}
}
