package com.telbeza.chess;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On ICC, the login error's mail-password button asks the server's web page, then the lobby closes. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMailPasswordTest extends OnlineScreensBase {
	public OnlineMailPasswordTest() {
		super("icc");
	}

	@Test
	public void mailPasswordGoesToTheServersWebAddress() throws Exception {
		openLobby("tester", "wrong");
		dialogAfter(null);
		click(DialogInterface.BUTTON_NEUTRAL);
		await("the lobby to close", () -> lobby.isFinishing());
		assertEquals(Arrays.asList("/cgi-bin/newwebsite/mailpassword.pl?handle=tester"), server.webRequests());
	}
}
