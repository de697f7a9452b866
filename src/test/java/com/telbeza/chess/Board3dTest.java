package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import min3d.vos.CameraVo;
import min3d.vos.Number3d;

/**
 * The 3D board setting, with the GL thread's calls (scene set-up, per-frame update) made
 * directly: Robolectric has no OpenGL.
 */
public class Board3dTest extends OfflinePlayBase {
	ChessBoard3d board3d;

	/** Touches the centre of a square where the camera shows it (a1 at plane (5,5), h8 at (75,75)). */
	void touch(int action, String square) {
		View view = board3d.getGlSurfaceView();
		CameraVo cam = board3d.scene.getCamera();
		Number3d f = unit(sub(cam.target, cam.position));
		Number3d r = unit(cross(f, cam.upAxis));
		Number3d u = cross(r, f);
		Number3d d = sub(new Number3d((square.charAt(0) - 'a') * 10 + 5, (square.charAt(1) - '1') * 10 + 5, 0), cam.position);
		float t = cam.frustum.zNear() / dot(d, f);
		int w = view.getWidth(), h = view.getHeight();
		float x = (t * dot(d, r) / cam.frustum.halfWidth(w, h) + 1) * w / 2;
		float y = (1 - t * dot(d, u) / cam.frustum.halfHeight(w, h)) * h / 2;
		long now = SystemClock.uptimeMillis();
		board3d.onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static Number3d sub(Number3d a, Number3d b) {
		return new Number3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	static Number3d cross(Number3d a, Number3d b) {
		return new Number3d(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	static float dot(Number3d a, Number3d b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	static Number3d unit(Number3d a) {
		float l = (float) Math.sqrt(dot(a, a));
		return new Number3d(a.x / l, a.y / l, a.z / l);
	}

	@Test
	public void theSettingSwitchesToThe3dBoardWhichTakesTouchesAndAnimates() throws Exception {
		start();
		prefs.edit().putBoolean("board_3d", true).putString("board_flip", "none").commit();
		controller.pause().stop().restart().start().resume();
		loaded();
		board3d = activity.chessBoard.chessBoard3d;
		assertNull(activity.chessBoard.chessBoard2d);
		assertSame(activity.findViewById(R.id.root), board3d.getGlSurfaceView().getParent());

		// What the GL thread does on its first frame
		board3d.initScene();
		board3d.updateScene();
		int pieces = 0;
		for (PiecePoolElement[] column : board3d.piecesBoard) {
			for (PiecePoolElement piece : column) {
				pieces += piece == null ? 0 : 1;
			}
		}
		assertEquals(32, pieces);
		// New pieces slide in from beside the board; the pawn on e2 comes to rest at (45,15)
		Number3d pawn = board3d.piecesBoard[4][1].getPiece3d().position();
		waitFor(() -> {
			board3d.updateScene();
			return pawn.x == 45 && pawn.y == 15;
		});

		touch(MotionEvent.ACTION_DOWN, "e2");
		touch(MotionEvent.ACTION_UP, "e2");
		touch(MotionEvent.ACTION_DOWN, "e4");
		touch(MotionEvent.ACTION_UP, "e4");
		ShadowLooper.idleMainLooper();
		assertEquals('P', pieceAt("e4"));
		assertTrue(OfflinePlayActivity.engine.getBoard().getFen().startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));

		// The same pawn slides from e2 to e4 (45,35)
		board3d.updateScene();
		assertSame(pawn, board3d.piecesBoard[4][3].getPiece3d().position());
		assertTrue(pawn.y < 35);
		waitFor(() -> {
			board3d.updateScene();
			return pawn.x == 45 && pawn.y == 35;
		});
	}
}
