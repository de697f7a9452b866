/*
 * Draws a chess board with its pieces on a SurfaceView and turns touches and directional keys into
 * square indices for a ChessBoard. surfaceChanged works out the square size and board offsets from
 * the surface size, then calls loadPreferences to build the shared bitmaps and paints, then calls
 * updateBoard to match on-screen piece objects to the board position. A background thread started
 * in surfaceCreated redraws whenever needsRedraw is set: it advances piece animations and repaints
 * under the holder lock, which updateBoard also takes. Pieces that leave the board go into a pool
 * and are reused when a piece of the same character is needed again. In setup mode, two rows of
 * six spare pieces sit outside the board and map to indices 64 to 75.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prireto.chess.Move;

import java.util.LinkedList;

/**
 * Implements SurfaceHolder.Callback to start and stop its own drawing thread, and Runnable to be
 * that thread's loop.
 */
public class ChessBoard2d extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static final String TAG = "ChessBoardView";
    public static boolean themeChanged = true;
    /**
     * Side of one square in pixels, shared by all instances; -1 means no surface size is known
     * yet, and loadPreferences does nothing until it changes.
     */
    static int squareSize = -1;
    // Main objects
    ChessBoard chessBoard;
    /**
     * Side of the whole board in pixels; surfaceChanged sets it again to eight squares.
     */
    int boardSize = squareSize * 8;
    // The 64 squares of the pieces of the chess board (or null)
    PiecePoolElement[][] piecesBoard = new PiecePoolElement[8][8];
    // Pieces out of board limits, like dead pieces, or pieces outside board if is not setup
    LinkedList<PiecePoolElement> piecePool = new LinkedList<PiecePoolElement>();
    /**
     * Piece object that follows the finger while ChessBoard reports a sliding piece; doDraw places
     * it centred on the last touch point instead of animating it.
     */
    PiecePoolElement pieceSliding;
    /**
     * Set by surfaceChanged when the surface is at least as wide as it is tall: the board is
     * pushed right and the setup pieces go in two columns to its left. This is separate from
     * horizontalAttribute, which only affects measuring.
     */
    boolean horizontal = false;
    // Thread loops
    SurfaceHolder holder;
    /**
     * Tells the drawing thread to paint another frame; run clears it only once no piece moved
     * during a frame.
     */
    boolean needsRedraw;
    Thread thread;
    volatile boolean running = false;
    /**
     * Set while a finger is dragging, so the drawing loop skips its 20 ms sleep and polls
     * needsRedraw without pausing.
     */
    boolean doNotSleepDrawing = false;
    // Bitmaps and paints have been loaded
    boolean initialized = false;
    // The viewport has been surfacechanged
    boolean viewPortDefined = false;
    // To paint squares and reference pieces
    int boardOffsetX;
    /**
     * Pixel offset of the board's top-left corner inside the surface, used by every index-to-pixel
     * and pixel-to-index mapping.
     */
    int boardOffsetY;
    // To paint sliding piece
    int slidingPieceX;
    /**
     * Last touch point, clamped to the board outside setup mode; drawing uses it for the guide
     * lines and the sliding piece.
     */
    int slidingPieceY;
    /**
     * Read from the "setup" XML attribute and only used to skip the square measuring in onMeasure.
     * Drawing and touch handling check chessBoard.isSetup() instead.
     */
    boolean setup = false;
    boolean horizontalAttribute = false;
    /**
     * Scratch rectangles reused by each drawBitmap and drawRect call, so each is set again just
     * before it is used.
     */
    Rect src = new Rect();
    Rect dst = new Rect();
    // To paint pieces, only load once
    static Bitmap piecesBitmap;
    /**
     * Bitmaps and paints are static, so every instance shares them, and loadPreferences rebuilds
     * them at the current squareSize.
     */
    static Bitmap darkSquareBitmap;
    static Bitmap lightSquareBitmap;
    static Bitmap coordinatesBitmap;
    static Bitmap coordinatesInvBitmap;
    static Paint bitmapPaint;
    static Paint lastMoveArrowPaint;
    static Paint lastMoveSquarePaint;
    static Paint preMoveSquarePaint;
    static Paint hintMovePaint;
    static Paint legalMovesPaint;
    static Paint guidesPaint;

    /**
     * Reads the "setup" and "horizontal" attributes as the literal string "true"; any other value,
     * or a missing one, counts as false.
     */
    public ChessBoard2d(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup = "true".equals(attrs.getAttributeValue(null, "setup"));
        horizontalAttribute = "true".equals(attrs.getAttributeValue(null, "horizontal"));
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Outside setup mode, forces a square view whose side is the measured width, or the measured
     * height when the horizontal attribute is set.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!setup) {
            int width = getMeasuredWidth();
            if (horizontalAttribute) {
                width = getMeasuredHeight();
            }
            setMeasuredDimension(width, width);
        }
    }

    /**
     * Must be called before the surface is sized, since updateBoard, mapIndex and doDraw all read
     * chessBoard without a null check.
     */
    public void setChessBoard(ChessBoard chessboard) {
        chessBoard = chessboard;
    }

    /**
     * Runs only after surfaceChanged has set viewPortDefined and a real squareSize. The first
     * call, or any call with sizeChanged, recreates every bitmap and paint. A size or theme change
     * also repaints the piece set and square images. Setting initialized at the end lets
     * updateBoard, doDraw and onTouchEvent start working.
     */
    public synchronized void loadPreferences(boolean sizeChanged) {
        if (viewPortDefined && squareSize != -1) {
            // Coordinate strips are 8 squares wide and 2 high: the top row holds the rank labels
            // and the bottom row the file labels, cut out one square at a time in doDraw.
            if (coordinatesBitmap == null || sizeChanged) {
                coordinatesBitmap = Bitmap.createBitmap(squareSize * 8, squareSize * 2, Bitmap.Config.ARGB_8888);
                coordinatesInvBitmap = Bitmap.createBitmap(squareSize * 8, squareSize * 2, Bitmap.Config.ARGB_8888);
                // The piece sheet is a 6 by 2 grid of squares; drawPiece finds a piece's cell from
                // its position in ChessBoard.PIECES_POSITIONS. With squareSize 90 the sheet is 540
                // by 180 pixels.
                piecesBitmap = Bitmap.createBitmap(squareSize * 6, squareSize * 2, Bitmap.Config.ARGB_8888);
                darkSquareBitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.RGB_565);
                lightSquareBitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.RGB_565);
                Drawable drawable = getContext().getApplicationContext().getResources().getDrawable(R.drawable.coordinates);
                drawable.setBounds(0, 0, squareSize * 8, squareSize * 2);
                drawable.draw(new Canvas(coordinatesBitmap));
                drawable = getContext().getApplicationContext().getResources().getDrawable(R.drawable.coordinates_inv);
                drawable.setBounds(0, 0, squareSize * 8, squareSize * 2);
                drawable.draw(new Canvas(coordinatesInvBitmap));

                bitmapPaint = new Paint();
                bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

                guidesPaint = new Paint();
                guidesPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                guidesPaint.setColor(Color.DKGRAY);
                guidesPaint.setAlpha(200);
                // Line widths scale with the board: squareSize 90 gives 9-pixel guide, arrow and
                // hint strokes, using integer division.
                guidesPaint.setStrokeWidth(squareSize / 10);
                guidesPaint.setStrokeCap(Paint.Cap.ROUND);

                legalMovesPaint = new Paint();
                legalMovesPaint.setColor(Color.YELLOW);
                legalMovesPaint.setAlpha(100);

                lastMoveArrowPaint = new Paint();
                lastMoveArrowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                lastMoveArrowPaint.setColor(Color.YELLOW);
                lastMoveArrowPaint.setStrokeWidth(squareSize / 10);
                lastMoveArrowPaint.setStrokeCap(Paint.Cap.ROUND);

                lastMoveSquarePaint = new Paint();
                lastMoveSquarePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                lastMoveSquarePaint.setColor(Color.GREEN);
                lastMoveSquarePaint.setAlpha(100);

                preMoveSquarePaint = new Paint();
                preMoveSquarePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                preMoveSquarePaint.setColor(Color.MAGENTA);
                preMoveSquarePaint.setAlpha(100);

                hintMovePaint = new Paint();
                hintMovePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                hintMovePaint.setColor(Color.CYAN);
                hintMovePaint.setStrokeWidth(squareSize / 10);
                hintMovePaint.setStrokeCap(Paint.Cap.ROUND);
            }
            // themeChanged is static, so one view redrawing its theme clears the flag for all
            // instances; it is also redrawn whenever the size changes, since the bitmaps were just
            // recreated.
            if (sizeChanged || themeChanged) {
                Drawable drawable = Theming.getPieceSetDrawable(getContext());
                drawable.setBounds(0, 0, squareSize * 6, squareSize * 2);
                // Clears to transparent first so that areas the new drawable leaves empty do not
                // keep pixels from the previous theme.
                piecesBitmap.eraseColor(0x00000000);
                drawable.draw(new Canvas(piecesBitmap));
                drawable = Theming.getDarkSquareDrawable(getContext());
                drawable.setBounds(0, 0, squareSize, squareSize);
                darkSquareBitmap.eraseColor(0x00000000);
                drawable.draw(new Canvas(darkSquareBitmap));
                drawable = Theming.getLightSquareDrawable(getContext());
                drawable.setBounds(0, 0, squareSize, squareSize);
                lightSquareBitmap.eraseColor(0x00000000);
                drawable.draw(new Canvas(lightSquareBitmap));
                themeChanged = false;
            }
            // Applies the keep-screen-on preference, defaulting to false, each time this method
            // runs.
            setKeepScreenOn(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("keep_screen_on", false));
            initialized = true;
        }
    }

    /**
     * Turns a screen pixel into a board index 0 to 63, a setup spare index 64 to 75, or -1. Spares
     * are only hit-tested while chessBoard.isSetup() is true. The six cells in each spare row
     * start one square in from the board edge, so with squareSize 100, boardOffsetX 0 and a
     * portrait layout, a touch at x 250 just below the board gives 64 + (250 - 100) / 100 = 65.
     */
    private int mapIndex(int screenX, int screenY) {
        int x = screenX - boardOffsetX;
        int y = screenY - boardOffsetY;
        int out = -1;
        // Inside the 8 by 8 area, integer division picks the column and row; for example pixel
        // (350, 720) relative to the board gives column 3, row 7.
        if (x < squareSize * 8 && x >= 0 && y < squareSize * 8 && y >= 0) {
            out = mapIndexSimple(x / squareSize, y / squareSize);
        } else if (chessBoard.isSetup()) {
            // Select hidden pieces
            if (horizontal) {
                // Landscape: spares are in two columns left of the board, with a quarter-square
                // gap, and each spans rows 1 to 6 of the board height. The nearer column gives 64
                // to 69 and the outer one 70 to 75.
                if (boardOffsetY + squareSize <= screenY &&
                        screenY < boardOffsetY + boardSize - squareSize) {
                    if (boardOffsetX - squareSize - squareSize / 4 <= screenX &&
                            screenX < boardOffsetX - squareSize / 4) {
                        out = 64 + (screenY - boardOffsetY - squareSize) / squareSize;
                    } else if (boardOffsetX - squareSize * 2 - squareSize / 4 <= screenX &&
                            screenX < boardOffsetX - squareSize - squareSize / 4) {
                        out = 64 + 6 + (screenY - boardOffsetY - squareSize) / squareSize;
                    }
                }
            } else {
                // Portrait: spares are in a row a quarter square below the board (64 to 69) and a
                // row a quarter square above it (70 to 75), both spanning columns 1 to 6.
                if (boardOffsetX + squareSize <= screenX &&
                        screenX < boardOffsetX + boardSize - squareSize) {
                    if (boardOffsetY + boardSize + squareSize / 4 <= screenY &&
                            screenY < boardOffsetY + boardSize + squareSize + squareSize / 4) {
                        out = 64 + (screenX - boardOffsetX - squareSize) / squareSize;
                    } else if (boardOffsetY - squareSize - squareSize / 4 <= screenY &&
                            screenY < boardOffsetY - squareSize / 4) {
                        out = 64 + 6 + (screenX - boardOffsetX - squareSize) / squareSize;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Turns a screen column and row into a board index. Unflipped, the top-left square (0,0) is 63
     * and the bottom-right (7,7) is 0; flipped, the top-left is 0 and index = x + 8y.
     */
    private int mapIndexSimple(int x, int y) {
        int out;
        if (!chessBoard.isFlipBoard()) {
            out = 7 - x + (7 - y) * 8;
        } else {
            out = x + y * 8;
        }
        // Guards callers that pass cells outside 0..7, such as getNewSquareKeyIndex moving past an
        // edge.
        if (out < 0 || out > 63) {
            out = -1;
        }
        return out;
    }

    /**
     * Gives the pixel x of the centre of a square or spare cell, the inverse of mapIndex. For
     * example, unflipped index 0 gives column 7, so with boardOffsetX 0 and squareSize 100 the
     * result is 750.
     */
    private int mapXIndex(int index) {
        int out;
        if (index > 63) {
            if (horizontal) {
                if (index <= 69) {
                    // Centre of the nearer spare column, whose left edge is 1.25 squares left of
                    // the board: 0.75 squares left of boardOffsetX. The outer column's centre is
                    // one square further left.
                    out = boardOffsetX - squareSize / 2 - squareSize / 4;
                } else {
                    out = boardOffsetX - squareSize - squareSize / 2 - squareSize / 4;
                }
            } else {
                // In portrait, (index - 64) % 6 gives the same column for both spare rows, offset
                // one square in; index 71 gives boardOffsetX + 250 with squareSize 100.
                out = boardOffsetX + squareSize + squareSize / 2 + squareSize * ((index - 64) % 6);
            }
        } else {
            // Flipped boards count files left to right, unflipped ones right to left, as in
            // mapIndexSimple.
            out = boardOffsetX + squareSize / 2
                    + (chessBoard.isFlipBoard() ? (index % 8) : (7 - index % 8)) * squareSize;
        }
        return out;
    }

    /**
     * Gives the pixel y of the centre of a square or spare cell, the vertical counterpart of
     * mapXIndex.
     */
    private int mapYIndex(int index) {
        int out;
        if (index > 63) {
            if (horizontal) {
                // In landscape the spares run down the side starting one square below the board
                // top, so index 64 or 70 gives boardOffsetY + 1.5 squares.
                out = boardOffsetY + squareSize + squareSize / 2 + squareSize * ((index - 64)
                        % 6);
            } else {
                if (index <= 69) {
                    out = boardOffsetY + boardSize + squareSize / 2 + squareSize / 4;
                } else {
                    out = boardOffsetY - squareSize / 2 - squareSize / 4;
                }
            }
        } else {
            out = boardOffsetY + squareSize / 2 + ((chessBoard.isFlipBoard() ? (index / 8) :
                    (7 - index / 8)) * squareSize);
        }
        return out;
    }

    /**
     * Draws a line from the centre of the move's origin to 0.3 squares short of the centre of its
     * target, then two head strokes. Origin and target come from Move, so spare indices 64 and
     * above also map to pixels.
     */
    private void paintMoveArrow(Canvas canvas, int move, Paint p) {
        int from = Move.getFromIndex(move);
        int to = Move.getToIndex(move);
        float x1 = mapXIndex(from);
        float y1 = mapYIndex(from);
        float x2 = mapXIndex(to);
        float y2 = mapYIndex(to);

        // The angle of the move in radians drives both the shortening of the shaft and the head
        // directions.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // Pulls the tip back along the shaft so the arrowhead does not sit in the middle of the
        // destination piece.
        x2 -= squareSize * 0.3 * Math.cos(angle);
        y2 -= squareSize * 0.3 * Math.sin(angle);
        canvas.drawLine(x1, y1, x2, y2, p);
        // Each head stroke is a quarter square long and turned 2.4 radians from the shaft
        // direction, once each way, so both point back along the shaft.
        canvas.drawLine(x2, y2, (float) (x2 + squareSize * 0.25 * Math.cos(angle - 2.4)),
                (float) (y2 + (squareSize * 0.25 * Math.sin(angle - 2.4))), p);
        canvas.drawLine(x2, y2, (float) (x2 + (squareSize * 0.25 * Math.cos(angle + 2.4))),
                (float) (y2 + (squareSize * 0.25 * Math.sin(angle + 2.4))), p);
    }

    /**
     * Matches the screen grid to chessBoard in three steps under the holder lock, so the drawing
     * thread never sees it halfway. First, pieces whose character no longer matches their square
     * go to the pool. Then every occupied square gets a piece from the pool or a new one, animated
     * toward its square. Last, anything still in the pool is sent off the board. Does nothing
     * before loadPreferences has run.
     */
    public void updateBoard() {
        if (initialized) {
            // piecesBoard is indexed by screen column and row, not by board index, so each cell is
            // turned into a board index through mapIndex at its top-left pixel, which honours
            // flipping.
            synchronized (holder) {
                needsRedraw = true;
                // Return to the pool the pieces that no longer match the board
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 8; y++) {
                        // This pass compares a stored piece against the current board and frees it
                        // when the character differs, so the next pass can reuse it for another
                        // square.
                        int i = mapIndex(boardOffsetX + squareSize * x, boardOffsetY + squareSize * y);
                        if (piecesBoard[x][y] != null) {
                            if (piecesBoard[x][y].getPieceChar() != chessBoard.getPieceAt(i)) {
                                pieceToPool(piecesBoard[x][y]);
                                piecesBoard[x][y] = null;
                            }
                        }
                    }
                }
                // A space character means nothing is being dragged, so the dragged piece object
                // goes back to the pool.
                if (chessBoard.getSlidingPiece() == ' ' && pieceSliding != null) {
                    pieceToPool(pieceSliding);
                    pieceSliding = null;
                }
                // Locate pieces
                for (int x = 0; x < 8; x++) {
                    // Pieces are found before the sliding piece is set, so a board piece of the
                    // same character is taken from the pool first.
                    for (int y = 0; y < 8; y++) {
                        int i = mapIndex(boardOffsetX + squareSize * x, boardOffsetY + squareSize * y);
                        if (i != -1 && chessBoard.getPieceAt(i) != ' ') {
                            if (piecesBoard[x][y] == null ||
                                    piecesBoard[x][y].getPieceChar() != chessBoard.getPieceAt(i)) {
                                // While a piece is being dragged, its origin square stays empty so
                                // only the sliding copy is shown.
                                if (chessBoard.getSlidingPiece() == ' ' || i != chessBoard.getMoveOriginIndex()) {
                                    piecesBoard[x][y] = getPieceFromPool(chessBoard.getPieceAt(i));
                                }
                            }
                            // Every placed piece, whether kept or new, gets its target set again;
                            // after a resize this animates it to the new coordinates.
                            if (piecesBoard[x][y] != null) {
                                piecesBoard[x][y].setDestiny(boardOffsetX + squareSize * x,
                                        boardOffsetY + squareSize * y, chessBoard.getAnimationTime());
                            }
                        }
                    }
                }
                // Locate sliding piece
                if (chessBoard.getSlidingPiece() != ' ') {
                    // Created only once per drag; later updates keep the same sliding object.
                    if (pieceSliding == null) {
                        pieceSliding = getPieceFromPool(chessBoard.getSlidingPiece());
                    }
                }

                // Pool position
                for (PiecePoolElement element : piecePool) {
                    // Leftover pool pieces are sent half a square above the vertical middle, one
                    // square right of the board, which is where new pieces also appear, so
                    // captured pieces slide away off the board.
                    element.setDestiny(boardOffsetX + boardSize + squareSize, boardOffsetY + squareSize * 4 - squareSize / 2,
                            chessBoard.getAnimationTime());
                }
            }
        }
    }

    /**
     * Paints one frame, in order: setup spares, squares with highlights and coordinates, arrows,
     * the spares again, drag guide lines, then pieces. Still board pieces go first, then moving
     * pool and board pieces, then the sliding piece on top. Draws nothing with a null canvas or
     * before loadPreferences.
     */
    protected void doDraw(Canvas canvas) {
        if (initialized && canvas != null) {
            canvas.drawColor(Color.BLACK);
            int halfSquareSize = squareSize / 2;
            // Draw setup pieces
            if (chessBoard.isSetup()) {
                // Each spare row shows the six cells of one row of the piece sheet: row 0 in the
                // bottom or nearer cells (64 to 69) and row 1 in the opposite ones (70 to 75).
                for (int i = 0; i < 6; i++) {
                    int x1, x2, y1, y2;
                    if (horizontal) {
                        y1 = y2 = squareSize + squareSize * i;
                        x1 = boardOffsetX - squareSize - squareSize / 4;
                        x2 = boardOffsetX - squareSize * 2 - squareSize / 4;
                    } else {
                        x1 = x2 = squareSize + squareSize * i;
                        y1 = boardOffsetY + boardSize + squareSize / 4;
                        y2 = boardOffsetY - squareSize - squareSize / 4;
                    }
                    // The sheet column for spare i is i itself, so the spare rows follow the
                    // sheet's layout.
                    int px = i;
                    int py = 0;
                    dst.set(x1, y1, x1 + squareSize, y1 + squareSize);
                    src.set(0, 0, squareSize, squareSize);
                    canvas.drawBitmap(darkSquareBitmap, src, dst, bitmapPaint);

                    // Cuts cell (px, py) out of the piece sheet; for i 2 and squareSize 90 that is
                    // x 180 to 270, y 0 to 90.
                    src.set(px * squareSize, py * squareSize, (px + 1) * squareSize, squareSize * (py + 1));
                    canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);

                    // A selected spare shows the legal-move tint as its selection mark.
                    if (i + 64 == chessBoard.getMoveOriginIndex()) {
                        canvas.drawRect(dst, legalMovesPaint);
                    }
                    if ((chessBoard.isUserMoving() || chessBoard.getAllowPremove()) &&
                            chessBoard.isShowSquareKey() && i + 64 == chessBoard.getSquareKeyIndex()) {
                        canvas.drawRect(dst, guidesPaint);
                    }

                    px = i;
                    py = 1;
                    dst.set(x2, y2, x2 + squareSize, y2 + squareSize);
                    src.set(0, 0, squareSize, squareSize);
                    canvas.drawBitmap(darkSquareBitmap, src, dst, bitmapPaint);

                    src.set(px * squareSize, py * squareSize, (px + 1) * squareSize, squareSize * (py + 1));
                    canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);

                    if (i + 70 == chessBoard.getMoveOriginIndex()) {
                        canvas.drawRect(dst, legalMovesPaint);
                    }
                    if ((chessBoard.isUserMoving() || chessBoard.getAllowPremove()) &&
                            chessBoard.isShowSquareKey() && i + 70 == chessBoard.getSquareKeyIndex()) {
                        canvas.drawRect(dst, guidesPaint);
                    }
                }
            }

            // Draw board
            for (int x = 0; x < 8; x++) {
                // Draws the 64 squares by screen column and row; each cell's board index decides
                // its colour and highlights.
                for (int y = 0; y < 8; y++) {
                    // Highlights below are matched against this board index, so they follow the
                    // board through flips.
                    int i = mapIndexSimple(x, y);
                    dst.set(boardOffsetX + squareSize * x, boardOffsetY + squareSize * y,
                            boardOffsetX + squareSize * x + squareSize, boardOffsetY + squareSize * y
                            + squareSize);
                    Bitmap b = darkSquareBitmap;
                    // Compares the rank bit (i >>> 3 & 1) with the low bit of i: a square is light
                    // when both are equal, so index 0 is light, 1 is dark and 9 is light.
                    if ((i >>> 3 & 1) == 0) {
                        if ((i & 1) != 0) {
                            b = darkSquareBitmap;
                        } else {
                            b = lightSquareBitmap;
                        }
                    } else {
                        if ((i & 1) != 0) {
                            b = lightSquareBitmap;
                        } else {
                            b = darkSquareBitmap;
                        }
                    }
                    src.set(0, 0, squareSize, squareSize);
                    canvas.drawBitmap(b, src, dst, bitmapPaint);

                    // The premove tint marks both ends of a pending premove; 0 means there is
                    // none.
                    if (chessBoard.getPreMove() != 0 &&
                            (i == Move.getFromIndex(chessBoard.getPreMove()) ||
                                    i == Move.getToIndex(chessBoard.getPreMove()))) {
                        canvas.drawRect(dst, preMoveSquarePaint);
                    }

                    // Last-move squares are tinted only when the style is "square"; the "arrow"
                    // style is drawn after the board.
                    if ("square".equals(chessBoard.getShowLastMoveStyle())) {
                        if (chessBoard.getLastMove() != 0 && (i == Move.getFromIndex(chessBoard.getLastMove()) || i == Move.getToIndex(chessBoard.getLastMove()))) {
                            canvas.drawRect(dst, lastMoveSquarePaint);
                        }
                    }
                    // Tints the selected origin square and, if legal-move display is on, each
                    // square it can move to.
                    if (i == chessBoard.getMoveOriginIndex() || (chessBoard.getMoveOriginIndex() != -1 &&
                            chessBoard.isShowLegalMoves() && chessBoard.isPossibleDestinySquare(i))) {
                        canvas.drawRect(dst, legalMovesPaint);
                    }

                    // The keyboard cursor square is hidden while a move is waiting for
                    // confirmation.
                    if (!chessBoard.isConfirmingMove() && chessBoard.isShowSquareKey() && i == chessBoard.getSquareKeyIndex()) {
                        canvas.drawRect(dst, guidesPaint);
                    }

                    // Labels are cut from the coordinate strip and drawn over the square itself:
                    // rank labels on the left column, file labels on the bottom row.
                    if (chessBoard.getShowCoordinates()) {
                        // Rank label cells in the strip's top row: unflipped, screen row 0 takes
                        // cell 7 of the strip; flipped it takes cell 0 of the inverted strip.
                        if (x == 0) {
                            int aux;
                            if (chessBoard.isFlipBoard()) {
                                aux = y * squareSize;
                            } else {
                                aux = 7 * squareSize - y * squareSize;
                            }
                            src.set(aux, 0, squareSize + aux, squareSize);
                            canvas.drawBitmap(chessBoard.isFlipBoard() ? coordinatesInvBitmap : coordinatesBitmap, src, dst, bitmapPaint);
                        }
                        // File labels come from the strip's bottom row, with cell order reversed
                        // on a flipped board.
                        if (y == 7) {
                            int aux;
                            if (chessBoard.isFlipBoard()) {
                                aux = 7 * squareSize - x * squareSize;
                            } else {
                                aux = x * squareSize;
                            }
                            src.set(aux, squareSize, squareSize + aux, squareSize * 2);
                            canvas.drawBitmap(chessBoard.isFlipBoard() ? coordinatesInvBitmap : coordinatesBitmap, src, dst, bitmapPaint);
                        }
                    }
                }
            }

            // Arrows are drawn only outside setup and before the pieces, so pieces cover their
            // shafts.
            if (!chessBoard.isSetup()) {
                if ("arrow".equals(chessBoard.getShowLastMoveStyle()) && chessBoard.getLastMove() != 0) {
                    paintMoveArrow(canvas, chessBoard.getLastMove(), lastMoveArrowPaint);
                }
                if (chessBoard.getHintMove() != 0) {
                    paintMoveArrow(canvas, chessBoard.getHintMove(), hintMovePaint);
                }
            }

            // Draw setup background board over the board
            if (chessBoard.isSetup()) {
                // Paints the spare cells a second time, with the same layout and highlights as
                // above.
                for (int i = 0; i < 6; i++) {
                    int x1, x2, y1, y2;
                    if (horizontal) {
                        y1 = y2 = squareSize + squareSize * i;
                        x1 = boardOffsetX - squareSize - squareSize / 4;
                        x2 = boardOffsetX - squareSize * 2 - squareSize / 4;
                    } else {
                        x1 = x2 = squareSize + squareSize * i;
                        y1 = boardOffsetY + boardSize + squareSize / 4;
                        y2 = boardOffsetY - squareSize - squareSize / 4;
                    }
                    int px = i;
                    int py = 0;
                    dst.set(x1, y1, x1 + squareSize, y1 + squareSize);
                    src.set(0, 0, squareSize, squareSize);
                    canvas.drawBitmap(darkSquareBitmap, src, dst, bitmapPaint);

                    src.set(px * squareSize, py * squareSize, (px + 1) * squareSize, squareSize * (py + 1));
                    canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);

                    if (i + 64 == chessBoard.getMoveOriginIndex()) {
                        canvas.drawRect(dst, legalMovesPaint);
                    }
                    if ((chessBoard.isUserMoving() || chessBoard.getAllowPremove()) &&
                            chessBoard.isShowSquareKey() && i + 64 == chessBoard.getSquareKeyIndex()) {
                        canvas.drawRect(dst, guidesPaint);
                    }

                    px = i;
                    py = 1;
                    dst.set(x2, y2, x2 + squareSize, y2 + squareSize);
                    src.set(0, 0, squareSize, squareSize);
                    canvas.drawBitmap(darkSquareBitmap, src, dst, bitmapPaint);

                    src.set(px * squareSize, py * squareSize, (px + 1) * squareSize, squareSize * (py + 1));
                    canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);

                    if (i + 70 == chessBoard.getMoveOriginIndex()) {
                        canvas.drawRect(dst, legalMovesPaint);
                    }
                    if ((chessBoard.isUserMoving() || chessBoard.getAllowPremove()) &&
                            chessBoard.isShowSquareKey() && i + 70 == chessBoard.getSquareKeyIndex()) {
                        canvas.drawRect(dst, guidesPaint);
                    }
                }
            }

            // Draw sliding piece lines
            if (chessBoard.getSlidingPiece() != ' ') {
                // Guide lines cross at the touch point; in setup they span the whole canvas so the
                // finger can reach the spares, otherwise they stay inside the board.
                if (chessBoard.isSetup()) {
                    canvas.drawLine(slidingPieceX, 0, slidingPieceX, canvas.getHeight(), guidesPaint);
                    canvas.drawLine(0, slidingPieceY, canvas.getWidth(), slidingPieceY, guidesPaint);
                } else {
                    canvas.drawLine(slidingPieceX, boardOffsetY, slidingPieceX, boardOffsetY +
                            boardSize, guidesPaint);
                    canvas.drawLine(boardOffsetX, slidingPieceY, boardOffsetX + boardSize,
                            slidingPieceY, guidesPaint);
                }
            }

            // With flip-only-pieces on and getTurn() false, the canvas is mirrored vertically
            // around y 0. drawPiece puts pieces at negative y so they land on their usual squares
            // but upside down.
            if (chessBoard.isFlipOnlyPieces() && !chessBoard.getTurn()) {
                canvas.scale(1f, -1f);
            }
            // Paint pieces (except moving pieces)
            for (int x = 0; x < 8; x++) {
                // Still pieces first, so anything moving is painted over them.
                for (int y = 0; y < 8; y++) {
                    if (piecesBoard[x][y] != null && !piecesBoard[x][y].isMoving()) {
                        drawPiece(canvas, piecesBoard[x][y]);
                    }
                }
            }
            // Pool pieces are drawn only while they move; once a pool piece reaches its off-board
            // spot it is no longer shown.
            for (PiecePoolElement element : piecePool) {
                if (element.isMoving()) {
                    drawPiece(canvas, element);
                }
            }
            // Paint moving pieces over all other pieces
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (piecesBoard[x][y] != null && piecesBoard[x][y].isMoving()) {
                        drawPiece(canvas, piecesBoard[x][y]);
                    }
                }
            }
            // Paint sliding piece
            if (pieceSliding != null) {
                // The sliding piece is centred on the touch point each frame rather than animated.
                pieceSliding.setPosition(slidingPieceX - halfSquareSize, slidingPieceY - halfSquareSize);
                drawPiece(canvas, pieceSliding);
            }

            // Mirroring again cancels the first scale and restores the canvas transform.
            if (chessBoard.isFlipOnlyPieces() && !chessBoard.getTurn()) {
                canvas.scale(1f, -1f);
            }
        }
    }

    /**
     * Draws one piece at its current animated position using its cell in the piece sheet. When the
     * canvas is mirrored, the target is the mirror image, spanning -y - squareSize to -y, so after
     * the flip it covers y to y + squareSize.
     */
    private void drawPiece(Canvas canvas, PiecePoolElement element) {
        int x = (int) element.getX(), y = (int) element.getY();
        if (chessBoard.isFlipOnlyPieces() && !chessBoard.getTurn()) {
            dst.set(x, -y - squareSize, x + squareSize, -y);
        } else {
            dst.set(x, y, x + squareSize, y + squareSize);
        }
        // A piece's position in PIECES_POSITIONS picks the sheet cell: remainder by 6 for the
        // column and quotient for the row, so position 8 is column 2, row 1.
        int px = (ChessBoard.PIECES_POSITIONS.indexOf(element.getPieceChar())) % 6;
        int py = (ChessBoard.PIECES_POSITIONS.indexOf(element.getPieceChar())) / 6;
        src.set(px * squareSize, py * squareSize, (px + 1) * squareSize, (py + 1) * squareSize);
        canvas.drawBitmap(piecesBitmap, src, dst, bitmapPaint);
    }

    /**
     * Passes the touched square to the chess board and keeps redrawing while the finger moves
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when input is not accepted lets the event go to other handlers.
        boolean out = true;
        if (initialized && chessBoard.getAcceptInput()) {
            // The touch is stored as the sliding point before any clamping, so drawing the drag
            // uses the same coordinates that are hit-tested.
            slidingPieceX = Float.valueOf(event.getX()).intValue();
            slidingPieceY = Float.valueOf(event.getY()).intValue();
            // If user is not setting up Position
            if (!chessBoard.isSetup()) {
                // Limit to drag pieces inside board
                if (slidingPieceX < boardOffsetX) {
                    slidingPieceX = boardOffsetX;
                }
                if (slidingPieceY < boardOffsetY) {
                    slidingPieceY = boardOffsetY;
                }
                // The far edge is clamped one pixel inside the board; with boardOffsetX 0 and
                // boardSize 800, a touch at x 900 becomes 799 and still maps to column 7.
                if (slidingPieceX > boardOffsetX + boardSize - 1) {
                    slidingPieceX = boardOffsetX + boardSize - 1;
                }
                if (slidingPieceY > boardOffsetY + boardSize - 1) {
                    slidingPieceY = boardOffsetY + boardSize - 1;
                }
            }
            // Outside setup the index is always on the board after clamping; in setup it may be a
            // spare index or -1 when off both.
            int i = mapIndex(slidingPieceX, slidingPieceY);
            // The board gets every action, including down, move and up, and decides itself how to
            // select, drag or drop.
            chessBoard.actionMove(i, event.getAction());

            // Only a drag forces repeated redraws and stops the drawing loop from sleeping;
            // lifting the finger brings back the sleep between idle checks.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    doNotSleepDrawing = true;
                    forceRedraw();
                    break;
                case MotionEvent.ACTION_UP:
                    doNotSleepDrawing = false;
                    break;
            }
        } else {
            out = false;
        }
        return out;
    }

    /**
     * Update the pieces visual position, returns true if some piece has changed position
     */
    private boolean updatePiecesPositions() {
        // Advances each board piece and pool piece by one animation step; the sliding piece is not
        // included because doDraw places it.
        boolean positionModified = false;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (piecesBoard[x][y] != null) {
                    if (piecesBoard[x][y].updatePosition()) {
                        positionModified = true;
                    }
                }
            }
        }
        // The result stays true while any piece is still moving, which keeps run drawing frames.
        for (PiecePoolElement element : piecePool) {
            if (element.updatePosition()) {
                positionModified = true;
            }
        }
        return positionModified;
    }

    /**
     * Pool elements stay in their list until getPieceFromPool takes them again.
     */
    private void pieceToPool(PiecePoolElement element) {
        piecePool.add(element);
    }

    /**
     * Get a piece from pool or create it
     */
    private PiecePoolElement getPieceFromPool(char pieceChar) {
        // Scans the whole pool and takes the last piece with the wanted character; any match is
        // used.
        PiecePoolElement elementFound = null;
        // The list is not changed during the loop, only after it, so iterating here does not clash
        // with the remove call below.
        for (PiecePoolElement element : piecePool) {
            if (element.getPieceChar() == pieceChar) {
                elementFound = element;
            }
        }
        if (elementFound != null) {
            piecePool.remove(elementFound);
        } else {
            // A new piece starts at the off-board pool spot, so its first setDestiny animates it
            // onto the board from there.
            elementFound = new PiecePoolElement();
            elementFound.setPieceChar(pieceChar);
            // Place out of board
            elementFound.setPosition(boardOffsetX + boardSize + squareSize,
                    boardOffsetY + squareSize * 4 - squareSize / 2);
        }
        return elementFound;
    }

    /**
     * Picks the square size from the shorter side, so the board is the largest eight-square grid
     * that fits; for 1080 by 1920 that is 135-pixel squares, a 1080 board and offsets (0, 420).
     * Bitmaps are rebuilt only when the square size really changed, then pieces are placed again.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        int oldSquareSize = squareSize;
        synchronized (holder) {
            // Equal width and height count as landscape.
            if (width < height) {
                squareSize = width / 8;
                horizontal = false;
            } else {
                squareSize = height / 8;
                horizontal = true;
            }
            boardSize = squareSize * 8;
            // In landscape the board sits at the right edge, leaving room on the left for the
            // spare columns.
            if (horizontal) {
                // Squeeze to the right
                boardOffsetX = width - boardSize;
            } else {
                // Center board horizontally
                boardOffsetX = (width - boardSize) / 2;
            }
            // In both orientations the board is centred vertically.
            boardOffsetY = (height - boardSize) / 2;
        }
        // Set outside the lock, before loadPreferences, which checks it.
        viewPortDefined = true;
        // oldSquareSize starts at -1, so the first call always counts as a size change.
        loadPreferences(oldSquareSize != squareSize);
        updateBoard();
    }

    /**
     * Starts a new drawing thread each time the surface is created; running stops the previous one
     * in surfaceDestroyed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stops the loop and waits until the thread ends, retrying after an interrupt, so no frame is
     * drawn on the surface after this returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        running = false;
        // join is called again after each InterruptedException until it completes.
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Only sets the flag; the drawing thread paints the frame in its next loop.
     */
    public void forceRedraw() {
        needsRedraw = true;
    }

    /**
     * Drawing loop: while a redraw is pending, it locks the canvas, moves animated pieces by one
     * step and paints. The flag is cleared only when no piece moved, so every animation runs to
     * its end and one last still frame is drawn.
     */
    @Override
    public void run() {
        while (running) {
            // needsRedraw is not volatile, and the idle branch relies on the 20 ms sleep or on an
            // interaction to notice it.
            if (needsRedraw) {
                Canvas c = null;
                try {
                    // lockCanvas can return null, for example while the surface is going away, and
                    // doDraw skips a null canvas.
                    c = holder.lockCanvas(null);
                    synchronized (holder) {
                        // Positions are advanced and drawn under the same holder lock that
                        // updateBoard uses, so a frame never mixes old and new piece placement.
                        if (!updatePiecesPositions()) {
                            needsRedraw = false;
                        }
                        doDraw(c);
                    }
                } finally {
                    if (c != null) {
                        holder.unlockCanvasAndPost(c);
                    }
                }
            } else {
                // During a drag, doNotSleepDrawing makes this branch spin without pausing so the
                // sliding piece follows the finger.
                if (!doNotSleepDrawing) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Moves the keyboard cursor one square in screen space from the centre of the current square
     * or spare, then maps the new pixel back to an index. Up always means up on screen, whatever
     * the flip. A key that is not one of the four directions leaves the point unchanged.
     */
    public int getNewSquareKeyIndex(int squareKey, int key) {
        int x = mapXIndex(squareKey);
        int y = mapYIndex(squareKey);
        // With squareSize 100, the up key from an unflipped index 0, centred at (750, 750), lands
        // on (750, 650), which maps to index 8.
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                y -= squareSize;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                y += squareSize;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                x -= squareSize;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                x += squareSize;
                break;
        }
        // Moving past the board edge gives -1, or a spare index when the new point falls on a
        // spare cell in setup mode.
        return mapIndex(x, y);
    }
}
