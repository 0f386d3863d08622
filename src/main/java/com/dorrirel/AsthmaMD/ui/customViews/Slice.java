/*
 * A FrameLayout that paints a right triangle filling its top-right half, with a border color
 * showing around an inner triangle. The border color and width come from the Slice styleable
 * attributes, or default to black and 2 pixels. The inner fill color is set through setSliceColor,
 * which stores it in mPaint and requests a redraw. dispatchDraw draws the fill-color triangle over
 * a slightly larger border-color triangle.
 */
package com.dorrirel.AsthmaMD.ui.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorrirel.AsthmaMD.R;

public class Slice extends FrameLayout {

    private int borderColor;
    private int borderWidth;
    private Paint mPaint;

    public Slice(Context context) {
	super(context);

	this.borderWidth = 2;
	this.borderColor = Color.BLACK;
	create(context);
    }

    public Slice(Context context, AttributeSet attrs) {
	super(context, attrs);
	TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Slice);
	this.borderColor = Color.BLACK;
	this.borderWidth = 2;
	// getIndex returns positions in R.styleable.Slice, so 0 and 1 are its first two declared
	// attributes. Attributes not set in XML are absent from this loop and keep the defaults above.
	final int N = typedArray.getIndexCount();
	for (int i = 0; i < N; ++i) {
	    int attr = typedArray.getIndex(i);
	    switch (attr) {
	    case 0:
		this.borderColor = typedArray.getInt(attr, Color.BLACK);
		break;
	    case 1:
		this.borderWidth = typedArray.getDimensionPixelSize(attr, 2);
		break;
	    }
	}
	// The TypedArray must be recycled once read and not used afterwards.
	typedArray.recycle();
	create(context);
    }

    private void create(Context context) {
	mPaint = new Paint();
	mPaint.setStyle(Style.FILL);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
	// The outer triangle runs (0,0), (width,0), (width,height). For a 100x50 view with border 2,
	// the inner one is (0,2), (98,2), (98,50), which leaves a 2-pixel band of border color along
	// the top and the right.
	Paint bgPaint = new Paint();
	bgPaint.setStyle(Style.FILL);
	bgPaint.setColor(this.borderColor);

	Point point1_draw = new Point();
	Point point2_draw = new Point();
	Point point3_draw = new Point();

	point1_draw.x = 0;
	point1_draw.y = 0;
	point2_draw.x = point1_draw.x + getWidth();
	point2_draw.y = point1_draw.y;
	point3_draw.x = point2_draw.x;
	point3_draw.y = point2_draw.y + getHeight();

	Path path = new Path();
	path.moveTo(point1_draw.x, point1_draw.y);
	path.lineTo(point2_draw.x, point2_draw.y);
	path.lineTo(point3_draw.x, point3_draw.y);

	canvas.drawPath(path, bgPaint);

	point1_draw.x = 0;
	point1_draw.y = this.borderWidth;
	point2_draw.x = point1_draw.x + (getWidth() - this.borderWidth);
	point2_draw.y = point1_draw.y;
	point3_draw.x = point2_draw.x;
	point3_draw.y = point2_draw.y + (getHeight() - this.borderWidth);

	Path path1 = new Path();
	path1.moveTo(point1_draw.x, point1_draw.y);
	path1.lineTo(point2_draw.x, point2_draw.y);
	path1.lineTo(point3_draw.x, point3_draw.y);

	canvas.drawPath(path1, mPaint);
    }

    /**
     * Only mPaint changes here; the border paint is rebuilt from borderColor on every draw.
     */
    public void setSliceColor(int color) {
	mPaint.setColor(color);
	invalidate();
    }
}
