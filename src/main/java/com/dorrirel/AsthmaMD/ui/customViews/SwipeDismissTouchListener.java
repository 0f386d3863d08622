/*
 * Tracks one horizontal drag per touch sequence on a row. Down records the start. Move slides the
 * view with the finger once the drag passes the touch slop and the callbacks allow it. Up or
 * cancel puts the view back and may report a dismissal. The swiping flag and the start position
 * belong to one gesture and are reset on each down.
 */
package com.dorrirel.AsthmaMD.ui.customViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a row be swiped sideways: a swipe across more than half of the row's width dismisses the
 * view given, a shorter one lets it slide back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop;

    /**
     * Raw screen X, so moving the view under the finger does not shift the measured distance.
     */
    private float downX;
    private boolean swiping;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        // Computed before the switch, so on ACTION_DOWN it uses the previous gesture's start; that
        // case ignores it.
        float deltaX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                // Returning false lets the row's own click handling still see the press.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && Math.abs(deltaX) > slop && callbacks.canDismiss(token)) {
                    swiping = true;
                    // Stops a scrolling parent such as a list from taking over the gesture once it
                    // is a swipe.
                    touched.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = swiping;
                swiping = false;
                // The view always snaps back, even when it is dismissed; taking it away is left to
                // onDismiss.
                view.setTranslationX(0);
                // Cancel never dismisses. Example: on a 300-pixel row the limit is 150, so a
                // 160-pixel drag dismisses and a 140-pixel drag slides back.
                if (wasSwiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(deltaX) > view.getWidth() / 2) {
                    callbacks.onDismiss(view, token);
                }
                return wasSwiping;
            default:
                return false;
        }
    }
}
