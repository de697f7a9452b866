package com.telbeza.chess;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.telbeza.chess.app.ChessDroidActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The PGN viewer and the problems as a person reaches them: the launcher, one of its buttons, then
 * the screens it starts; menus are chosen by their titles, squares touched where they are seen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ViewerBase {
	SharedPreferences prefs;
	ChessDroidActivity launcher;
	List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void launch() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		launcher = Robolectric.buildActivity(ChessDroidActivity.class).setup().get();
	}

	/** Leaves the screens, so that no replay thread of one test moves the next test's board. */
	@After
	public void leave() {
		for (ActivityController<?> controller : started) {
			controller.pause().stop().destroy();
		}
	}

	/** Clicks a launcher button and returns the intent it started. */
	Intent click(int buttonId) {
		launcher.findViewById(buttonId).performClick();
		return shadowOf(launcher).getNextStartedActivity();
	}

	<T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		assertNotNull(intent);
		assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Chooses the options-menu item with this title, as the activity builds its menu. */
	static void choose(Activity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem found = null;
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
				found = menu.getItem(i);
			}
		}
		assertNotNull("menu item " + activity.getString(title), found);
		activity.onOptionsItemSelected(found);
		ShadowLooper.idleMainLooper();
	}

	/** Presses Yes on the dialog showing last. */
	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper until done holds (at most about 30 s). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lays the 2D board out as its surface would, then touches from and to (e.g. "e2", "e4"). */
	static void move(ChessBoard chessBoard, String from, String to) {
		ChessBoard2d board = chessBoard.chessBoard2d;
		board.surfaceChanged(board.getHolder(), 0, board.getWidth(), board.getHeight());
		tap(chessBoard, from);
		tap(chessBoard, to);
		ShadowLooper.idleMainLooper();
	}

	static void tap(ChessBoard chessBoard, String square) {
		ChessBoard2d board = chessBoard.chessBoard2d;
		boolean flip = chessBoard.isFlipBoard();
		int column = flip ? 'h' - square.charAt(0) : square.charAt(0) - 'a';
		int row = flip ? square.charAt(1) - '1' : '8' - square.charAt(1);
		float x = board.boardOffsetX + column * ChessBoard2d.squareSize + ChessBoard2d.squareSize / 2;
		float y = board.boardOffsetY + row * ChessBoard2d.squareSize + ChessBoard2d.squareSize / 2;
		long now = SystemClock.uptimeMillis();
		board.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		board.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}
}
