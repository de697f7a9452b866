package com.telbeza.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prireto.chess.bitboard.BitboardUtils;
import com.telbeza.chess.app.ChessDroidActivity;
import com.telbeza.chess.app.ChessDroidOnlineActivity;
import com.telbeza.chess.server.ChessServer;

import chessserver.StandInServer;
import chessserver.LineClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The online screens from the launcher on, against the stand-in chess server on 127.0.0.1, on the
 * FICS or the ICC setting; a socket client is the other player.
 */
public abstract class StandInTestBase {
	final String type;
	StandInServer server;
	SharedPreferences prefs;
	final List<ActivityController<?>> resumed = new ArrayList<>();
	ActivityController<ChessDroidOnlineActivity> lobbyController;
	ChessDroidOnlineActivity lobby;
	OnlinePlayActivity play;

	@Parameters(name = "{0}")
	public static Collection<Object[]> types() {
		return Arrays.asList(new Object[][] {{"fics"}, {"icc"}});
	}

	StandInTestBase(String type) {
		this.type = type;
	}

	@Before
	public void startServer() throws IOException {
		server = StandInServer.start("icc".equals(type), 0);
		System.setProperty("chess.server.host", "127.0.0.1");
		System.setProperty("chess.server.port", String.valueOf(server.getPort()));
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("online_server", type).putBoolean("sound", false).commit();
	}

	@After
	public void stopServer() {
		for (ActivityController<?> c : resumed) {
			c.pause();
		}
		if (ChessServer.getConnection() != null) {
			ChessServer.getConnection().close();
		}
		// the next test builds a fresh shared connection, which reads the address again
		ChessServer.getConnection("reset");
		server.close();
		System.clearProperty("chess.server.host");
		System.clearProperty("chess.server.port");
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	<T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		resumed.add(c);
		return c;
	}

	/** Types the account on the launcher, taps its online button and opens the lobby it starts. */
	ChessDroidOnlineActivity openLobby(String login, String password) {
		ChessDroidActivity launcher = Robolectric.buildActivity(ChessDroidActivity.class).setup().get();
		((EditText) launcher.findViewById(R.id.UserName)).setText(login);
		((EditText) launcher.findViewById(R.id.Password)).setText(password);
		launcher.findViewById(R.id.OnlineButton).performClick();
		lobbyController = start(ChessDroidOnlineActivity.class, shadowOf(launcher).getNextStartedActivity());
		return lobby = lobbyController.get();
	}

	/** The lobby, logged in, with the settings the client sends at login in place. */
	ChessDroidOnlineActivity loggedIn(String login, String password) throws InterruptedException {
		openLobby(login, password);
		await("login", () -> lobby.chessServer.getStatus() == ChessServer.STATUS_SEEKING
				&& lobby.chessServer.getConsole().contains("no adjourned games"));
		return lobby;
	}

	LineClient player() throws IOException {
		return chessserver.LineClient.login(server.getPort(), "guest", null, "set style 12");
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for the condition with a dialog other than the loading one on screen */
	static AlertDialog awaitDialog(String what, BooleanSupplier done) throws InterruptedException {
		await(what, () -> done.getAsBoolean() && !(dialog() instanceof ProgressDialog) && dialog().isShowing());
		return dialog();
	}

	/** Taps a button of the dialog shown last */
	static void click(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a button of the lobby's action bar: 0 back, 1 filter, 2 sort, 3 play/observe/finger, 4 menu */
	void tapLobbyButton(int n) {
		ViewGroup bar = (ViewGroup) ((ViewGroup) lobby.findViewById(R.id.SeekList).getParent()).getChildAt(0);
		for (int i = 0, found = -1; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i).isClickable() && ++found == n) {
				bar.getChildAt(i).performClick();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Logged in as tester, a guest offers a match in which tester plays White; tester accepts. */
	LineClient game() throws Exception {
		loggedIn("tester", "secret");
		LineClient other = player();
		other.send("match tester u 5 0 black");
		await("the match offer", () -> ((OnlineActivity) lobby).onlineGuiCommon.newOfferDialog.isShowing());
		click(AlertDialog.BUTTON_POSITIVE);
		openBoard();
		return other;
	}

	/** The board the lobby opens when a game starts, drawn 800 pixels wide. */
	OnlinePlayActivity openBoard() throws InterruptedException {
		await("the board to open", () -> shadowOf(lobby).peekNextStartedActivity() != null);
		Intent intent = shadowOf(lobby).getNextStartedActivity();
		resumed.remove(lobbyController.pause());
		play = start(OnlinePlayActivity.class, intent).get();
		ChessBoard2d view = play.chessBoard.chessBoard2d;
		view.surfaceChanged(view.getHolder(), 0, 800, 800);
		await("the game", () -> play.chessServer.getStatus() == ChessServer.STATUS_PLAYING && play.chessBoard.getWhiteName() != null);
		return play;
	}

	/** Taps a square of the board, then another */
	void tapMove(String from, String to) {
		for (String square : new String[] {from, to}) {
			int i = BitboardUtils.algebraic2Index(square);
			boolean flip = play.chessBoard.isFlipBoard();
			float x = 100 * (flip ? i % 8 : 7 - i % 8) + 50, y = 100 * (flip ? i / 8 : 7 - i / 8) + 50;
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				play.chessBoard.chessBoard2d.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
			}
		}
		ShadowLooper.idleMainLooper();
	}

	char piece(String square) {
		return play.chessBoard.getPieceAt(BitboardUtils.algebraic2Index(square));
	}
}
