package com.selledor.mylibman;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Simple on swipe listener
 */
class SwipeTouchListener implements View.OnTouchListener {

    private SwipeListener swipeListener;

    private final float touchSlop;
    private final int minFlingVelocity;
    // Vertical movement beyond twice the touch slop is not treated as a swipe
    private final float verticalLimit ;
	private float startX;
	private float startY;
	private long downTime; // time when touch down

    SwipeTouchListener(Context context, SwipeListener swipeListener) {
        super();
        this.swipeListener=swipeListener;

        final ViewConfiguration vc = ViewConfiguration.get(context);
        // Already in pixels for this display's density.
        touchSlop = vc.getScaledPagingTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        verticalLimit = touchSlop * 2;
    }

    private void notifySwipeRight() {
        swipeListener.onSwipeRight();
    }

    private void notifySwipeLeft() {
        swipeListener.onSwipeLeft();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean consumed = false;

        // Only the down and up points matter; intermediate moves are ignored.
        switch (event.getAction()) {

            // When the user presses the screen
            case MotionEvent.ACTION_DOWN: {
                // record the time, for future checking
                downTime = System.currentTimeMillis();
                startX = event.getX();
                startY = event.getY();
                break;
            }

            // When the gesture is complete.
            case MotionEvent.ACTION_UP: {
                // record the time, for comparing against touch down time
                long upTime = System.currentTimeMillis();
                float upX = event.getX();
                float upY = event.getY();

                // A positive deltaX means the finger moved left, which is reported as
                // onSwipeRight.
                float deltaX = startX - upX;
                float deltaXAbs = Math.abs(deltaX);

                float deltaY = startY- upY;
                float deltaYAbs = Math.abs(deltaY);

                long gestureLength=upTime - downTime;

                // Not a vertical move, long enough to pass the touch slop
                // and quick enough to count as a fling

                if (deltaYAbs>verticalLimit) {
                    // Vertical travel beyond the limit ends swipe detection, and the result of
                    // performClick is returned instead.
                    consumed = v.performClick();
                } else if (deltaXAbs > touchSlop && deltaXAbs>(minFlingVelocity*gestureLength/1000)){
                    if (deltaX< 0) {
                        notifySwipeLeft();
                        consumed = true;
                    } else if (deltaX > 0) {
                        notifySwipeRight();
                        consumed = true;
                    }
                }
                break;
            }
        }
        return consumed;
    }
}
