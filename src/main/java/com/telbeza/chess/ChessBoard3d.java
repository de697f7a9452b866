/*
 * Draws a chess position in 3D with min3d on a GLSurfaceView and turns touches into camera
 * rotation, pinch zoom or square selections passed on to ChessBoard. The constructor wires the
 * scene, renderer and surface. initScene registers textures, builds the 64 squares, the border and
 * the guide lines, then sets initialized, which gates both onTouch and updateScene. updateBoard
 * only marks the board dirty and asks for a frame; updateScene then retextures squares from
 * ChessBoard state, places and animates pieces and recomputes the orbiting camera. Piece objects
 * are recycled: a piece leaving its square is hidden and pooled, and pieces that are needed come
 * from the pool before new ones are built.
 */
package com.telbeza.chess;

import static min3d.Utils.p512;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.EGLConfigChooser;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.prireto.chess.Move;
import com.telbeza.chess.models.BishopBuilder;
import com.telbeza.chess.models.KingBuilder;
import com.telbeza.chess.models.KnightBuilder;
import com.telbeza.chess.models.PawnBuilder;
import com.telbeza.chess.models.QueenBuilder;
import com.telbeza.chess.models.RookBuilder;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import min3d.Shared;
import min3d.Utils;
import min3d.core.Object3d;
import min3d.core.Renderer;
import min3d.core.Scene;
import min3d.interfaces.ISceneController;
import min3d.vos.CameraVo;
import min3d.vos.Light;
import min3d.vos.LightType;
import min3d.vos.Number3d;

/**
 * Acts both as the min3d scene controller (init and per-frame update) and as the touch listener of
 * the surface it creates, so one object owns the camera angles, zoom and the piece tables both
 * paths read.
 */
public class ChessBoard3d implements ISceneController, OnTouchListener {
	public static final String TAG = "ChessRenderer";

	/**
	 * Drag rotates the camera, zoom is a two-finger pinch, and none means touches go to ChessBoard
	 * as square selections.
	 */
	public static final int TOUCH_MODE_NONE = 0;
	public static final int TOUCH_MODE_DRAG = 1;
	public static final int TOUCH_MODE_ZOOM = 2;

	GLSurfaceView glSurfaceView;
	ChessBoard chessBoard;
	Scene scene = null;

	/**
	 * Indexed [x][y] by square column and row in the world plane, not by board index; mapIndex
	 * converts between the two because the mapping changes with board flipping.
	 */
	Object3d[][] squaresObject3d = new Object3d[8][8];

	boolean doNotSleepDrawing = false;
	boolean initialized = false;
	/**
	 * Starts true so the first updateScene after initScene places all pieces.
	 */
	boolean updateBoard = true;

	/* pieces builders */
	PawnBuilder pawnBuilder = new PawnBuilder();
	KnightBuilder knightBuilder = new KnightBuilder();
	BishopBuilder bishopBuilder = new BishopBuilder();
	RookBuilder rookBuilder = new RookBuilder();
	QueenBuilder queenBuilder = new QueenBuilder();
	KingBuilder kingBuilder = new KingBuilder();

	/**
	 * Last touch point on the board plane in world units, normally clamped to 0..79; the sliding
	 * piece and both guide lines follow it.
	 */
	int slidingPieceX;
	int slidingPieceY;

	/* Pieces in the board */
	PiecePoolElement[][] piecesBoard;
	/**
	 * Holds hidden pieces and pieces animating away from the board; pieceSliding is the piece
	 * drawn under the finger while a move is dragged.
	 */
	LinkedList<PiecePoolElement> piecePool;
	PiecePoolElement pieceSliding; /* Piece to appear sliding */
	/* 3d view settings */
	float angleSide = 0;
	/**
	 * angleSide is the camera's azimuth around the board centre and angleUp its elevation, which
	 * dragging keeps between PI/10 and PI/3.
	 */
	float angleUp = (float) (Math.PI / 4);
	int touchMode = TOUCH_MODE_NONE;
	/**
	 * Multiplies the orbit radius of 130; pinching keeps it within 0.5..2.
	 */
	float zoom = 1.0f;
	Number3d cameraPosition;
	Number3d cameraTarget;

	/* The board border and guide lines shown while dragging a piece */
	Object3d guideX, guideY, boardBorder;

	/*
	 * values for touching and distances (zooming)
	 */
	float touchX;
	float touchY;

	float zoomInitial;
	float oldDist;
	boolean renderContinuously;

	/**
	 * World units per square, so the playing area spans 0..80 on x and y and each piece sits at a
	 * square centre, e.g. column 3, row 5 at (35, 55).
	 */
	private static final int squareSize = 10;

