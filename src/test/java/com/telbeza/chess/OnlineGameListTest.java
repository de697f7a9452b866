package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.telbeza.chess.server.GameListInfo;

import chessserver.LineClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** A game list asked for in the console, and a game opened from it on the board. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OnlineGameListTest extends OnlineScreensBase {
	public OnlineGameListTest(String type) {
		super(type);
	}

	@Test
	public void gameListLeadsToTheBoard() throws Exception {
		boolean icc = type.equals("icc");
		loggedIn("tester", "secret");
		LineClient white = player(), black = player();
		white.send("match " + black.name + " 5 0 white");
		black.expect("Challenge:");
		black.send("accept");
		white.expect("Creating:");
		if (icc) {
			white.send("resign");
			white.expect("resigns");
		}
		OnlineConsoleActivity console = fromLobbyMenu(OnlineActivity.MENU_CONSOLE, OnlineConsoleActivity.class);
		// FICS: the games being played (the client reads "games" with an argument); ICC: a history
		send(console, icc ? "history " + white.name : "games ");
		OnlineGameListActivity list = next(OnlineGameListActivity.class);
		await("the list", () -> list.adapter.getCount() == 1);
		GameListInfo game = list.adapter.getObject(0);
		assertEquals(white.name + " " + black.name + " " + (icc ? "0-1" : null),
				game.getWhiteName() + " " + game.getBlackName() + " " + game.getResult());
		// a game being played is observed; one of a history is examined from the menu
		shadowOf((ListView) list.findViewById(R.id.GameList)).performItemClick(0);
		if (icc) {
			shadowOf(dialogAfter(null)).clickOnItem(0);
		}
		OnlinePlayActivity board = next(OnlinePlayActivity.class);
		await("the board", () -> white.name.equals(board.chessBoard.getWhiteName())
				&& black.name.equals(board.chessBoard.getBlackName()));
		assertTrue(icc ? connection().getExaminating() : connection().getObserving());
	}
}
