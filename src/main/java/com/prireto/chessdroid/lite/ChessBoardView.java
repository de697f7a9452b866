/*
 * Draws a chessboard as an Android view and turns touches, d-pad keys and button presses into
 * moves. The host pushes each position through update, which loads a FEN into the shared Board,
 * refreshes the legal move list and copies the squares into the pieces array. drawBoard then
 * paints squares, highlights, coordinates, pieces and arrows into an offscreen bitmap, and onDraw
 * copies that bitmap to the screen with clocks, names, captured pieces or the setup palette around
 * it. Input edits the pieces array first; doMove checks the result against the legal moves and
 * restores the array from Board when it fails, otherwise hands the move to the MoveListener, after
 * an optional promotion dialog or confirm step. Bitmaps, paints, the Board and the legal moves are
 * static, so every instance shares them, and a background thread redraws once a second so the
 * clocks advance.
 */
package com.prireto.chessdroid.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as its own click, long-click and dialog listener, and run is the body of its redraw
 * thread.
 */
public class ChessBoardView extends View implements Runnable, View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener {
	static final String TAG = "ChessBoardView";

    /**
     * True when ChessActivity's package differs from the compared string; onDraw then uses the
     * tighter text offset on medium boards and hides captured pieces on small portrait boards.
     */
    public static boolean LITE = !"com.prireto.chessdroid".equals(ChessActivity.class.getPackage().getName());

	/**
	 * Label strips eight squares wide and two tall: drawBoard cuts the top row per cell for the
	 * left edge and the bottom row for the bottom edge, using the Inv strip when flipped.
	 */
	static Bitmap coordinatesBitmap;
	static Bitmap coordinatesInvBitmap;
	/**
	 * Sprite sheet of six columns and two rows in PIECES_POSITIONS order, uppercase letters in row
	 * 0 and lowercase in row 1.
	 */
	static Bitmap piecesBitmap;
	static Paint bitmapPaint;
	static Paint guidesPaint;
	static Paint legalMovesPaint;
	static Paint lastMoveArrowPaint;
	static Paint lastMoveSquarePaint;
	static Paint hintMovePaint;
	static Paint textPaint;
	/**
	 * Offscreen image of the 8x8 board that drawBoard repaints through boardCanvas and onDraw
	 * copies to the screen.
	 */
	static Bitmap boardBitmap;
	/**
	 * Two squares side by side; drawBoard picks a half by square parity, while captured-piece and
	 * palette cells always use the left half.
	 */
	static Bitmap squaresBitmap;
	static Canvas boardCanvas;
	/**
	 * Pixel side of one square, -1 until the first onDraw; loadPreferences and drawBoard return at
	 * once while it is -1.
	 */
	static int squareSize = -1;
	static Board board = new Board();
	/**
	 * Last rendered piece set and board style, so loadPreferences redraws a sprite bitmap only
	 * when the preference or the square size changes.
	 */
	static String myPieceSet;
	static String myBoardStyle;
	/**
	 * Refilled by update only while the user is moving; legalMoveCount gives how many leading
	 * entries are valid.
	 */
	static int[] legalMoves = new int[256];
	static int legalMoveCount;
	/**
	 * Set by loadPreferences: small below 40 px squares, medium from 40 to 59 px.
	 */
	static boolean medium;
	static boolean small;
	/**
	 * Pixel extent of "00:00:00" at the current text size, used to centre every text line
	 * vertically and to right-align the clocks.
	 */
	static int clockHeight;
	static int clockWidth;
	int marginTop;
	/**
	 * Computed from the static squareSize at construction, so it is -8 before any draw, until
	 * onDraw recomputes it.
	 */
	int boardSize = squareSize * 8;
	int boardOffsetX;
	int boardOffsetY;
	Thread thread;
	long lastTime;
	/**
	 * An index 0..11 in this string gives the sprite column (index % 6) and row (index / 6), and
	 * index + 64 is that piece's palette slot in setup.
	 */
	final String PIECES_POSITIONS = "PNBRQKpnbrqk";
	/**
	 * Per piece type, in uppercase order, white's count minus black's; positive means white has
	 * more of that type.
	 */
	int[] pieceCount = new int[6];
	/**
	 * Indices 0..63 are board squares in Board's bit order, ' ' when empty; 64..75 are the setup
	 * palette and always hold the twelve letters of PIECES_POSITIONS.
	 */
	char[] pieces = new char[76];
	/**
	 * Piece following the finger during a drag, ' ' when none; a lifted piece's board square is
	 * blanked in pieces meanwhile.
	 */
	char slidingPiece = ' ';
	boolean inGesture = false;
	int squareKeyIndex = 36;
	boolean showSquareKey = false;
	/**
	 * Selected square or palette slot, -1 for none; lastMoveOriginIndex keeps the selection seen
	 * at the previous release so a second tap on the same piece deselects it.
	 */
	int moveOriginIndex = -1;
	int lastMoveOriginIndex = -1;
	boolean flipBoard = false;
	boolean autoFlip = false;
	boolean showCoordinates = true;
	boolean showLegalMoves = true;
	String showLastMoveStyle = "arrow";
	boolean promoteQueen = false;
	boolean confirmMoves = false;
	boolean showCapturedPieces = true;
	boolean showClock = true;
	boolean setup = false;
	boolean changedSquareSize = false;
	boolean horizontal = false;
	boolean userMoving = true;
	/**
	 * While true, touches are ignored and the two buttons confirm or cancel the move parked in
	 * fromIndex, toIndex and promotionPiece.
	 */
	boolean confirmingMove = false;
	boolean acceptInput = true;
	AlertDialog promotionDialog;
	View promotionView;
	int slidingPieceX;
	int slidingPieceY;
	int gestureStartX;
	int gestureStartY;
	/**
	 * Encoded moves drawn as arrows or squares; 0 means none.
	 */
	int lastMove;
	int hintMove;
	/**
	 * Banked milliseconds per side; reads add or subtract the running side's time since lastTime,
	 * and lastTime 0 means the clock is stopped.
	 */
	long whiteTime;
	long blackTime;
	boolean clockUpwards = true;
	boolean clockCommon = false;
	/**
	 * Pending move kept across the promotion dialog or confirm step, which finish later in the
	 * click callbacks.
	 */
	int fromIndex;
	int toIndex;
	Character promotionPiece;
	String whiteName;
	String blackName;
	String whiteTitle;
	String blackTitle;
	String whiteElo;
	String blackElo;
	boolean userColor = true;
	/**
	 * To-squares of legal moves from moveOriginIndex, painted when showLegalMoves is on.
	 */
	List<Integer> possibleDestinySquares = new ArrayList<Integer>();

	MoveListener moveListener;
	Vibrator vibrator;
	/**
	 * Buttons whose images doMove and onClick swap between arrows and confirm/cancel, so they must
	 * be set before confirmMoves is enabled.
	 */
	ImageButton leftButton;
	ImageButton rightButton;

