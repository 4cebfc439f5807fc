/*
 * Turns raw touch events into gesture callbacks on a SimpleListener. onTouchEvent feeds each event
 * first to a ScaleGestureDetector for pinches, then to a GestureDetector for drags, flings, taps
 * and double taps. It also reports the end of every touch sequence through onActionUp. Drags are
 * dropped while a pinch is in progress, and the x, y passed with a drag or fling are where the
 * touch began.
 */
package com.vr360.rendermode.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into drags, pinches, flings, taps and double taps for a SimpleListener.
 */
public class GestureRecognizer {

    public interface SimpleListener {
        /** distanceX/Y as GestureDetector gives them (previous minus current); x, y where the drag began */
        boolean onScroll(float distanceX, float distanceY, float x, float y);

        boolean onScale(float scaleFactor, float x, float y);

        boolean onFling(float velocityX, float velocityY, float x, float y);

        void onActionUp();

        boolean onSingleTapUp(float x, float y);

        boolean onDoubleTap(float x, float y);
    }

    private final SimpleListener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public GestureRecognizer(Context context, SimpleListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the down event; onTouchEvent ignores the detectors'
                // results and always returns true.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps a two-finger pinch from also panning.
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // The first event can be null; the current event then stands in as the start
                // point.
                MotionEvent start = e1 != null ? e1 : e2;
                return mListener.onScroll(distanceX, distanceY, start.getX(), start.getY());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                MotionEvent start = e1 != null ? e1 : e2;
                return mListener.onFling(velocityX, velocityY, start.getX(), start.getY());
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mListener.onSingleTapUp(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mListener.onDoubleTap(e.getX(), e.getY());
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the span change since the previous event, for example 1.05
                // when the fingers move 5 percent apart, not the total change since the pinch
                // began.
                return mListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The order matters: the scale detector runs first, so isInProgress is already current
        // when the scroll callback checks it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // CANCEL is treated like UP, so the listener always hears that the touch ended.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mListener.onActionUp();
        }
        // Consumes every event, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
