/*
 * Draws up to three small light-gray dots in a horizontal row, centered vertically in a view of
 * fixed size. setStarted(true) shows the first two dots, and the third appears only when both
 * started and completed are true. Each setter stores its flag and invalidates the view so that
 * onDraw runs again with the new state.
 */
package com.dorrirel.AsthmaMD.ui.medications;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class DotView extends View {

    private Paint paint;
    private boolean started;
    private boolean completed;

    public DotView(Context context, int width, int height) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (started == true) {
            // Centers sit at a quarter and at half of the width, using integer division, with a
            // radius of 3 pixels. For example, a view 40 wide and 20 high gets dots at (10,10) and
            // (20,10), and the completed dot goes at (30,10).
            canvas.drawCircle(getWidth() / 4, getHeight() / 2, 3, paint);
            canvas.drawCircle(getWidth() * 2 / 4, getHeight() / 2, 3, paint);
        }
        if (started == true && completed == true) {
            canvas.drawCircle(getWidth() * 3 / 4, getHeight() / 2, 3, paint);
        }
    }

    public void setStarted(boolean started) {
        this.started = started;
        this.invalidate();
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        this.invalidate();
    }
}