	/**
	 * Takes focus so d-pad keys arrive here, and builds the promotion dialog once; it cannot be
	 * cancelled, so it closes through its positive button, handled by onClick(DialogInterface,
	 * int).
	 */
	public ChessBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setCancelable(false);
		LayoutInflater factory = LayoutInflater.from(context);
		alertBuilder
				.setTitle(R.string.promotion)
				.setPositiveButton(R.string.dialog_yes, this);
		promotionView = factory.inflate(R.layout.promotion, null);
		alertBuilder.setView(promotionView);
		promotionDialog = alertBuilder.create();
		((Spinner) promotionView.findViewById(R.id.PromotionPiece)).setSelection(0);
	}

	/**
	 * Rebuilds size-dependent bitmaps and paints when the square size changed, redraws piece and
	 * square sprites when their preference changed, then rereads the display switches and
	 * repaints; onDraw sets changedSquareSize before calling it.
	 */
	public void loadPreferences() {
		Drawable d = null;
		if (squareSize == -1)
			return; // It has not drawn ever
		// boardBitmap is null only before the first build.
		if (boardBitmap == null || changedSquareSize) {
			boardBitmap = Bitmap.createBitmap(squareSize * 8, squareSize * 8, Bitmap.Config.RGB_565);
			boardCanvas = new Canvas(boardBitmap);
			coordinatesBitmap = Bitmap.createBitmap(squareSize * 8, squareSize * 2, Bitmap.Config.ARGB_8888);
			coordinatesInvBitmap = Bitmap.createBitmap(squareSize * 8, squareSize * 2, Bitmap.Config.ARGB_8888);
			piecesBitmap = Bitmap.createBitmap(squareSize * 6, squareSize * 2, Bitmap.Config.ARGB_8888);
			squaresBitmap = Bitmap.createBitmap(squareSize * 2, squareSize, Bitmap.Config.RGB_565);
			// Draw coordinates
			d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.coordinates);
			d.setBounds(0, 0, squareSize * 8, squareSize * 2);
			d.draw(new Canvas(coordinatesBitmap));
			d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.coordinates_inv);
			d.setBounds(0, 0, squareSize * 8, squareSize * 2);
			d.draw(new Canvas(coordinatesInvBitmap));
			bitmapPaint = new Paint();
			bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
			guidesPaint = new Paint();
			guidesPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			guidesPaint.setColor(Color.DKGRAY);
			guidesPaint.setAlpha(200);
			// Line widths scale with the square, e.g. 5 px for 50 px squares.
			guidesPaint.setStrokeWidth(squareSize / 10);
			guidesPaint.setStrokeCap(Cap.ROUND);
			legalMovesPaint = new Paint();
			legalMovesPaint.setColor(Color.YELLOW);
			legalMovesPaint.setAlpha(100);
			lastMoveArrowPaint = new Paint();
			lastMoveArrowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			lastMoveArrowPaint.setColor(Color.YELLOW);
			lastMoveArrowPaint.setStrokeWidth(squareSize / 10);
			lastMoveArrowPaint.setStrokeCap(Cap.ROUND);
			lastMoveSquarePaint = new Paint();
			lastMoveSquarePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			lastMoveSquarePaint.setColor(Color.GREEN);
			lastMoveSquarePaint.setAlpha(100);
			hintMovePaint = new Paint();
			hintMovePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hintMovePaint.setColor(Color.CYAN);
			hintMovePaint.setStrokeWidth(squareSize / 10);
			hintMovePaint.setStrokeCap(Cap.ROUND);
			textPaint = new Paint();
			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			textPaint.setColor(Color.LTGRAY);
			textPaint.setTypeface(Typeface.MONOSPACE);
			small = false;
			medium = false;
			// Text size: 50 px squares give 20 and medium; 36 px give 12 (integer division) and
			// small; 64 px give 25.6.
			float textSize = (float) (squareSize / 2.5);
			if (squareSize < 40) {
				small = true;
				textSize = squareSize / 3;
			} else if (squareSize < 60) {
				medium = true;
			}
			textPaint.setTextSize(textSize);
			Rect box = new Rect();
			textPaint.getTextBounds("00:00:00", 0, 8, box);
			clockHeight = box.bottom - box.top;
			clockWidth = box.right - box.left;
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		showLastMoveStyle = sharedPref.getString("show_last_move_style", "arrow");
		String pieceSet = sharedPref.getString("piece_set", "merida");
		// Sprites are redrawn only when the set differs from the cached one or the bitmaps were
		// just recreated at a new size.
		if (!(pieceSet.equals(myPieceSet)) || changedSquareSize) {
			if ("leipzip".equals(pieceSet)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.leipzig);
			} else if ("merida".equals(pieceSet)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.merida);
			} else if ("berlin".equals(pieceSet)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.berlin);
			} else if ("staunton".equals(pieceSet)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.staunton);
			} else if ("jumbo".equals(pieceSet)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.jumbo);
			}
			d.setBounds(0, 0, squareSize * 6, squareSize * 2);
			// Erasing first keeps the previous set's pixels from showing through transparent parts
			// of the new drawable.
			piecesBitmap.eraseColor(Color.TRANSPARENT);
			d.draw(new Canvas(piecesBitmap));
			myPieceSet = pieceSet;
		}
		String boardStyle = sharedPref.getString("board_style", "blue");
		if (!(boardStyle.equals(myBoardStyle)) || changedSquareSize) {
			if ("blue".equals(boardStyle)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.blue);
			} else if ("brown".equals(boardStyle)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.brown);
			} else if ("gray".equals(boardStyle)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.gray);
			} else if ("marble".equals(boardStyle)) {
				d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.marble);
			} else {
				// Any style not listed falls back to wood.
				d = getContext().getResources().getDrawable(R.drawable.wood);
			}
			d.setBounds(0, 0, squareSize * 2, squareSize);
			squaresBitmap.eraseColor(Color.TRANSPARENT);
			d.draw(new Canvas(squaresBitmap));
			myBoardStyle = boardStyle;
		}
		// Both flags are reset, so a value other than blacksDown or autoflip leaves white at the
		// bottom.
		autoFlip = false;
		flipBoard = false;
		String boardFlip = sharedPref.getString("board_flip", "autoflip");
		if ("blacksDown".equals(boardFlip)) {
			flipBoard = true;
		} else if ("autoflip".equals(boardFlip)) {
			autoFlip = true;
		}
		showCoordinates = sharedPref.getBoolean("show_coordinates", true);
		showLastMoveStyle = sharedPref.getString("show_last_move_style", "arrow");
		showLegalMoves = sharedPref.getBoolean("show_legal_moves", true);
		promoteQueen = sharedPref.getBoolean("promote_queen", false);
		showCapturedPieces = sharedPref.getBoolean("show_captured_pieces", true);
		setKeepScreenOn(sharedPref.getBoolean("keep_screen_on", false));
		drawBoard();
		invalidate();
		// Cleared last so everything above still saw this pass as a size change.
		changedSquareSize = false;
	}

	public void setMoveListener(MoveListener moveListener) {
		this.moveListener = moveListener;
	}

	/**
	 * Converts a screen point to a square 0..63, a setup palette slot 64..75, or -1. Unflipped,
	 * the top-left square is 63 and the bottom-right 0: with 50 px squares and zero offsets, (120,
	 * 380) is column 2, row 7, giving 7 - 2 + 0 * 8 = 5; flipped it gives 2 + 7 * 8 = 58.
	 */
	private int mapIndex(int screenX, int screenY, int squareSize) {
		int x = screenX - boardOffsetX;
		int y = screenY - boardOffsetY;
		// The upper bounds are exclusive, so a point on the far edge, where onTouchEvent clamps
		// touches, maps to no square instead of one a rank away.
		if (x < 8 * squareSize && x >= 0 && y < 8 * squareSize && y >= 0) {
			int res;
			if (!flipBoard) {
				res = 7 - x / squareSize + (7 - y / squareSize) * 8;
			} else {
				res = x / squareSize + (y / squareSize) * 8;
			}
			if (res >= 0 && res <= 63) {
				return res;
			} else {
				return -1;
			}
		} else if (!setup) {
			return -1;
		} else {
			// Landscape: two palette columns left of the board, a quarter square away, over the
			// six middle rows, white (64..69) nearer and black (70..75) farther. Portrait: white
			// row below the board, black row above, over the six middle columns.
			if (horizontal) {
				if (boardOffsetY + squareSize <= screenY && screenY < boardOffsetY + boardSize - squareSize) {
					if (boardOffsetX - squareSize - squareSize / 4 <= screenX && screenX < boardOffsetX - squareSize / 4) {
						// E.g. with 50 px squares, a point 60 px below the board top gives (60 -
						// 50) / 50 = 0, slot 64.
						return 64 + (screenY - boardOffsetY - squareSize) / squareSize;
					} else if (boardOffsetX - 2 * squareSize - squareSize / 4 <= screenX && screenX < boardOffsetX - squareSize - squareSize / 4) {
						return 64 + (screenY - boardOffsetY - squareSize) / squareSize + 6;
					}
				}
			} else {
				if (boardOffsetX + squareSize <= screenX && screenX < boardOffsetX + boardSize - squareSize) {
					if (boardOffsetY + boardSize + squareSize / 4 <= screenY && screenY < boardOffsetY + boardSize + squareSize + squareSize / 4) {
						return 64 + (screenX - boardOffsetX - squareSize) / squareSize;
					} else if (boardOffsetY - squareSize - squareSize / 4 <= screenY && screenY < boardOffsetY - squareSize / 4) {
						return 64 + (screenX - boardOffsetX - squareSize) / squareSize + 6;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Screen x of the centre of a square or palette slot; for square 0 unflipped, with 50 px
	 * squares and boardOffsetX 10, it is 10 + 7 * 50 + 25 = 385.
	 */
	private int mapXIndex(int index) {
		if (index > 63) {
			if (horizontal) {
				if (index <= 69) {
					return boardOffsetX - squareSize / 2 - squareSize / 4;
				} else {
					return boardOffsetX - squareSize - squareSize / 2 - squareSize / 4;
				}
			} else {
				return boardOffsetX + squareSize + squareSize / 2 + squareSize * ((index - 64) % 6);
			}
		} else {
			return boardOffsetX + (flipBoard ? index % 8 : (7 - index % 8)) * squareSize + squareSize / 2;
		}
	}

	/**
	 * Screen y of a square or slot centre; unflipped, index / 8 counts rows up from the bottom, so
	 * square 0 lies in the lowest row.
	 */
	private int mapYIndex(int index) {
		if (index > 63) {
			if (horizontal) {
				return boardOffsetY + squareSize + squareSize / 2 + squareSize * ((index - 64) % 6);
			} else {
				if (index <= 69) {
					return boardOffsetY + boardSize + squareSize / 2 + squareSize / 4;
				} else {
					return boardOffsetY - squareSize / 2 - squareSize / 4;
				}
			}
		} else {
			return boardOffsetY + (flipBoard ? index / 8 : (7 - index / 8)) * squareSize + squareSize / 2;
		}
	}

	/**
	 * Repaints the offscreen board cell by cell, layering square colour, last-move square,
	 * selection and destinations, cursor, edge labels and piece, then arrows; it works in bitmap
	 * coordinates but adds the screen offset for mapIndex so flipping is handled in one place.
	 */
	private void drawBoard() {
		if (squareSize == -1)
			return; // It has not drawn ever
		Rect src = new Rect();
		Rect dst = new Rect();
		// Must run before mapIndex is used below, since it decides which colour sits at the
		// bottom.
		if (autoFlip) {
			flipBoard = !userColor;
		}
		for (int x = 0; x < squareSize * 8; x += squareSize) {
			for (int y = 0; y < squareSize * 8; y += squareSize) {
				// The cell's top-left corner is inside the board, so i is always 0..63 here.
				int i = mapIndex(boardOffsetX + x, boardOffsetY + y, squareSize);
				dst.set(x, y, x + squareSize, y + squareSize);
				int offset = 0;
				// Squares whose rank bit and file bit match take the right half of squaresBitmap:
				// squares 0 and 9 use the right half, 1 and 8 the left.
				if (((i >>> 3) & 1) == 0) {
					if ((i & 1) == 0) {
						offset += squareSize;
					}
				} else {
					if ((i & 1) != 0) {
						offset += squareSize;
					}
				}
				src.set(offset + 0, 0, offset + squareSize, squareSize);
				boardCanvas.drawBitmap(squaresBitmap, src, dst, bitmapPaint);
				// Draw last move square
				if ("square".equals(showLastMoveStyle) && lastMove != 0 && (i == Move.getFromIndex(lastMove) || i == Move.getToIndex(lastMove))) {
					boardCanvas.drawRect(dst, lastMoveSquarePaint);
				}
				// Draw a square of ligthyellow color
				if (i == moveOriginIndex || (moveOriginIndex != -1 && showLegalMoves && possibleDestinySquares.contains(i))) {
					boardCanvas.drawRect(dst, legalMovesPaint);
				}
				// Draw square key, if key is pressed
				if (!confirmingMove && showSquareKey && i == squareKeyIndex) {
					boardCanvas.drawRect(dst, guidesPaint);
				}
				if (showCoordinates) {
					// DRAW COORDINATES /////////////////////////////////////
					if (x == 0) {
						int aux;
						if (flipBoard)
							aux = y;
						else
							aux = squareSize * 7 - y;
						src.set(aux, 0, aux + squareSize, squareSize);
						boardCanvas.drawBitmap(flipBoard ? coordinatesInvBitmap : coordinatesBitmap, src, dst, bitmapPaint);
					}
					if (y == squareSize * 7) {
						int aux;
						if (flipBoard)
							aux = squareSize * 7 - x;
						else
							aux = x;
						src.set(aux, squareSize, aux + squareSize, squareSize * 2);
						boardCanvas.drawBitmap(flipBoard ? coordinatesInvBitmap : coordinatesBitmap, src, dst, bitmapPaint);
					}
				}
				// Drawn after the labels, so a piece covers them.
				if (pieces[i] != ' ') {
					dst.set(x, y, x + squareSize, y + squareSize);
					// E.g. 'q' has index 10, giving column 4 and row 1 of the sprite sheet.
					int px = PIECES_POSITIONS.indexOf(pieces[i]) % 6;
					int py = PIECES_POSITIONS.indexOf(pieces[i]) / 6;
					src.set(squareSize * px, squareSize * py, (px + 1) * squareSize, (py + 1) * squareSize);
					boardCanvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);
				}
			}
		}
		// Arrows are skipped in setup, where doMove leaves lastMove 0.
		if (!setup) {
			if ("arrow".equals(showLastMoveStyle) && lastMove != 0) {
				paintMoveArrow(lastMove, lastMoveArrowPaint);
			}
			if (hintMove != 0) {
				paintMoveArrow(hintMove, hintMovePaint);
			}
		}
	}

	/**
	 * Draws between the two square centres, converted to bitmap coordinates by removing the board
	 * offsets, stopping 0.3 squares short of the target. The two head strokes are 0.25 squares
	 * long at 2.4 rad either side of the reversed direction, so a left-to-right arrow (angle 0)
	 * gets strokes pointing up-left and down-left.
	 */
	private void paintMoveArrow(int move, Paint p) {
		int from = Move.getFromIndex(move);
		int to = Move.getToIndex(move);
		float x1 = mapXIndex(from) - boardOffsetX;
		float y1 = mapYIndex(from) - boardOffsetY;
		float x2 = mapXIndex(to) - boardOffsetX;
		float y2 = mapYIndex(to) - boardOffsetY;
		double angle = Math.atan2(y2 - y1, x2 - x1);
		x2 = (float) (x2 - squareSize * 0.3 * Math.cos(angle));
		y2 = (float) (y2 - squareSize * 0.3 * Math.sin(angle));
		boardCanvas.drawLine(x1, y1, x2, y2, p);
		boardCanvas.drawLine(x2, y2, (float) (x2 + squareSize * 0.25 * Math.cos(angle - 2.4)), (float) (y2 + squareSize * 0.25 * Math.sin(angle - 2.4)), p);
		boardCanvas.drawLine(x2, y2, (float) (x2 + squareSize * 0.25 * Math.cos(2.4 + angle)), (float) (y2 + squareSize * 0.25 * Math.sin(angle + 2.4)), p);
	}

	// Returns name and title
	private String displayNameTitle(String name, String title) {
        // Caps the label at 12 characters in landscape and 14 in portrait by cutting the name, not
        // the title, and joining them with a dot: a 15-letter name with title GM in portrait
        // becomes its first 11 letters plus ".GM", 14 characters. A null name gives an empty
        // string.
        int maxSize;
		if (horizontal) {
			maxSize = 12;
		}else {
            maxSize = 14;
        }
		String out = name != null ? name + (title != null ? " " + title : "") : "";
		if (out.length() > maxSize) {
			out = name.substring(0, maxSize - (title != null ? title.length() + 1 : 0)) + (title != null ? "." + title : "");
		}
		return out;
	}

	/**
	 * Recomputes the layout from the canvas on every frame, reloading bitmaps only when the square
	 * size changes, then draws the turn dot, captured pieces or palette, clocks and names, the
	 * cached board, and finally the dragged piece so it stays on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int oldSquareSize = squareSize;
		Rect src = new Rect();
		Rect dst = new Rect();
		// Portrait fits eight squares across the width; landscape fits them in the height minus
		// marginTop and pushes the board to the right edge. E.g. 480x800 with no margin gives 60
		// px squares, boardOffsetX 0 and boardOffsetY 160.
		if (canvas.getWidth() < canvas.getHeight()) {
			squareSize = canvas.getWidth() / 8;
			horizontal = false;
		} else {
			squareSize = (canvas.getHeight() - marginTop) / 8;
			horizontal = true;
		}
		boardSize = squareSize * 8;
		boardOffsetX = (canvas.getWidth() - boardSize) / 2;
		boardOffsetY = (canvas.getHeight() - marginTop - boardSize) / 2;
		if (horizontal) {
			boardOffsetX = canvas.getWidth() - boardSize;
		}
		// The first frame always lands here, since squareSize starts at -1.
		if (oldSquareSize != squareSize) {
			// Load bitmaps of appropiated sizes
			changedSquareSize = true;
			loadPreferences();
			drawBoard();
		}
		Paint p = new Paint();
		// White dot when getTurn() is true, gray otherwise, on the bottom edge when the turn
		// differs from flipBoard.
		p.setColor(board.getTurn() ? Color.WHITE : Color.GRAY);
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		if (horizontal) {
			if (board.getTurn() != flipBoard) {
				canvas.drawCircle(boardOffsetX - squareSize / 2, boardOffsetY + boardSize - squareSize / 2, (squareSize / 5), p);
			} else {
				canvas.drawCircle(boardOffsetX - squareSize / 2, boardOffsetY + squareSize / 2, (squareSize / 5), p);
			}
		} else {
			int offset;
			// Compact layouts put the text line just outside the board edge; others centre it half
			// a square away.
			if (small || (medium && LITE)) {
				offset = clockHeight / 2 + 1;
			} else {
				offset = squareSize / 2;
			}
			if (board.getTurn() != flipBoard) {
				canvas.drawCircle(boardOffsetX + boardSize - squareSize / 2, boardOffsetY + boardSize + offset, (squareSize / 6), p);
			} else {
				canvas.drawCircle(boardOffsetX + boardSize - squareSize / 2, boardOffsetY - offset, (squareSize / 6), p);
			}
		}
		// Draw captured or errased pieces
		if (showCapturedPieces && !setup) {
			// Each type whose counts differ gets one cell: positive counts show the black sprite,
			// negative the white one, with the absolute difference written on it. Cells fill from
			// the left (from the bottom in landscape) when count > 0 differs from flipBoard, and
			// from the right (the top) otherwise.
			if (!(LITE && small) || horizontal) {
				int index1 = 0, index2 = 0;
				for (int i = 0; i < 6; i++) {
					if (pieceCount[i] != 0) {
						int px = i;
						int py = pieceCount[i] > 0 ? 1 : 0;
						src.set(0, 0, squareSize, squareSize);
						int x, y;
						if ((pieceCount[i] > 0) != flipBoard) {
							if (horizontal) {
								x = 0;
								y = boardOffsetY + boardSize - (index1 + 1) * squareSize;
							} else {
								x = index1 * squareSize;
								y = 0;
							}
							index1++;
						} else {
							if (horizontal) {
								x = 0;
								y = boardOffsetY + squareSize * index2;
							} else {
								x = boardOffsetX + boardSize - (index2 + 1) * squareSize;
								y = 0;
							}
							index2++;
						}
						dst.set(x, y, x + squareSize, y + squareSize);
						canvas.drawBitmap(squaresBitmap, src, dst, bitmapPaint);
						src.set(squareSize * px, squareSize * py, (px + 1) * squareSize, (py + 1) * squareSize);
						canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);
						canvas.drawText(String.valueOf(Math.abs(pieceCount[i])), x, squareSize / 2 + y + clockHeight / 2, textPaint);
					}
				}
			}
		}
		// SETUP PIECES ZONE ////////////////////
		if (setup) {
			// White palette sprites go at (x1, y1) and black at (x2, y2); slot 64 + i or 70 + i
			// gets the selection or cursor highlight.
			for (int i = 0; i < 6; i++) {
				int x1, y1, x2, y2;
				int px, py;
				if (horizontal) {
					x1 = boardOffsetX - squareSize - squareSize / 4;
					y1 = y2 = squareSize + squareSize * i;
					x2 = boardOffsetX - 2 * squareSize - squareSize / 4;
				} else {
					x1 = x2 = squareSize + squareSize * i;
					y2 = boardOffsetY - squareSize - squareSize / 4;
					y1 = boardOffsetY + boardSize + squareSize / 4;
				}
				px = i;
				py = 0;
				dst.set(x1, y1, x1 + squareSize, y1 + squareSize);
				src.set(0, 0, squareSize, squareSize);
				canvas.drawBitmap(squaresBitmap, src, dst, bitmapPaint);
				src.set(squareSize * px, squareSize * py, (px + 1) * squareSize, (py + 1) * squareSize);
				canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);
				if (i + 64 == moveOriginIndex) {
					canvas.drawRect(dst, legalMovesPaint);
				}
				if (userMoving && showSquareKey && i + 64 == squareKeyIndex) {
					canvas.drawRect(dst, guidesPaint);
				}
				py = 1;
				dst.set(x2, y2, x2 + squareSize, y2 + squareSize);
				src.set(0, 0, squareSize, squareSize);
				canvas.drawBitmap(squaresBitmap, src, dst, bitmapPaint);
				src.set(squareSize * px, squareSize * py, (px + 1) * squareSize, (py + 1) * squareSize);
				canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);
				if (i + 70 == moveOriginIndex) {
					canvas.drawRect(dst, legalMovesPaint);
				}
				if (userMoving && showSquareKey && i + 70 == squareKeyIndex) {
					canvas.drawRect(dst, guidesPaint);
				}
			}
		} else {
			// Draw clocks & names
			long clock1, clock2;
			String name1, name2;
			String elo1, elo2;
			// clock1, name1 and elo1 go on the top edge; flipping puts white there. With
			// clockCommon both clocks show white's running time.
			if (flipBoard) {
				clock1 = getCurrentWhiteTime();
				clock2 = clockCommon ? clock1 : getCurrentBlackTime();
				name1 = displayNameTitle(whiteName, whiteTitle);
				name2 = displayNameTitle(blackName, blackTitle);
				elo1 = whiteElo;
				elo2 = blackElo;
			} else {
				clock2 = getCurrentWhiteTime();
				clock1 = clockCommon ? clock2 : getCurrentBlackTime();
				name1 = displayNameTitle(blackName, blackTitle);
				name2 = displayNameTitle(whiteName, whiteTitle);
				elo1 = blackElo;
				elo2 = whiteElo;
			}
			if (horizontal) {
				// Landscape stacks the texts left of the board: the top player's name, elo and
				// clock sit 1, 1.5 and 2.5 squares below boardOffsetY.
				if (showClock) {
					canvas.drawText(parseClock(clock1), squareSize + 2, boardOffsetY + squareSize * 2 + squareSize / 2 + clockHeight / 2, textPaint);
					canvas.drawText(parseClock(clock2), squareSize + 2, boardOffsetY + boardSize - squareSize * 2 - squareSize / 2 + clockHeight / 2, textPaint);
				}
				if (name1 != null)
					canvas.drawText(name1, squareSize + 2, boardOffsetY + squareSize + clockHeight / 2, textPaint);
				if (name2 != null)
					canvas.drawText(name2, squareSize + 2, boardOffsetY + boardSize - squareSize - squareSize / 2 + clockHeight / 2, textPaint);
				if (elo1 != null)
					canvas.drawText(elo1, squareSize + 2, boardOffsetY + squareSize + squareSize / 2 + clockHeight / 2, textPaint);
				if (elo2 != null)
					canvas.drawText(elo2, squareSize + 2, boardOffsetY + boardSize - squareSize + clockHeight / 2, textPaint);
			} else {
				int offset;
				if (small || (medium && LITE)) {
					offset = clockHeight / 2 + 1;
				} else {
					offset = squareSize / 2;
				}
				if (showClock) {
					// Clocks end one square before the right edge, leaving the last square for the
					// turn dot.
					canvas.drawText(parseClock(clock1), boardOffsetX + boardSize - squareSize - clockWidth, boardOffsetY - offset + clockHeight / 2, textPaint);
					canvas.drawText(parseClock(clock2), boardOffsetX + boardSize - squareSize - clockWidth, boardOffsetY + boardSize + offset + clockHeight / 2, textPaint);
				}
				if (name1 != null)
					canvas.drawText(name1, boardOffsetX, boardOffsetY - offset + clockHeight / 2, textPaint);
				if (name2 != null)
					canvas.drawText(name2, boardOffsetX, boardOffsetY + boardSize + offset + clockHeight / 2, textPaint);
				if (elo1 != null)
					canvas.drawText(elo1, boardOffsetX + (boardSize / 2) - squareSize / 2, boardOffsetY - offset + clockHeight / 2, textPaint);
				if (elo2 != null)
					canvas.drawText(elo2, boardOffsetX + (boardSize / 2) - squareSize / 2, boardOffsetY + boardSize + offset + clockHeight / 2, textPaint);
			}
		}
		// DRAW BOARD GRAPHICS ////////////////////////
		src.set(0, 0, squareSize * 8, squareSize * 8);
		// Source and destination are the same size, so the cached board is copied pixel for pixel.
		dst.set(boardOffsetX, boardOffsetY, boardOffsetX + boardSize, boardOffsetY + boardSize);
		canvas.drawBitmap(boardBitmap, src, dst, bitmapPaint);
		// DRAW SLIDING PIECE/////////////////////////
		if (slidingPiece != ' ') {
			if (setup) {
				// In setup the guides span the canvas, since drops may land on the palette or off
				// the board to erase; in play they stop at the edges where touches are clamped.
				canvas.drawLine(slidingPieceX, 0, slidingPieceX, canvas.getHeight(), guidesPaint);
				canvas.drawLine(0, slidingPieceY, canvas.getWidth(), slidingPieceY, guidesPaint);
			} else {
				canvas.drawLine(slidingPieceX, boardOffsetY, slidingPieceX, boardOffsetY + boardSize, guidesPaint);
				canvas.drawLine(boardOffsetX, slidingPieceY, boardOffsetX + boardSize, slidingPieceY, guidesPaint);
			}
			int px = PIECES_POSITIONS.indexOf(slidingPiece) % 6;
			int py = PIECES_POSITIONS.indexOf(slidingPiece) / 6;
			src.set(squareSize * px, squareSize * py, (px + 1) * squareSize, (py + 1) * squareSize);
			dst.set(slidingPieceX - squareSize / 2, slidingPieceY - squareSize / 2, slidingPieceX + squareSize / 2, slidingPieceY + squareSize / 2);
			canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);
		}
	}

	/**
	 * Formats milliseconds as HH:MM:SS: 3,725,000 ms is 1 h, 2 min, 5 s and gives "01:02:05".
	 * Hours of 100 or more take three digits.
	 */
	String parseClock(long time) {
		int hours = (int) time / (3600 * 1000);
		int mins = (int) (time % (3600 * 1000)) / (60 * 1000);
		int secs = (int) (time % (60 * 1000)) / (1000);
		StringBuffer sb = new StringBuffer();
		sb.append(hours < 10 ? "0" : "").append(hours).append(":");
		sb.append(mins < 10 ? "0" : "").append(mins).append(":");
		sb.append(secs < 10 ? "0" : "").append(secs);
		return sb.toString();
	}

	/**
	 * Legal moves are regenerated only while the user is to move, so otherwise the previous list
	 * stays. A selection survives only if it still belongs to the side to move in the new position
	 * (always in setup); with no selection the index stays -1 either way.
	 */
	public synchronized void update(String fen, int lastMove, int hintMove, boolean userMoving, boolean acceptInput) {
		this.lastMove = lastMove;
		this.hintMove = hintMove;
		this.userMoving = userMoving;
		this.acceptInput = acceptInput;
		// With input locked, the cursor and selection are dropped so no highlight lingers.
		if (!acceptInput) {
			showSquareKey = false;
			moveOriginIndex = -1;
		}
		board.setFen(fen);
		if (userMoving) {
			legalMoveCount = board.getLegalMoves(legalMoves);
		}
		possibleDestinySquares.clear();
		if (!setPossibleDestinySquares(moveOriginIndex)) {
			moveOriginIndex = -1;
		}
		board2piecesArray();
	}

	/**
	 * Walks the 64 bits from 1 upward, so pieces[i] is the square with bit 1 << i, turning '.'
	 * into ' ' and recounting pieceCount. Failed or cancelled moves are undone here, since it
	 * overwrites the input handlers' edits to pieces.
	 */
	private void board2piecesArray() {
		for (int j = 0; j < 6; j++) {
			pieceCount[j] = 0;
		}
		long square = 1;
		for (int i = 0; i < 64; i++) {
			char piece = board.getPieceAt(square);
			if (piece == '.')
				piece = ' ';
			pieces[i] = piece;
			if (piece != ' ') {
				if (PIECES_POSITIONS.indexOf(piece) < 6) {
					pieceCount[PIECES_POSITIONS.indexOf(piece)]++;
				} else {
					// Lowercase letters count against the uppercase slot: 'n' has index 7, 'N'
					// index 1, so pieceCount[1] drops by one.
					pieceCount[PIECES_POSITIONS.indexOf(String.valueOf(piece).toUpperCase())]--;
				}
			}
			square = square << 1;
		}
		// Palette slots are reset on every call.
		for (int i = 64; i < 76; i++) {
			pieces[i] = PIECES_POSITIONS.charAt(i - 64);
		}
		drawBoard();
		invalidate();
	}

	/**
	 * The reverse of board2piecesArray after a setup edit: all 64 squares, empty ones included,
	 * are written back to Board and pieceCount is rebuilt.
	 */
	private void piecesArray2Board() {
		for (int j = 0; j < 6; j++) {
			pieceCount[j] = 0;
		}
		long square = 1;
		for (int i = 0; i < 64; i++) {
			char piece = pieces[i];
			board.setPieceAt(square, piece);
			if (piece != ' ') {
				if (PIECES_POSITIONS.indexOf(piece) < 6) {
					pieceCount[PIECES_POSITIONS.indexOf(piece)]++;
				} else {
					pieceCount[PIECES_POSITIONS.indexOf(String.valueOf(piece).toUpperCase())]--;
				}
			}
			square = square << 1;
		}
		drawBoard();
		invalidate();
	}

	/**
	 * Returns true only when the user is moving and no confirmation is pending. Every event
	 * refreshes slidingPieceX and slidingPieceY, so ACTION_MOVE needs only the redraw at the end
	 * to drag the piece.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (!acceptInput) {
			return false;
		}
		showSquareKey = false;
		slidingPieceX = new Float(event.getX()).intValue();
		slidingPieceY = new Float(event.getY()).intValue();
		// Outside setup the point is clamped so a drag off the edge still aims at a border square;
		// setup skips the clamp so the palette and the erase area stay reachable.
		if (!setup) {
			if (slidingPieceX < boardOffsetX)
				slidingPieceX = boardOffsetX;
			if (slidingPieceY < boardOffsetY)
				slidingPieceY = boardOffsetY;
			if (slidingPieceX > boardOffsetX + boardSize)
				slidingPieceX = boardOffsetX + boardSize;
			if (slidingPieceY > boardOffsetY + boardSize)
				slidingPieceY = boardOffsetY + boardSize;
		}
		int i = mapIndex(slidingPieceX, slidingPieceY, squareSize);
		// Off turn, tapping a piece not of the side to move selects it for inspection; its
		// destinations are not recomputed.
		if (!userMoving) {
			// Allow player to inspect the board if its not his moves
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				// Select piece
				if (i != -1) {
					if (pieces[i] != ' ' && !pieceOfMovingColor(i)) {
						moveOriginIndex = i;
						drawBoard();
						invalidate();
					}
				}
				break;
			}
		}
		if (userMoving && !confirmingMove) {
			// Allow player to play, if its their moves
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Choose a piece to move
				if (i != -1 && slidingPiece == ' ' && (moveOriginIndex == -1 || moveOriginIndex == i) && pieces[i] != ' ' && (!userMoving || setPossibleDestinySquares(i))) {
					slidingPiece = pieces[i];
					if (i < 64) {
						pieces[i] = ' ';
					}
					moveOriginIndex = i; // Starts click move (if ends in same place)
					drawBoard();
					inGesture = false;
				} else {
					// A press that lifts nothing may start a swipe; the second tap of a tap-tap
					// move, on an empty target, also lands here.
					if (!setup) {
						// Start gesture for forward and backward moves
						inGesture = true;
						gestureStartX = new Float(event.getX()).intValue();
						gestureStartY = new Float(event.getY()).intValue();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Execute a move of a piece
				if (i != -1) {
					if (slidingPiece != ' ') {
						if (i < 64) {
							pieces[i] = slidingPiece;
						}
						slidingPiece = ' ';
					}
					// Piece released on a different square than its origin
					if (moveOriginIndex != -1 && i != moveOriginIndex) {
						if (pieces[moveOriginIndex] != ' ') {
							if (i < 64) {
								pieces[i] = pieces[moveOriginIndex];
							}
							if (moveOriginIndex < 64) {
								pieces[moveOriginIndex] = ' ';
							}
						}
						// Check and do move
						doMove(moveOriginIndex, i, null, false);
						moveOriginIndex = -1;
					} else {
						// Select or deselect piece by click
						if (lastMoveOriginIndex == moveOriginIndex) {
							moveOriginIndex = -1;
						}
					}
					lastMoveOriginIndex = moveOriginIndex;
				} else {
					// Errase piece in setup position
					if (setup) {
						doMove(moveOriginIndex, -1, null, true);
						slidingPiece = ' ';
						moveOriginIndex = -1;
					} else {
						// Return piece
						if (slidingPiece != ' ' && moveOriginIndex != -1) {
							pieces[moveOriginIndex] = slidingPiece;
							slidingPiece = ' ';
						}
					}
				}
				// Perform gestures
				if (inGesture) {
					int gestureEndX, gestureEndY;
					gestureEndX = new Float(event.getX()).intValue();
					gestureEndY = new Float(event.getY()).intValue();
					if (Math.abs(gestureEndY - gestureStartY) < 3 * squareSize) {
						if (gestureStartX - gestureEndX > 4 * squareSize) {
							moveListener.backMove();
						}
						if (gestureStartX - gestureEndX < -4 * squareSize) {
							moveListener.forwardMove();
						}
					}
					inGesture = false;
				}
				drawBoard();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			}
			// Redraw
			invalidate();
			handled = true;
		}
		return handled;
	}

	/**
	 * Back goes to the listener even with input locked. The d-pad takes the cursor's centre,
	 * shifts it one square and maps it back, so directions follow the screen; a step off the board
	 * or palette keeps the old index. Unflipped, cursor 36 is column 3, row 3 from the top, and
	 * RIGHT gives 35.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveListener.backButton();
			handled = true;
		} else if (acceptInput) {
			showSquareKey = true;
			int x = mapXIndex(squareKeyIndex);
			int y = mapYIndex(squareKeyIndex);
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				x += squareSize;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				y -= squareSize;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				x -= squareSize;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				y += squareSize;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Choose a piece
				if (!userMoving) {
					if (squareKeyIndex != -1 && pieces[squareKeyIndex] != ' ' && !pieceOfMovingColor(squareKeyIndex)) {
						moveOriginIndex = squareKeyIndex;
					}
				} else if (moveOriginIndex == -1 && pieces[squareKeyIndex] != ' ') {
					// Select origin
					if (setPossibleDestinySquares(squareKeyIndex)) {
						moveOriginIndex = squareKeyIndex;
					}
				} else if (moveOriginIndex != -1 && moveOriginIndex != squareKeyIndex) {
					// Move piece
					if (squareKeyIndex < 64) {
						pieces[squareKeyIndex] = pieces[moveOriginIndex];
					}
					if (moveOriginIndex < 64) {
						pieces[moveOriginIndex] = ' ';
					}
					doMove(moveOriginIndex, squareKeyIndex, null, false);
					moveOriginIndex = -1;
				} else {
					moveOriginIndex = -1;
				}
				break;
			// Other keys hide the cursor and are left to the framework.
			default:
				showSquareKey = false;
				return false;
			}
			int oldSquareKeyIndex = squareKeyIndex;
			squareKeyIndex = mapIndex(x, y, squareSize);
			if (squareKeyIndex == -1)
				squareKeyIndex = oldSquareKeyIndex;
			drawBoard();
			invalidate();
			handled = true;
		}
		return handled;
	}

	/**
	 * Outside setup the indices become coordinate notation plus any promotion letter, parsed by
	 * Move.getFromString and searched in legalMoves; in setup every edit passes and move stays 0.
	 * A promotion without a piece parks the indices and shows the dialog, a move needing
	 * confirmation parks them and swaps the button images, and any other accepted move becomes
	 * lastMove and goes to the listener.
	 */
	private void doMove(int fromIndex, int toIndex, Character promotionPiece, boolean moveConfirmed) {
		int move = 0;
		boolean moveOk = false;
		// Check if the move is correct
		if (!setup) {
			move = Move.getFromString(board, BitboardUtils.index2Algebraic(fromIndex) + BitboardUtils.index2Algebraic(toIndex) + (promotionPiece != null ? promotionPiece : ""));
			for (int i = 0; i < legalMoveCount; i++) {
				if (move == legalMoves[i]) {
					moveOk = true;
				}
			}
		} else {
			moveOk = true;
		}
		if (moveOk) {
			// This preference overrides any letter passed in.
			if (promoteQueen)
				promotionPiece = 'q';
			// The dialog answer returns through onClick(DialogInterface, int), which calls doMove
			// again with the chosen letter.
			if (!setup && Move.isPromotion(move) && promotionPiece == null) {
				this.fromIndex = fromIndex;
				this.toIndex = toIndex;
				promotionDialog.show();
			} else {
				if (confirmMoves && !moveConfirmed) {
					this.fromIndex = fromIndex;
					this.toIndex = toIndex;
					this.promotionPiece = promotionPiece;
					leftButton.setImageResource(R.drawable.button_confirm);
					rightButton.setImageResource(R.drawable.button_cancel);
					// Touches are ignored until onClick sees the left (confirm) or right (cancel)
					// button.
					confirmingMove = true;
				} else {
					hintMove = 0;
					lastMove = move;
					drawBoard();
					invalidate();
					if (moveListener != null)
						moveListener.doMove(move);
					// In setup the edited pieces array is pushed into Board after the listener
					// call.
					if (setup) {
						piecesArray2Board();
					}
				}
			}
		} else {
			board2piecesArray();
		}
	}

	/**
	 * In play, collects the to-square of every legal move from fromIndex and returns whether that
	 * square holds a piece of the side to move; the list may be empty even when true. In setup the
	 * list is untouched and any square is accepted.
	 */
	private boolean setPossibleDestinySquares(int fromIndex) {
		if (!setup) {
			possibleDestinySquares.clear();
			for (int j = 0; j < legalMoveCount; j++) {
				if (fromIndex == Move.getFromIndex(legalMoves[j])) {
					possibleDestinySquares.add(Move.getToIndex(legalMoves[j]));
				}
			}
			return pieceOfMovingColor(fromIndex);
		} else {
			return true;
		}
	}

	/**
	 * Tests the square's bit in Board's white or black occupancy chosen by getTurn(), so an empty
	 * square gives false.
	 */
	private boolean pieceOfMovingColor(int fromIndex) {
		long square = BitboardUtils.index2Square((byte) fromIndex);
		return board.getTurn() ? ((board.whites & square) != 0) : ((board.blacks & square) != 0);
	}

	public void setClockUpwards(boolean clockUpwards) {
		this.clockUpwards = clockUpwards;
	}

	public void setClockCommon(boolean clockCommon) {
		this.clockCommon = clockCommon;
	}

	public long getWhiteTime() {
		return whiteTime;
	}

	public void setWhiteTime(long whiteTime) {
		this.whiteTime = whiteTime;
	}

	public long getBlackTime() {
		return blackTime;
	}

	public void setBlackTime(long blackTime) {
		this.blackTime = blackTime;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public String getFen() {
		return board.getFen();
	}

	public boolean getTurn() {
		return board.getTurn();
	}

	public void setWhiteName(String whiteName) {
		this.whiteName = whiteName;
	}

	public String getWhiteName() {
		return whiteName;
	}

	public void setBlackName(String blackName) {
		this.blackName = blackName;
	}

	public String getBlackName() {
		return blackName;
	}

	public void setWhiteElo(String whiteElo) {
		this.whiteElo = whiteElo;
	}

	public void setBlackElo(String blackElo) {
		this.blackElo = blackElo;
	}

	public void setWhiteTitle(String whiteTitle) {
		this.whiteTitle = whiteTitle;
	}

	public void setBlackTitle(String blackTitle) {
		this.blackTitle = blackTitle;
	}

	public void setUserColor(boolean userColor) {
		this.userColor = userColor;
	}

	public void setShowClock(boolean showClock) {
		this.showClock = showClock;
	}

	/**
	 * Posts an invalidate every second from this background thread so the running clock advances
	 * on screen; an interrupt ends the loop.
	 */
	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(1000);
				postInvalidate();
			}
		} catch (InterruptedException e) {
			// Stops the redraw loop when the view is detached
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		System.out.println("onAttachedToWindow()");
		// Each attach starts a fresh thread, which onDetachedFromWindow interrupts.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		System.out.println("onDetachedFromWindow()");
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
	}

	/**
	 * Zeroes both banked times and times from now.
	 */
	public void resetClock() {
		this.lastTime = System.currentTimeMillis();
		this.whiteTime = 0;
		this.blackTime = 0;
	}

	/**
	 * Restarts timing only; banked times are kept.
	 */
	public void startClock() {
		this.lastTime = System.currentTimeMillis();
	}

	/**
	 * Folds the running side's elapsed time into its banked value, then stops the clock with
	 * lastTime 0 so later reads return frozen values.
	 */
	public void stopClock() {
		this.whiteTime = getCurrentWhiteTime();
		this.blackTime = getCurrentBlackTime();
		this.lastTime = 0;
	}

	/**
	 * Counting down with 60,000 ms banked and lastTime 5 s ago while white moves, this gives
	 * 55,000 ms, shown as 00:00:55; results below 0 read as 0. whiteTime itself is not changed.
	 */
	private long getCurrentWhiteTime() {
		long time = this.whiteTime;
		if ((board.getTurn() || clockCommon) && this.lastTime != 0) {
			long currentTime = System.currentTimeMillis();
			long diff = currentTime - this.lastTime;
			// Elapsed times longer than 15 minutes are ignored
			if (diff > 15 * 60 * 1000) {
				diff = 0;
			}
			if (clockUpwards) {
				time += diff;
			} else {
				time -= diff;
			}
		}
		if (time < 0)
			time = 0;
		return time;
	}

	/**
	 * With clockCommon the stored black time is returned as is, since onDraw shows white's value
	 * for both clocks. As for white, a gap over 15 minutes since lastTime adds nothing.
	 */
	private long getCurrentBlackTime() {
		long time = this.blackTime;
		if (!clockCommon) {
			if (!board.getTurn() && this.lastTime != 0) {
				long currentTime = System.currentTimeMillis();
				long diff = currentTime - this.lastTime;
				// Elapsed times longer than 15 minutes are ignored
				if (diff > 15 * 60 * 1000) {
					diff = 0;
				}
				if (clockUpwards) {
					time += diff;
				} else {
					time -= diff;
				}
			}
			if (time < 0)
				time = 0;
		}
		return time;
	}

	public void setLeftButton(ImageButton leftButton) {
		this.leftButton = leftButton;
	}

	public void setRightButton(ImageButton rightButton) {
		this.rightButton = rightButton;
	}

	public void setConfirmMoves(boolean confirmMoves) {
		this.confirmMoves = confirmMoves;
	}

	public void setSetup(boolean setup) {
		this.setup = setup;
	}

	public void setVibrator(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	/**
	 * During confirmation, left commits the parked move with the confirmed flag and right restores
	 * pieces from Board; either way the arrow images return and confirmingMove is cleared.
	 */
	@Override
	public void onClick(View v) {
		if (vibrator != null) {
			vibrator.vibrate(40);
		}
		if (confirmingMove) {
			// Buttons change to confirm or cancel moves
			switch (v.getId()) {
			case R.id.leftButton:
				doMove(fromIndex, toIndex, promotionPiece, true);
				break;
			case R.id.rightButton:
				board2piecesArray();
				break;
			}
			leftButton.setImageResource(R.drawable.arrow_left);
			rightButton.setImageResource(R.drawable.arrow_right);
			confirmingMove = false;
		} else {
			// Normal move navigation
			switch (v.getId()) {
			case R.id.leftButton:
				if (moveListener != null) {
					moveListener.backMove();
				}
				break;
			case R.id.rightButton:
				if (moveListener != null) {
					moveListener.forwardMove();
				}
				break;
			}
		}
	}

	/**
	 * Long presses call rewindMoves or fastForwardMoves on the listener; both buttons report the
	 * press handled even without a listener.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean handled = false;
		switch (v.getId()) {
		case R.id.leftButton:
			if (moveListener != null) {
				moveListener.rewindMoves();
			}
			handled = true;
			break;
		case R.id.rightButton:
			if (moveListener != null) {
				moveListener.fastForwardMoves();
			}
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * The spinner's position selects an entry of promotion_piece_values, whose first character
	 * becomes the promotion letter for a second doMove with the parked indices.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog.equals(promotionDialog)) {
			String promotionPiece = getResources().getStringArray(R.array.promotion_piece_values)[((Spinner) promotionView.findViewById(R.id.PromotionPiece)).getSelectedItemPosition()];
			doMove(fromIndex, toIndex, promotionPiece.charAt(0), false);
		}
	}

	/**
	 * Applies at the next onDraw: the margin is subtracted from the height before sizing and
	 * centring, so the extra space ends up below the board.
	 */
	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;

	}

}
