/*
 * Shows a strip of squares for six piece types. A type appears when the board's getPieceCount for
 * it is non-zero, and each square shows the piece and its count as a number. Positive counts go to
 * one end of the strip and negative counts to the other, and the ends swap when the board is
 * flipped. Piece images come from a cached sprite bitmap six squares wide and two high. That
 * bitmap is rebuilt when onMeasure changes the square size, or when onDraw sees that the shared
 * theme generation has moved on.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class CapturedPiecesView extends View {
	/**
	 * Static, so every instance repaints its cached bitmaps after a theme change: the first
	 * instance to draw turns it into a new themeGeneration, which each instance compares with the
	 * generation that it last painted.
	 */
	static boolean themeChanged = true;
	static int themeGeneration = 0;
	/**
	 * -1 never equals a generation, which starts at 0 and only grows, so a fresh or resized view
	 * always repaints its bitmaps.
	 */
	int paintedGeneration = -1;

	ChessBoard chessBoard;

	boolean horizontal;
	int width, height;
	int squareSize = -1;

	boolean drawBackground = false;

	Rect src, dst;
	Rect textBounds;
	Bitmap bitmap;
	Bitmap backgroundBitmap;
	Paint paint;
	Paint textPaint;

	public CapturedPiecesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only the exact value "true", read without a namespace, gives a one-square-wide column;
		// any other value, or no attribute, gives a one-square-high row.
		horizontal = "true".equals(attrs.getAttributeValue(null, "horizontal"));

		paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		src = new Rect();
		dst = new Rect();
		textBounds = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int oldSquareSize = squareSize;
		// In a column, eight squares fit the height: 400 px gives 50 px squares and a 50 px wide
		// view. The row branch does the same with the width.
		if (horizontal) {
			height = getMeasuredHeight();
			squareSize = height / 8;
			width = squareSize;
		}
		else {
			width = getMeasuredWidth();
			squareSize = width / 8;
			height = squareSize;
		}
		setMeasuredDimension(width, height);
		// New bitmaps are blank, so paintedGeneration is reset to make onDraw paint them.
		if (bitmap == null || oldSquareSize != squareSize) {
			bitmap = Bitmap.createBitmap(6 * squareSize, 2 * squareSize, Bitmap.Config.ARGB_8888);
			backgroundBitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.RGB_565);
			paintedGeneration = -1;
		}
	}

	public void setChessBoard(ChessBoard chessBoard) {
		this.chessBoard = chessBoard;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setChessBoard has run and onMeasure has created the bitmaps.
		if (chessBoard == null || bitmap == null) return;
		int x = 0, y = 0;
		int countWhite = 0, countBlack = 0;

		if (themeChanged) {
			themeGeneration++;
			themeChanged = false;
		}
		if (paintedGeneration != themeGeneration) {
			Drawable d = Theming.getPieceSetDrawable(getContext());
			d.setBounds(0, 0, 6 * squareSize, 2 * squareSize);
			// Clears to transparent so that areas the new piece set leaves empty do not keep old
			// pixels.
			bitmap.eraseColor(0);
			d.draw(new Canvas(bitmap));
			d = Theming.getDarkSquareDrawable(getContext());
			d.setBounds(0, 0, squareSize, squareSize);
			d.draw(new Canvas(backgroundBitmap));
			paintedGeneration = themeGeneration;
		}

		for (int p = 0; p < 6; p++) {
			if (chessBoard.getPieceCount(p) != 0) {
				// Positive counts take row 1 of the sprite sheet; negative counts take row 0.
				int color = chessBoard.getPieceCount(p) > 0 ? 1 : 0;

				src.set(0, 0, squareSize, squareSize);
				// Positive counts fill from the bottom of a column or the left of a row, and
				// negative counts from the top or the right; isFlipBoard swaps the ends. With 50
				// px squares in a 400 px column, the second bottom piece sits at y = 400 - 2*50 =
				// 300.
				if ((chessBoard.getPieceCount(p) > 0) != chessBoard.isFlipBoard()) {
					if (horizontal) {
						x = 0;
						y = height - (countWhite + 1) * squareSize;
					}
					else {
						x = countWhite * squareSize;
						y = 0;
					}
					countWhite++;
				}
				else {
					if (horizontal) {
						x = 0;
						y = countBlack * squareSize;
					}
					else {
						x = width - (countBlack + 1) * squareSize;
						y = 0;
					}
					countBlack++;
				}
				dst.set(x, y, x + squareSize, y + squareSize);
				if (drawBackground) {
					src.set(0, 0, squareSize, squareSize);
					canvas.drawBitmap(backgroundBitmap, src, dst, paint);
				}
				// Picks column p and row color of the sheet: p = 2, color 1 and 50 px squares give
				// (100, 50, 150, 100).
				src.set(p * squareSize, color * squareSize, (p + 1) * squareSize, (color + 1) * squareSize);
				canvas.drawBitmap(bitmap, src, dst, paint);

				String text = String.valueOf(Math.abs(chessBoard.getPieceCount(p)));
				textPaint.setTextSize(squareSize / 3);
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				// textBounds.top lies above the baseline and is negative, so the baseline is y +
				// squareSize/2 plus half the text height. This centres the digits vertically at
				// the square's left edge.
				canvas.drawText(text, x, y + squareSize / 2 - (textBounds.top - textBounds.bottom) / 2, textPaint);
			}
		}
	}

	/**
	 * Takes effect at the next onDraw.
	 */
	public void setDrawBackground(boolean b) {
		drawBackground = b;
	}
}
