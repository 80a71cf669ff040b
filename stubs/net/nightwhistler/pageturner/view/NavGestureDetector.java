/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.pageturner.view;

import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import net.nightwhistler.pageturner.view.bookview.BookView;
import net.nightwhistler.pageturner.view.bookview.BookViewListener;

/**
 * Passes taps (edges or middle), swipes and slides along the side edges of the BookView to the
 * listener. A press is never consumed here, so the BookView still scrolls.
 */
public class NavGestureDetector implements GestureDetector.OnGestureListener {

    /** Part of the width or height that counts as an edge for taps. */
    private static final float TAP_EDGE = 0.2f;
    /** Slide edge width and minimal swipe distance, in dp. */
    private static final float SLIDE_EDGE_DP = 20;
    private static final float SWIPE_MIN_DP = 60;

    private final BookView bookView;
    private final BookViewListener listener;
    private final DisplayMetrics metrics;

    public NavGestureDetector(BookView bookView, BookViewListener navListener, DisplayMetrics metrics) {
        this.bookView = bookView;
        this.listener = navListener;
        this.metrics = metrics;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float width = bookView.getWidth();
        float height = bookView.getHeight();
        if (e.getX() < width * TAP_EDGE) {
            return listener.onTapLeftEdge();
        }
        if (e.getX() > width * (1 - TAP_EDGE)) {
            return listener.onTapRightEdge();
        }
        if (e.getY() < height * TAP_EDGE) {
            return listener.onTapTopEdge();
        }
        if (e.getY() > height * (1 - TAP_EDGE)) {
            return listener.onTapBottomEdge();
        }
        listener.onScreenTap();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null) {
            return false;
        }
        float edge = SLIDE_EDGE_DP * metrics.density;
        if (e1.getX() < edge) {
            return listener.onLeftEdgeSlide((int) distanceY);
        }
        if (e1.getX() > bookView.getWidth() - edge) {
            return listener.onRightEdgeSlide((int) distanceY);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        float min = SWIPE_MIN_DP * metrics.density;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) > min) {
                return dx < 0 ? listener.onSwipeLeft() : listener.onSwipeRight();
            }
        } else if (Math.abs(dy) > min) {
            return dy < 0 ? listener.onSwipeUp() : listener.onSwipeDown();
        }
        return false;
    }
}
