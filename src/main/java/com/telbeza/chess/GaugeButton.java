/*
 * Draws a dial over its background drawable: a needle with an arrowhead whose angle follows the
 * value, and the value as signed whole-number text below the centre. setValue stores the value and
 * asks for a redraw.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.ImageButton;

public class GaugeButton extends ImageButton {
	float value = 0;

	int width, height;

	Rect dst;
	Rect textBounds;

	Paint paint;
	Paint textPaint;

	Drawable backgroundDrawable;

	public GaugeButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		dst = new Rect();
		textBounds = new Rect();
		backgroundDrawable = getResources().getDrawable(R.drawable.gauge_background);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Uses the sizes given in the specs, not the measured size.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
	}

	public void setValue(float value) {
		this.value = value;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		dst.set(0, 0, width, height);
		backgroundDrawable.setBounds(dst);
		backgroundDrawable.draw(canvas);

		float drawValue = this.value;
		// Clamped to ±15 for the needle only; the text shows the raw value.
		if (drawValue < -15) drawValue = -15;
		else if (drawValue > 15) drawValue = 15;
		
		// Maps ±15 to ±90 degrees: 7.5 gives π/4, which is 45 degrees right of straight up.
		float a = (float) (drawValue / 15 * Math.PI / 2);
		float l = width * 0.4f;
		paint.setStrokeWidth((int)Math.ceil(width / 20));
		float x = width / 2, y = height / 2;
		float xx = x + FloatMath.sin(a) * l;
		// Screen y grows downward, so subtracting the cosine makes an angle of 0 point straight
		// up.
		float yy = y - FloatMath.cos(a) * l;
		canvas.drawLine(x, y, xx, yy, paint);
		// Each of the two arrowhead strokes is a quarter of the needle's length, turned 2.4
		// radians from the needle.
		canvas.drawLine(xx, yy, (float) (xx + l * 0.25 * Math.cos(a + 2.4)), (float) (yy + l * 0.25 * Math.sin(a + 2.4)), paint);
		canvas.drawLine(xx, yy, (float) (xx - l * 0.25 * Math.cos(a - 2.4)), (float) (yy - l * 0.25 * Math.sin(a - 2.4)), paint);

		// The int cast truncates toward zero: 3.7 shows +3, and 0 shows 0 without a sign.
		String text = ((this.value>0) ? "+" : "") + String.valueOf((int) this.value);
		textPaint.setTextSize(height / 3);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		// The text is centred horizontally, with its baseline at 90% of the width.
		canvas.drawText(text, x - (textBounds.right - textBounds.left) / 2, width * 0.9f, textPaint);
	}
}
