/*
 * Exercises the lobby screen with tester logged in and other socket clients. Seeks posted by the
 * others fill the seek list, and the filter and sort dialogs, opened by lobby buttons 1 and 2,
 * hide or reorder its rows. Tester's own seek and match offer are checked through what a client
 * reads. Offers from others are shown, listed, declined and accepted. Tests that start a game end
 * with openBoard, which gives the board screen.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telbeza.chess.app.ChessDroidOnlineActivity;
import com.telbeza.chess.server.SeekInfoAdapter;

import chessserver.LineClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The lobby: the seeks of others, posting a seek, offering a match, and the offers of others. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OnlineLobbyTest extends StandInTestBase {
	public OnlineLobbyTest(String type) {
		super(type);
	}

	@Test
	public void seeksOfOthersFilteredSortedAndAccepted() throws Exception {
		loggedIn("tester", "secret");
		LineClient blitz = player(), bullet = player();
		blitz.send("seek 5 0 u");
		bullet.send("seek 1 0 u");
		ListView list = (ListView) lobby.findViewById(R.id.SeekList);
		SeekInfoAdapter seeks = (SeekInfoAdapter) list.getAdapter();
		// With the ascending sort, the 1-minute seek comes before the 5-minute one.
		await("two seeks, by time", () -> seeks.getCount() == 2 && seeks.getObject(0).getGameTime() == 1);
		tapLobbyButton(2);
		((CheckBox) dialog().findViewById(R.id.SeekSortAscending)).setChecked(false);
		// Unchecking ascending reverses the order, so blitz's 5-minute seek moves to the top.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(blitz.name + " " + bullet.name, seeks.getObject(0).getUserName() + " " + seeks.getObject(1).getUserName());
		tapLobbyButton(1);
		((CheckBox) dialog().findViewById(R.id.SeekFilterBlitz)).setChecked(false);
		// With the blitz filter off, only the 1-minute seek is left; tapping it accepts it, and
		// its poster is Black on the board.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, seeks.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(bullet.name, openBoard().chessBoard.getBlackName());
	}

	@Test
	public void seekPostedAndItsChoicesKept() throws Exception {
		loggedIn("tester", "secret");
		LineClient other = player();
		// The setting makes other receive seek lines in the form matched below.
		other.send("iset seekinfo 1");
		shadowOf(lobby).clickMenuItem(OnlineActivity.MENU_SEEK_GAME);
		((Spinner) dialog().findViewById(R.id.GameTime)).setSelection(2);
		((Spinner) dialog().findViewById(R.id.Color)).setSelection(1);
		// The line that other reads shows the spinner choices: time 3 and colour W here, with the
		// other fields at their defaults.
		click(AlertDialog.BUTTON_POSITIVE);
		other.expect("<s> \\d+ w=tester ti=00 rt=1500 t=3 i=0 r=u tp=blitz c=W rr=0-1999 a=t f=f");
		// A new lobby screen must open the seek dialog with the same spinner positions, 2 and 1,
		// so the choices outlast the screen.
		ChessDroidOnlineActivity again = start(ChessDroidOnlineActivity.class, null).get();
		shadowOf(again).clickMenuItem(OnlineActivity.MENU_SEEK_GAME);
		assertEquals(2, ((Spinner) dialog().findViewById(R.id.GameTime)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) dialog().findViewById(R.id.Color)).getSelectedItemPosition());
	}

	@Test
	public void matchOfferedToNamedPlayer() throws Exception {
		loggedIn("tester", "secret");
		LineClient other = player();
		shadowOf(lobby).clickMenuItem(OnlineActivity.MENU_OFFER_MATCH);
		((EditText) dialog().findViewById(R.id.PlayerName)).setText(other.name);
		click(AlertDialog.BUTTON_POSITIVE);
		// With only a name entered, the offer goes out as a rated 5 0 blitz match, and tester is
		// Black once it is accepted.
		other.expect("(?i)Challenge: tester \\(1500\\) " + other.name + " \\(\\+\\+\\+\\+\\) rated blitz 5 0\\.");
		other.send("accept");
		assertEquals("tester", openBoard().chessBoard.getBlackName());
	}

	@Test
	public void offersSeenThenDeclinedAndAccepted() throws Exception {
		loggedIn("tester", "secret");
		LineClient other = player();
		other.send("match tester u 3 0");
		await("the offer", () -> dialog().isShowing() && shadowOf(dialog()).getMessage().toString().startsWith(other.name));
		// The neutral button closes the offer dialog but leaves the offer pending, so the offers
		// menu lists it as the name followed by "match".
		click(AlertDialog.BUTTON_NEUTRAL);
		shadowOf(lobby).clickMenuItem(OnlineActivity.MENU_OFFERS);
		assertEquals(other.name + " match", dialog().getListView().getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		// The negative button of the chosen offer declines it, and other reads the decline.
		click(AlertDialog.BUTTON_NEGATIVE);
		other.expect("tester declines your match offer\\.");
		other.send("match tester u 3 0");
		await("the second offer", () -> ((OnlineActivity) lobby).onlineGuiCommon.newOfferDialog.isShowing());
		click(AlertDialog.BUTTON_POSITIVE);
		// After this offer is accepted, tester is the side to move.
		assertTrue(openBoard().chessServer.getUserToMove());
	}
}
