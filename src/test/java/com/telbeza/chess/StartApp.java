package com.telbeza.chess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, and draws a screen's window to target/screens/NAME.png.
 * Not part of the test run: mvn -B test -Dtest=StartApp [-Dscreen=launcher|OfflinePlayActivity|...]
 * "launcher" is the activity of the manifest's MAIN/LAUNCHER entry; another name is an activity
 * of the manifest by its simple class name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "launcher");
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = null;
		if ("launcher".equals(screen)) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES).activities) {
				if (info.name.endsWith("." + screen)) {
					intent = new Intent().setClassName(context, info.name);
				}
			}
		}
		if (intent == null) {
			throw new IllegalArgumentException("No screen " + screen + " in the manifest");
		}
		// The set-up screen edits the position it is handed
		intent.putExtra("fen", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// ChessBoard2d is a SurfaceView: the system's surface calls start its own drawing thread
		ChessBoard2d board = activity.findViewById(R.id.ChessBoard);
		if (board != null) {
			board.surfaceCreated(board.getHolder());
			board.surfaceChanged(board.getHolder(), 0, board.getWidth(), board.getHeight());
		}
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		if (board != null) {
			// A surface's content is not in the window's picture: paint it in at the view's place
			int[] at = new int[2];
			board.getLocationInWindow(at);
			Canvas canvas = new Canvas(bitmap);
			canvas.translate(at[0], at[1]);
			canvas.clipRect(0, 0, board.getWidth(), board.getHeight());
			board.doDraw(canvas);
			board.surfaceDestroyed(board.getHolder());
		}
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drew " + activity.getClass().getName() + " to target/screens/" + screen + ".png");
	}
}
