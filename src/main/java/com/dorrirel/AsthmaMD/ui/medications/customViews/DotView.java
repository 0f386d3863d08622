/*
 * Draws small light-gray dots along the horizontal center line of a view with a fixed layout size:
 * none while not started, two once started, and a third when both started and completed.
 */
package com.dorrirel.AsthmaMD.ui.medications.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class DotView extends View {

    private boolean started, completed;
    private Paint paint;

    public DotView(Context c, int width, int height) {
        super(c);

        setLayoutParams(new ViewGroup.LayoutParams(width, height));

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (started) {
            // Dots sit at quarter steps of the width with a radius of 3 px. For example, a width
            // of 40 puts them at x = 10 and 20, and the third dot below at x = 30.
            canvas.drawCircle(getWidth() / 4, getHeight() / 2, 3, paint);
            canvas.drawCircle((getWidth() *2) / 4, getHeight() / 2, 3, paint);
        }
        // Checking started here too means a completed flag alone draws nothing.
        if (started && completed) {
            canvas.drawCircle((getWidth() *3) / 4, getHeight() / 2, 3, paint);
        }
    }

    public void setStarted(boolean started) {
        this.started = started;
        invalidate();
    }
    public void setCompleted(boolean completed) {
        this.completed = completed;
        invalidate();
    }

}
