package com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on a view into one swipe callback, chosen by the fling's main direction.
 * Subclasses override the directions they need and return true when they handled the swipe.
 * Taps still reach the view's click listener, because the initial touch is not claimed; a handled
 * swipe is cancelled for the view, so it is not also taken as a click.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    // In pixels and pixels per second.
    private static final int SWIPE_DISTANCE = 100;
    /**
     * Both limits must be passed on the fling's main axis.
     */
    private static final int SWIPE_VELOCITY = 100;

    private GestureDetector gestureDetector;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Callers construct this without a Context, so the detector is made from the first
        // touched view's, on its first touch-down.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // e1 can be null when the detector missed the down event.
                    if (e1 == null)
                        return false;
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    // A tie between the two axes counts as vertical.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        // E.g. 150 px at 80 px/s is no swipe; 150 px at 200 px/s is.
                        if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY)
                            return dx > 0 ? onSwipeRight() : onSwipeLeft();
                    } else if (Math.abs(dy) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                        // Screen y grows downward, so a positive dy is a swipe to the bottom.
                        return dy > 0 ? onSwipeBottom() : onSwipeTop();
                    }
                    return false;
                }
            });
        }

        boolean handled = gestureDetector.onTouchEvent(event);
        if (handled) {
            // A copy is changed and recycled, so the event still being dispatched is left as it
            // was.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            view.onTouchEvent(cancel);
            cancel.recycle();
        }
        return handled;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }
}