	public ChessBoard3d(ChessBoard chessBoard) {
		this.chessBoard = chessBoard;
		// The handlers are bound to the thread that builds this object; min3d posts the init and
		// update runnables through them.
		initSceneHandler = new Handler();
		updateSceneHandler = new Handler();
		Shared.setContext(chessBoard.getContext());
		scene = new Scene(this);
		Renderer renderer = new Renderer(scene);
		Shared.setRenderer(renderer);
		glSurfaceView = new GLSurfaceView(chessBoard.getContext());
		renderer.trackMatrix(glSurfaceView);
		// The EGL config chooser has to be set before setRenderer, which GLSurfaceView enforces,
		// so this call must stay ahead of the next one.
		glSurfaceViewConfig();
		glSurfaceView.setRenderer(renderer);
		// Frames are drawn only when requestRender is called, which is why touch handling,
		// updateBoard and ongoing piece animation each request one.
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glSurfaceView.setFocusable(true);
		glSurfaceView.setFocusableInTouchMode(true);
		glSurfaceView.setKeepScreenOn(true);
		glSurfaceView.requestFocus();
		glSurfaceView.setOnTouchListener(this);
	}

	public void glSurfaceViewConfig() {
		glSurfaceView.setEGLConfigChooser(new EGLConfigChooser() {
			@Override
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
				// Asks EGL for a config with at least a 16-bit depth buffer, needed for pieces to
				// hide each other correctly, and takes the first match.
				int[] attributes = new int[] { EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_NONE };
				EGLConfig[] configs = new EGLConfig[1];
				int[] result = new int[1];
				egl.eglChooseConfig(display, attributes, configs, 1, result);
				return configs[0];
			}
		});
	}

	public GLSurfaceView getGlSurfaceView() {
		return glSurfaceView;
	}

	public void onResume() {
		glSurfaceView.onResume();
	}

	public void onPause() {
		glSurfaceView.onPause();
	}

	/**
	 * Called through the scene controller contract once the GL surface exists; everything onTouch
	 * and updateScene use is created here, so initialized is set only at the end.
	 */
	public void initScene() {
		// The far plane must reach past the camera's farthest orbit, 130 times the maximum zoom of
		// 2, i.e. 260 units.
		scene.getCamera().frustum.zFar(1200);
		// Simple one-source lighting
		scene.setLightingEnabled(true);
		Light sun = new Light();
		scene.getLights().add(sun);
		sun.type(LightType.POSITIONAL);

		sun.ambient.setAll(100, 100, 100, 0);
		sun.diffuse.setAll(255, 255, 255, 0);
		sun.attenuationConstant(0.5f);
		sun.position.setAll(40, 40, 80);

		// Each texture is registered under a string id that squares, border, guides and pieces
		// later select with addById or addReplaceById, so these ids must match the ones used in
		// updateBoardInt, setTextureForSquare and getPieceFromPool.
		Bitmap boardBorderBitmap = Theming.getBoardBorderBitmap(chessBoard
				.getContext());
		Shared.getTextureManager().addTextureId(boardBorderBitmap,
				"boardBorder", false);
		boardBorderBitmap.recycle();

		Bitmap darkSquareBitmap = Theming.getDarkSquareBitmap(chessBoard
				.getContext());
		Shared.getTextureManager().addTextureId(darkSquareBitmap, "darkSquare",
				false);
		darkSquareBitmap.recycle();

		Bitmap lightSquareBitmap = Theming.getLightSquareBitmap(chessBoard
				.getContext());
		Shared.getTextureManager().addTextureId(lightSquareBitmap,
				"lightSquare", false);
		lightSquareBitmap.recycle();

		Bitmap darkPieceBitmap = Theming.getDarkPieceBitmap(chessBoard
				.getContext());
		Shared.getTextureManager().addTextureId(darkPieceBitmap, "darkPiece",
				false);
		darkPieceBitmap.recycle();

		Bitmap lightPieceBitmap = Theming.getLightPieceBitmap(chessBoard
				.getContext());
		Shared.getTextureManager().addTextureId(lightPieceBitmap, "lightPiece",
				false);
		lightPieceBitmap.recycle();

		// Highlight states are 16x16 single-colour bitmaps from colour resources, each with a
		// light and a dark variant so setTextureForSquare keeps the checker pattern visible under
		// a highlight.
		Bitmap highlightBitmap = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		highlightBitmap.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_highlight)));
		Shared.getTextureManager()
				.addTextureId(highlightBitmap, "highlight", false);
		highlightBitmap.recycle();

		Bitmap highlightDarkBitmap = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		highlightDarkBitmap.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_highlight_dark)));
		Shared.getTextureManager().addTextureId(highlightDarkBitmap,
				"highlightDark", false);
		highlightDarkBitmap.recycle();

		Bitmap lastMoveBitmap = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		lastMoveBitmap.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_lastmove)));
		Shared.getTextureManager().addTextureId(lastMoveBitmap, "lastMove",
				false);
		lastMoveBitmap.recycle();

		Bitmap lastMoveBitmapDark = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		lastMoveBitmapDark.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_lastmove_dark)));
		Shared.getTextureManager().addTextureId(lastMoveBitmapDark,
				"lastMoveDark", false);
		lastMoveBitmapDark.recycle();

		Bitmap premoveBitmap = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		premoveBitmap.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_premove)));
		Shared.getTextureManager()
				.addTextureId(premoveBitmap, "premove", false);
		premoveBitmap.recycle();

		Bitmap premoveBitmapDark = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		premoveBitmapDark.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_premove_dark)));
		Shared.getTextureManager().addTextureId(premoveBitmapDark,
				"premoveDark", false);
		premoveBitmapDark.recycle();

		Bitmap keyBitmap = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		keyBitmap.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_key)));
		Shared.getTextureManager()
				.addTextureId(keyBitmap, "key", false);
		keyBitmap.recycle();
		
		Bitmap hintBitmap = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		hintBitmap.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_hint)));
		Shared.getTextureManager()
				.addTextureId(hintBitmap, "hint", false);
		hintBitmap.recycle();
		
		Bitmap hintBitmapDark = Bitmap.createBitmap(16, 16,
				Bitmap.Config.ARGB_8888);
		hintBitmapDark.eraseColor(Color.parseColor(chessBoard.getContext()
				.getString(R.color.square_hint_dark)));
		Shared.getTextureManager()
				.addTextureId(hintBitmapDark, "hintDark", false);
		hintBitmapDark.recycle();
		
		for (int ySquare = 0; ySquare < 8; ySquare++)
			for (int xSquare = 0; xSquare < 8; xSquare++) {
				// Each square is one quad of 4 vertices and 2 triangles from local (0,0) to
				// (10,10); the position below moves it so square [3][5] covers x 30..40 and y
				// 50..60.
				Object3d square = new Object3d(4, 2);
				Utils.addQuad(square, new Number3d(0, squareSize, 0),
						new Number3d(squareSize, squareSize, 0), new Number3d(
								0, 0, 0), new Number3d(squareSize, 0, 0));
				square.position().setAll(xSquare * squareSize,
						ySquare * squareSize, 0);

				squaresObject3d[xSquare][ySquare] = square;
				setTextureForSquare(xSquare, ySquare, "lightSquare",
						"darkSquare");
				scene.addChild(square);
			}

		// Add a border to the board
		boardBorder = new Object3d(36, 18);
		// The border holds 9 quads, hence 36 vertices and 18 faces: four 10-unit-wide top strips
		// around the board, four side faces dropping to z = -2, each mapped to the texture band
		// noted beside it, and a base plane.
		Utils.addQuadUv(boardBorder, new Number3d(0, 0, 0), new Number3d(
				squareSize * 8 + 10, 0, 0), new Number3d(0, -squareSize, 0),
				new Number3d(squareSize * 8 + 10, -squareSize, 0), p512(1),
				p512(1), p512(512), p512(112)); // 1,1 -> 512,112
		Utils.addQuadUv(boardBorder, new Number3d(squareSize * 8, 0, 0),
				new Number3d(squareSize * 8, squareSize * 8 + 10, 0),
				new Number3d(squareSize * 8 + 10, 0, 0), new Number3d(
						squareSize * 8 + 10, squareSize * 8 + 10, 0), p512(1),
				p512(113), p512(512), p512(224)); // 1,113 -> 512,224
		Utils.addQuadUv(boardBorder, new Number3d(squareSize * 8, squareSize
				* 8, 0), new Number3d(-squareSize, squareSize * 8, 0),
				new Number3d(squareSize * 8, squareSize * 8 + 10, 0),
				new Number3d(-squareSize, squareSize * 8 + 10, 0), p512(1),
				p512(225), p512(512), p512(336)); // 1,225 -> 512,336
		Utils.addQuadUv(boardBorder, new Number3d(0, squareSize * 8, 0),
				new Number3d(0, -squareSize, 0), new Number3d(-squareSize,
						squareSize * 8, 0), new Number3d(-squareSize,
						-squareSize, 0), p512(1), p512(337), p512(512),
				p512(448)); // 1,337 -> 512,448
		Utils.addQuadUv(boardBorder, new Number3d(-squareSize, -squareSize, 0),
				new Number3d(squareSize * 8 + 10, -squareSize, 0),
				new Number3d(-squareSize, -squareSize, -2), new Number3d(
						squareSize * 8 + 10, -squareSize, -2), p512(1),
				p512(449), p512(512), p512(464)); // 1,449 -> 512,464
		Utils.addQuadUv(boardBorder, new Number3d(squareSize * 8 + 10,
				-squareSize, 0), new Number3d(squareSize * 8 + 10,
				squareSize * 8 + 10, 0), new Number3d(squareSize * 8 + 10,
				-squareSize, -2), new Number3d(squareSize * 8 + 10, squareSize
				* 8 + 10, -2), p512(1), p512(465), p512(512), p512(480)); // 1,465
																			// ->
																			// 512,480
		Utils.addQuadUv(boardBorder, new Number3d(squareSize * 8 + 10,
				squareSize * 8 + 10, 0), new Number3d(-squareSize, squareSize
				* 8 + 10, 0), new Number3d(squareSize * 8 + 10, squareSize * 8
				+ 10, -2), new Number3d(-squareSize, squareSize * 8 + 10, -2),
				p512(1), p512(481), p512(512), p512(496)); // 1,481 -> 512,496
		Utils.addQuadUv(boardBorder, new Number3d(-squareSize, squareSize * 8
				+ 10, 0), new Number3d(-squareSize, -squareSize, 0),
				new Number3d(-squareSize, squareSize * 8 + 10, -2), new Number3d(
						-squareSize, -squareSize, -2), p512(1), p512(497),
				p512(512), p512(512)); // 1,497 -> 512,512
		// The base plane sits at z = -2, under the border sides, and spans -50..130 on both axes
		// with no explicit UV rectangle.
		Utils.addQuad(boardBorder, new Number3d(-squareSize * 5,
				squareSize * 13, -2), new Number3d(
				squareSize * 13, squareSize * 13, -2), new Number3d(
				-squareSize * 5, -squareSize * 5, -2), new Number3d(
				squareSize * 13, -squareSize * 5, -2));
		boardBorder.textures().addById("boardBorder");
		scene.addChild(boardBorder);

		// Guide lines shown while a piece is being dragged
		guideX = new Object3d(4, 2);
		// A 1-unit-wide strip along x, raised to z = 0.1 so it draws above the squares;
		// updatePiecesPositions moves it to the sliding piece's row, and guideY likewise to its
		// column.
		Utils.addQuad(guideX, new Number3d(-20, 0.5f, 0.1f), new Number3d(100,
				0.5f, 0.1f), new Number3d(-20, -0.5f, 0.1f), new Number3d(100, -0.5f,
				0.1f));
		guideX.textures().addById("key");
		scene.addChild(guideX);

		guideY = new Object3d(4, 2);
		Utils.addQuad(guideY, new Number3d(-0.5f, 100, 0.1f), new Number3d(0.5f,
				100, 0.1f), new Number3d(-0.5f, -20, 0.1f), new Number3d(0.5f, -20, 0.1f));
		guideY.textures().addById("key");
		scene.addChild(guideY);

		// The piece tables are created only here, which is one more reason updateScene must wait
		// for initialized.
		piecesBoard = new PiecePoolElement[8][8];
		piecePool = new LinkedList<PiecePoolElement>();

		// We have completed the initialization
		initialized = true;
	}

	public void onInitScene() {

	}

	public void onUpdateScene() {

	}

	Handler initSceneHandler;

	@Override
	public Handler getInitSceneHandler() {

		return initSceneHandler;
	}

	Handler updateSceneHandler;

	@Override
	public Handler getUpdateSceneHandler() {
		return updateSceneHandler;
	}

	final Runnable initSceneRunnable = new Runnable() {
		public void run() {
			onInitScene();
		}
	};

	@Override
	public Runnable getInitSceneRunnable() {
		return initSceneRunnable;
	}

	final Runnable updateSceneRunnable = new Runnable() {
		// Both runnables only forward to the empty hook methods, so the scene controller callbacks
		// currently do nothing beyond existing.
		public void run() {
			onUpdateScene();
		}
	};

	@Override
	public Runnable getUpdateSceneRunnable() {
		return updateSceneRunnable;
	}

	/** Grab the touch event and see if we selected a piece */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Before initScene has run no event is consumed and nothing reaches ChessBoard.
		if (!initialized)
			return false;

		boolean actionMove = false;

		int width = v.getWidth();
		int height = v.getHeight();

		float xPos = event.getX();
		float yPos = event.getY();

		/*
		 * Let's see if we clicked inside the board. The logic for this is to
		 * calculate a ray from the center of the touch point to the projected
		 * point in the camera near view. It's easier to calculate that the ray
		 * intersection with the XY plane
		 */
		Number3d touchRay = new Number3d();
		// Intersects the touch ray with the board plane z = 0: with rayFraction = camera z / ray
		// z, the z of camera minus rayFraction times ray is exactly 0, and the same factor gives x
		// and y.
		Utils.getRay(scene.getCamera(), v.getWidth(), v.getHeight(),
				(int) xPos, (int) yPos, touchRay);
		float rayFraction = cameraPosition.z / touchRay.z;
		int touchedXPlane = Float.valueOf(cameraPosition.x - rayFraction
				* touchRay.x).intValue();
		int touchedYPlane = Float.valueOf(cameraPosition.y - rayFraction
				* touchRay.y).intValue();
		boolean touchInBoard = true;
		// intValue truncates toward zero, so a point at -0.5 becomes 0 and still counts as inside
		// the 0..79 board.
		if (touchedXPlane < 0 || touchedXPlane > squareSize * 8 - 1
				|| touchedYPlane < 0 || touchedYPlane > squareSize * 8 - 1)
			touchInBoard = false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchX = xPos;
			touchY = yPos;
			// A press on the board starts a selection; a press off the board starts rotating the
			// camera instead.
			if (touchInBoard)
				actionMove = true;
			else
				touchMode = TOUCH_MODE_DRAG;
			break;
		case MotionEvent.ACTION_UP:
			doNotSleepDrawing = false;
			touchMode = TOUCH_MODE_NONE;
			// Release always reaches ChessBoard, even after a camera drag, so it sees the end of
			// every gesture.
			actionMove = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchX = xPos;
			touchY = yPos;

			// zooming
			oldDist = spacing(event);
			// Zoom starts only if the two fingers are more than 10 pixels apart; with one pointer
			// spacing returns 0, so mode stays unchanged.
			zoomInitial = zoom;
			Log.d(TAG, "oldDist=" + oldDist);
			if (oldDist > 10f) {
				touchMode = TOUCH_MODE_ZOOM;
				Log.d(TAG, "mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// We need to rotate the camera
			doNotSleepDrawing = true;
			if (touchMode == TOUCH_MODE_DRAG) {
				// A full-width swipe turns the camera by PI: moving the finger left by half the
				// width raises angleSide by PI/2, and moving up lowers angleUp.
				angleSide += ((touchX - xPos) / width) * Math.PI;
				angleUp -= ((touchY - yPos) / height) * Math.PI;
				// Keeps elevation between 18 and 60 degrees so the camera stays above the board
				// and never looks straight down.
				if (angleUp < Math.PI / 10) {
					angleUp = (float) (Math.PI / 10);
				} else if (angleUp > Math.PI / 3) {
					angleUp = (float) (Math.PI / 3);
				}
				touchX = xPos;
				touchY = yPos;
				// When a camera drag passes over the board, the touch is also forwarded, so
				// ChessBoard receives those positions too.
				if (touchInBoard)
					actionMove = true;
			} else if (touchMode == TOUCH_MODE_ZOOM) {
				// A too-close pinch keeps the previous scale, hence the field, so zoom does not
				// jump when fingers meet.
				float newDist = spacing(event);
				if (newDist > 10f) {
					scale = newDist / oldDist;
				}
				// Zoom is the inverse of the finger ratio: from zoomInitial 1, spreading 100 px to
				// 200 px gives scale 2 and zoom 0.5, halving the orbit radius and moving the
				// camera closer.
				zoom = zoomInitial / scale;
				if (zoom > 2.0f)
					zoom = 2.0f;
				else if (zoom < 0.5)
					zoom = 0.5f;
			} else
				actionMove = true;
			break;
		}

		if (actionMove) {
			// Outside setup mode the point is clamped onto the board so any drag maps to a square;
			// in setup mode off-board points stay outside and mapIndex returns -1 for them.
			if (chessBoard.getAcceptInput()) {
				slidingPieceX = touchedXPlane;
				slidingPieceY = touchedYPlane;
				if(!chessBoard.isSetup()){
					if (slidingPieceX < 0)
						slidingPieceX = 0;
					if (slidingPieceY < 0)
						slidingPieceY = 0;
					if (slidingPieceX > squareSize * 8 - 1)
						slidingPieceX = squareSize * 8 - 1;
					if (slidingPieceY > squareSize * 8 - 1)
						slidingPieceY = squareSize * 8 - 1;
				}
				int touchSquare = mapIndex(slidingPieceX,
						slidingPieceY);
				// The full action value, pointer bits included, is forwarded together with the
				// square index.
				chessBoard.actionMove(touchSquare, event.getAction());
			}
		}

		// Required in every case because the surface only redraws on request.
		glSurfaceView.requestRender();
		return true;
	}

	/**
	 * Last valid pinch ratio, kept between events.
	 */
	float scale;

	private float spacing(MotionEvent event) {
		float x = 0, y = 0;
		// Distance between the first two pointers in pixels; with a single pointer both offsets
		// stay 0.
		if (event.getPointerCount() > 1) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return FloatMath.sqrt(x * x + y * y);
	}

	/*
	 * Map a clicked position to the square that was clicked
	 */
	private int mapIndex(int xPlane, int yPlane) {
		// Converts plane coordinates to a 0..63 board index, or -1 off the board; unflipped, plane
		// (25, 63) is column 2, row 6, giving (7-2)+6*8 = 53, while flipped it gives 2+(7-6)*8 =
		// 10.
		int res;
		if (xPlane < 0 || xPlane >= squareSize * 8 || yPlane < 0
				|| yPlane >= squareSize * 8) {
			res = -1;
		} else {
			if (!chessBoard.isFlipBoard())
				res = (7 - xPlane / squareSize) + (yPlane / squareSize) * 8;
			else
				res = (xPlane / squareSize) + (7 - (yPlane/squareSize))*8;
			if (res < 0 || res > 63)
				res = -1;
		}
		return res;
	}

	private int mapXIndex(int index) {
		int xplaneIndex;
		if (chessBoard.isFlipBoard())
			xplaneIndex = index % 8;
		else
			xplaneIndex = 7 - (index % 8);
		// Inverse of mapIndex, returning the centre of the square: for index 53 unflipped, 7-5 = 2
		// gives x 25 and mapYIndex gives 6 → 65, and mapIndex(25, 65) is 53 again.
		return xplaneIndex * squareSize + squareSize / 2;
	}

	private int mapYIndex(int index) {
		int yplaneIndex;
		if (!chessBoard.isFlipBoard())
			yplaneIndex = index / 8;
		else
			
			yplaneIndex = 7 - (index / 8);
		return yplaneIndex * squareSize + squareSize / 2;
	}
	
	/**
	 * Moves the key cursor one square in the world plane for a D-pad key; other keys leave it in
	 * place, and stepping off the board yields -1 from mapIndex.
	 */
	public int getNewSquareKeyIndex(int squareKeyIndex, int keyCode) {
		int xplane = mapXIndex(squareKeyIndex);
		int yplane = mapYIndex(squareKeyIndex);
		switch( keyCode ) {
        case KeyEvent.KEYCODE_DPAD_UP:
        	// Directions are in plane coordinates, so with the board flipped the same key moves to
        	// the opposite board rank or file.
        	yplane+=squareSize;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	yplane-=squareSize;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	xplane-=squareSize;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	xplane+=squareSize;
            break;
		}
		// Converting back through mapIndex keeps the result consistent with the current flip
		// setting.
		return mapIndex(xplane, yplane);
	}

	/**
	 * Only flags the work; the next updateScene does the rebuild, so repeated calls before a frame
	 * cost one rebuild.
	 */
	void updateBoard() {
		updateBoard  = true ;
		glSurfaceView.requestRender();
	}
	
	/**
	 * Rebuilds the visible state from ChessBoard: square textures first, then freeing pieces whose
	 * square changed, then placing missing pieces, then sending every pooled piece off the board.
	 */
	private void updateBoardInt() {
		// Set the texture for the board squares
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) {
				// Texture priority runs from top to bottom: key cursor (unless a move is being
				// confirmed), premove, selected origin and legal targets, hint, last move, then
				// the plain checker colours.
				int index = mapIndex(x * squareSize, y * squareSize);
				if (!chessBoard.isConfirmingMove() && chessBoard.isShowSquareKey()
						&& index == chessBoard.getSquareKeyIndex()) {
					squaresObject3d[x][y].textures().addReplaceById("key");
				} else if (chessBoard.getPreMove() != 0
						&& (index == Move.getFromIndex(chessBoard.getPreMove()) || index == Move
								.getToIndex(chessBoard.getPreMove()))) {
					setTextureForSquare(x, y, "premove", "premoveDark");
				} else if (index == chessBoard.getMoveOriginIndex()
						|| (chessBoard.getMoveOriginIndex() != -1 && chessBoard
								.isShowLegalMoves() && chessBoard
								.isPossibleDestinySquare(index))) {
					setTextureForSquare(x, y, "highlight", "highlightDark");
				} else if (chessBoard.getHintMove() != 0 && (index == Move.getFromIndex(chessBoard.getHintMove()) || index == Move.getToIndex(chessBoard.getHintMove()))) {
					setTextureForSquare(x, y, "hint", "hintDark");						
				} else if ("square".equals(chessBoard.getShowLastMoveStyle())
						&& chessBoard.getLastMove() != 0
						&& (index == Move.getFromIndex(chessBoard.getLastMove()) || index == Move
								.getToIndex(chessBoard.getLastMove()))) {
					setTextureForSquare(x, y, "lastMove", "lastMoveDark");
				} else
					setTextureForSquare(x, y, "lightSquare", "darkSquare");
			}

		// Send pieces no longer on their square to the pool
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) {
				// A piece object stays on its square only while ChessBoard reports the same piece
				// character there; otherwise it is hidden and pooled.
				int boardIndex = mapIndex(x * squareSize, y * squareSize);
				if (piecesBoard[x][y] == null)
					continue;
				// Is the piece in use no longer in the board?
				if (piecesBoard[x][y].getPieceChar() != chessBoard
						.getPieceAt(boardIndex)) {
					pieceToPool(piecesBoard[x][y]);
					piecesBoard[x][y] = null;
				}
			}

		// Release the sliding piece when nothing is sliding
		if (chessBoard.getSlidingPiece() == ' ' && pieceSliding != null) {
			// Freed pieces go to the pool before new ones are requested, so a piece that just left
			// a square can be reused for the square it moves to, or for the sliding piece created
			// after this pass.
			pieceToPool(pieceSliding);
			pieceSliding = null;
		}

		// Move pieces within the board
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) {
				int boardIndex = mapIndex(x * squareSize, y * squareSize);
				// Empty squares need no object; their old object, if any, was already pooled
				// above.
				if (chessBoard.getPieceAt(boardIndex) == ' ')
					continue;
				if (piecesBoard[x][y] == null
						|| piecesBoard[x][y].getPieceChar() != chessBoard
								.getPieceAt(boardIndex)) {
					// While a piece is being dragged, its origin square stays empty on screen
					// because the sliding piece is drawn under the finger instead.
					if (chessBoard.getSlidingPiece() == ' '
							|| // Not Sliding Piece
							boardIndex != chessBoard.getMoveOriginIndex()) { // Not
																				// the
																				// sliding
																				// piece
																				// origin
						PiecePoolElement pieceToMove = getPieceFromPool(chessBoard
								.getPieceAt(boardIndex));
						// The piece animates from wherever it currently is, an old square or the
						// pool area, to the square centre, e.g. (35, 55) for column 3, row 5.
						pieceToMove.setDestiny(x * squareSize + squareSize / 2,
								y * squareSize + squareSize / 2, chessBoard.getAnimationTime());
						piecesBoard[x][y] = pieceToMove;
						piecesBoard[x][y].setHidden(false);
					}
				}
				if (piecesBoard[x][y] != null) {
					// Uppercase characters count as white; the two rotation matrices differ by a
					// half turn around z, and flipping the board swaps them so each side still
					// faces the other.
					boolean isWhite = Character.toUpperCase(piecesBoard[x][y]
							.getPieceChar()) == piecesBoard[x][y]
							.getPieceChar();
					if (chessBoard.isFlipBoard())
						isWhite = !isWhite;
					if (isWhite)
						piecesBoard[x][y].getPiece3d().setRotationMatrix(
								new Number3d(0, 1, 0), new Number3d(0, 0, 1),
								new Number3d(1, 0, 0));
					else
						piecesBoard[x][y].getPiece3d().setRotationMatrix(
								new Number3d(0, -1, 0), new Number3d(0, 0, 1),
								new Number3d(-1, 0, 0));
				}
			}

		// Has to be created
		if (chessBoard.getSlidingPiece() != ' ' && pieceSliding == null)
			pieceSliding = getPieceFromPool(chessBoard.getSlidingPiece());

		// Send pieces to pool
		for (PiecePoolElement element : piecePool) {
			// Every pooled piece is animated to (120, 40), to the right of the board and its
			// border, which ends at 90.
			element.setDestiny(120, 40, chessBoard.getAnimationTime());
		}
	}

	@Override
	public void updateScene() {
		// Runs for each frame; nothing happens until initScene has built the scene.
		if (!initialized)
			return;

		if (updateBoard) {
			// The flag is cleared before rebuilding, so an updateBoard during the rebuild still
			// triggers another one next frame.
			updateBoard  = false;
			updateBoardInt();
		}
		// Recalculate pieces positions with the slide transformation
		if (updatePiecesPositions())
			glSurfaceView.requestRender();
		// The camera is recomputed every frame from angleSide, angleUp and zoom, which onTouch
		// changes between frames.
		calculateCameraPosition();
	}

	/**
	 * Calculate the position of the camera with the spherical coordinates
	 */
	private void calculateCameraPosition() {
		// Places the camera on a sphere around the board centre; with angleSide 0, angleUp PI/4
		// and zoom 1 the radius is 130 and the camera ends near (40, -51.9, 91.9), looking from
		// white's side.
		CameraVo cam = scene.getCamera();

		cameraPosition = new Number3d(40, -50, 85);
		cameraTarget = new Number3d(40, 40, 0);

		float rad = 130 * zoom; // How far does the camera orbit
		// The starting position set above is overwritten here, so only the target and the
		// spherical offsets decide where the camera sits.
		cameraPosition.setAllFrom(cameraTarget);
		cameraPosition.x += FloatMath.sin(angleSide) * rad
				* FloatMath.cos(angleUp);
		cameraPosition.y -= FloatMath.cos(angleSide) * rad
				* FloatMath.cos(angleUp);
		cameraPosition.z += FloatMath.sin(angleUp) * rad;

		cam.position.setAllFrom(cameraPosition);
		cam.target.setAllFrom(cameraTarget);
		// Z is up because the board lies in the XY plane.
		cam.upAxis.setAll(0, 0, 1);
	}

	/**
	 * Calculate the current position of the pieces
	 * 
	 * @return true if any piece has been moved
	 */
	private boolean updatePiecesPositions() {
		// Advances every piece animation one step and returns true while any piece is still
		// moving, which makes updateScene keep requesting frames until all pieces settle.
		boolean positionModified = false;

		// The board pieces
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				if (piecesBoard[x][y] != null && piecesBoard[x][y].updatePosition())
					positionModified = true;

		// The pieces in the pool
		for (PiecePoolElement element : piecePool)
			if( element.updatePosition() ) positionModified=true;

		if (chessBoard.getSlidingPiece() != ' ') {
			guideX.position().setAll(0, slidingPieceY, 0);
			guideY.position().setAll(slidingPieceX, 0, 0);
		} else {
			// With nothing sliding, the guides are parked far outside the view instead of being
			// removed from the scene.
			guideX.position().setAll(-100, -100, 1000);
			guideY.position().setAll(-100, -100, 1000);
		}

		if (pieceSliding != null) { /* Sliding piece (if appropriate) */
			pieceSliding.setHidden(false);
			// The sliding piece is placed directly at the touch point each frame rather than
			// animated.
			pieceSliding.setPosition(slidingPieceX, slidingPieceY);
		}

		return positionModified;
	}

	private void pieceToPool(PiecePoolElement element) {
		// Pooled pieces stay in the scene hidden, so they can be reused without rebuilding their
		// geometry.
		element.setHidden(true);
		piecePool.add(element);
	}

	private PiecePoolElement getPieceFromPool(char pieceChar) {
		// Scans the whole pool and keeps the last element with a matching character; if none
		// exists a new object is built and added to the scene, so objects are only ever created
		// when the pool has no spare of that kind.
		PiecePoolElement elementFound = null;
		for (PiecePoolElement element : piecePool)
			if (element.getPieceChar() == pieceChar)
				elementFound = element;
		if (elementFound != null) {
			piecePool.remove(elementFound);
			elementFound.setHidden(false);
		} else {
			Object3d piece = null;
			// The letter case is ignored when choosing the model; case only decides the texture
			// below.
			switch (Character.toUpperCase(pieceChar)) {
			case 'P':
				piece = pawnBuilder.getObject3d();
				break;
			case 'N':
				piece = knightBuilder.getObject3d();
				break;
			case 'B':
				piece = bishopBuilder.getObject3d();
				break;
			case 'R':
				piece = rookBuilder.getObject3d();
				break;
			case 'Q':
				piece = queenBuilder.getObject3d();
				break;
			case 'K':
				piece = kingBuilder.getObject3d();
				break;
			}
			if (pieceChar == Character.toUpperCase(pieceChar)) {
				piece.textures().addById("lightPiece");
			} else
				piece.textures().addById("darkPiece");
			scene.addChild(piece);
			elementFound = new PiecePoolElement();
			elementFound.setPiece3d(piece);
			elementFound.setPieceChar(pieceChar);
			// New pieces start at (150, 40), off the board, so their first destiny animates them
			// in from the side.
			elementFound.setPosition(150, 40);
			elementFound.setHidden(false);
		}

		return elementFound;
	}

	private void setTextureForSquare(int x, int y, String lightSquare,
			String darkSquare) {
		// A square is dark when column and row have the same parity, so (0,0) is dark and (1,0)
		// light, whatever texture pair is passed.
		if (!(((y & 1) == 0 && (x & 1) == 0) || ((y & 1) != 0 && (x & 1) != 0)))
			squaresObject3d[x][y].textures().addReplaceById(lightSquare);
		else
			squaresObject3d[x][y].textures().addReplaceById(darkSquare);
	}
}
