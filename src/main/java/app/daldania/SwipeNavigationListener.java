/*
 * Turns horizontal flings on a view into onSwipeLeft and onSwipeRight calls. Each touch event goes
 * to a GestureDetector whose listener measures the fling and picks a direction.
 */
package app.daldania;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeNavigationListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeNavigationListener(Context context) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_UP:

        }

        // The detector's result tells the view whether the event was consumed; because onDown
        // returns true, the whole gesture reaches this listener.
        return gestureDetector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true; // Important for onFling to be triggered
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();

            // Horizontal travel must exceed vertical travel, and both distance and speed must pass
            // 100 (pixels, pixels per second). For example, -150 x and 40 y at -800 px/s is a left
            // swipe, while 90 x is ignored.
            if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 100 && Math.abs(velocityX) > 100) {
                if (deltaX > 0) {
                    // Swipe right detected
                    onSwipeRight();
                } else {
                    // Swipe left detected
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }

    // Subclasses are expected to override this.
    public void onSwipeRight() {
        // Reaching this base version throws NullPointerException from inside the touch handler.
        throw null;
    }

    // Subclasses are expected to override this.
    public void onSwipeLeft() {
        throw null;
    }
}
