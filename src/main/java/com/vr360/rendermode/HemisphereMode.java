/*
 * Shows the picture on a hemisphere seen by a camera on the z axis, which moves from height 4
 * (firstMode) down to the origin (secondMode) as mDeltaY goes from 0 to -1. Vertical drags and the
 * linear mScrollerBetweenS1S2 animation move mDeltaY, and computeStatus turns it into the camera
 * height and the tilt limit on every draw. Horizontal drags, flings and the drift turn the azimuth
 * mPhi, and pinches zoom only in secondMode.
 */
package com.vr360.rendermode;

import android.content.Context;
import android.opengl.GLES30;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.vr360.VR360View;
import com.vr360.rendermode.object.Hemisphere;
import com.vr360.rendermode.utils.FisheyeParams;

public class HemisphereMode extends AbsMode {
    Hemisphere mHemisphere;
    protected float mDeltaT = 0.0f;
    protected float mMaxTheta = 0.0f;
    protected float mTheta = 1.5708f;
    protected float mPhi = 0.0f;
    protected float mSign = 1.0f;
    protected float mInitHeight = 4;
    Scroller mScrollerBetweenS1S2;
    boolean firstMode = true;
    boolean secondMode = false;
    boolean from1to2 = false;
    boolean from2to1 = false;
    public HemisphereMode(Context context) {
        super(context);
        mHemisphere = new Hemisphere(context);
        mScrollerBetweenS1S2 = new Scroller(context, new LinearInterpolator());

    }
    @Override
    public void reset() {
        super.reset();
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        if (!mScrollerBetweenS1S2.isFinished()) {
            mScrollerBetweenS1S2.forceFinished(true);
        }
        mDeltaT = 0.0f;
        mMaxTheta = 0.0f;
        mTheta = 1.5708f;
        mPhi = 0.0f;
        mSign = 1.0f;
        mInitHeight = 4;
        firstMode = true;
        secondMode = false;
        from1to2 = false;
        from2to1 = false;
    }

    @Override
    public void onViewPort(int width, int height) {}

    @Override
    public void onDraw(boolean isYuvInput, VR360View.ShowConfig showConfig, int texId, int lutTexture, int width, int height, FisheyeParams fisheyeParams) {
        this.width = width;
        this.height = height;
        GLES30.glViewport(0, 0, width,height);
        computeScroll();
        computeStatus();
        float ratio;
        int big = width > height ? width : height;
        float small = width > height ? height : width;
        ratio = (float) big /small;
        if (width > height) {
            // Dividing by mScale narrows the frustum, so mScale 2 halves the visible extent at the
            // near plane.
            mMatrixState.setProjectFrustum(-ratio/2/mScale, ratio/2/mScale, -1/2f/mScale, 1/2f/mScale, 1, 10);
        } else {
            mMatrixState.setProjectFrustum(-1/2f/mScale, 1/2f/mScale, -ratio/2/mScale, ratio/2/mScale, 1, 10);
        }
        // The eye sits at height 4 + 4 × mDeltaY; the target is the point at distance 2 from the
        // origin given by mPhi and mTheta, and mSign flips the up vector.
        mMatrixState.setCamera(0f, 0f, mInitHeight+mDeltaT, (float) (Math.cos(mTheta) * Math.cos(mPhi)) * 2, (float) (Math.cos(mTheta) * Math.sin(mPhi)) * 2, -(float) Math.sin(mTheta) * 2,0f,0f, mSign);
        mHemisphere.draw(texId,  mMatrixState.getMVPMatrix(), fisheyeParams, false);
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY, float x, float y) {
        if (!mScrollerBetweenS1S2.isFinished()) return true;
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }

        if (Math.abs(distanceX) >= Math.abs(distanceY)) {
            // A drag across the whole width turns the azimuth by about pi.
            mPhi -= (distanceX / width) * 3.14;
        } else {
            if (firstMode || from1to2) {
                // Only positive distanceY moves toward secondMode; with height 1000, 250 px takes
                // mDeltaY to -0.5 and the eye down to height 2.
                if (distanceY <= 0) return true;
                mDeltaY -= distanceY/(height/2);
                mDeltaY = Math.max(-1, Math.min(0, mDeltaY));
                from1to2 = true;
                firstMode = false;
                if (mDeltaY < -0.99f) {
                    mDeltaY = -1;
                    firstMode = false;
                    secondMode = true;
                    from1to2 = false;
                }
            } else {
                if (from2to1) return true;
                mTheta += distanceY/(height/2);
                // Tilt stays within mMaxTheta of pi/2, the limit computeStatus derives for the
                // current height.
                mTheta = Math.max(1.5708f - mMaxTheta, Math.min(1.5708f + mMaxTheta, mTheta));
            }
        }
        return true;
    }


    @Override
    public boolean onScale(float focusX, float focusY, float scaleFactor) {
        if (!mScrollerBetweenS1S2.isFinished()) return true;
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        if (secondMode == false) {
            mScale = 1.0f;
            return true;
        }
        // A pinch-in at zoom 1 hands over to the return: onActionUp animates from -0.98, a value
        // at which computeStatus sees neither end state.
        if (mScale <= 1.01f && scaleFactor <= 0.999f) {
            mScale = 1.0f;
            mDeltaY = -0.98f;
            from2to1 = true;
            secondMode = false;
            return true;
        }
        mScale *= scaleFactor;
        mScale = Math.max(1.0f, Math.min(2, mScale));
        mMaxTheta = (float) (Math.atan(2/(mInitHeight + mDeltaT)) - Math.atan(2/mInitHeight));
        return true;
    }

    @Override
    public void computeScroll() {
        if (!mScrollerBetweenS1S2.isFinished() && mScrollerBetweenS1S2.computeScrollOffset()) {
            mDeltaY = mScrollerBetweenS1S2.getCurrY()/1000f;
            mDeltaY = Math.max(-1, Math.min(0, mDeltaY));

        } else if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            float dx = mScroller.getCurrX() - lastScrollerX;
            mPhi -= (dx / width) * 3.14;
            lastScrollerX = mScroller.getCurrX();
        } else {
            lastScrollerX = 0;
            if (mAutoMotion) {
                double dx = -width / 4.0 / 50 / 4;
                mPhi -= (dx / width) * 3.14;
                lastScrollerX = mScroller.getCurrX();
            }
        }
    }
    public void computeStatus() {
        // Snapping within 0.01 of either end lets drags and the animation land exactly on a state
        // and clears the flag of the transition heading there.
        if (mDeltaY > -0.01f) {
            mDeltaY = 0;
            firstMode = true;
            secondMode = false;
            from2to1 = false;
        }
        if (mDeltaY < -0.99f) {
            mDeltaY = -1;
            firstMode = false;
            secondMode = true;
            from1to2 = false;
            from2to1 = false;
        }
        mDeltaT = mInitHeight * mDeltaY;
        float h = mInitHeight + mDeltaT;
        // Preliminary limit: the angle difference toward a point 2 off the axis, seen from height
        // h and from height 4; it is 0 at h = 4.
        mMaxTheta = (float) (Math.atan(2/h) - Math.atan(2/mInitHeight));
        // The positive root i is the x where a line of slope tan through (-h, 0) meets x² + y² =
        // 4, and k is that point's angle. With h = 2: limit 0.3218, tan 1/3, i = 1.6, y = 1.2, k =
        // atan(0.75) ≈ 0.6435.
        float tan = (float) Math.tan(mMaxTheta);
        float aa = tan * tan;
        float a = aa + 1;
        float b = 2 * aa * h;
        float c = aa * h * h - 4;
        float delta = b * b - 4 * a * c;

        float i = (-b + (float) Math.sqrt(delta)) / (2 * a);

        float k = (float) Math.atan((float) Math.sqrt(4 - i * i) / i);
        mMaxTheta = k;
        if (from2to1 || from1to2) {
            // While a transition runs, the tilt is pinned to pi/2 plus the current limit.
            mTheta = mMaxTheta + 1.5708f;
        }

        if (mTheta > 1.5707) {
            mSign = 1.0f;
        } else {
            mSign = -1.0f;
        }

    }
    @Override
    public void onFling(float velocityX, float velocityY, float focusX, float focusY) {
        if (!mScrollerBetweenS1S2.isFinished()) return;
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        // The new fling starts at 0, so its first frame measures from there.
        lastScrollerX = 0;
        mScroller.fling(0, 0, (int) -velocityX, 0, velocityX < 0? 0 : -width, velocityX < 0? width : 0, 0, 0);
    }

    @Override
    public void onActionUp() {
        if (!mScrollerBetweenS1S2.isFinished()) return;
        if (from1to2) {
            // Finishes the descent after the finger lifts: from mDeltaY -0.4, a start of -400 and
            // a delta of about -600 reach -1 in about 1200 ms, 2 ms per thousandth.
            int start = (int) (mDeltaY * 1000);
            int end   = (int) ((- 1 - mDeltaY) * 1000);
            final int duration = Math.abs(end) * 2000 / 1000;
            mScrollerBetweenS1S2.startScroll(0, start,0, end, duration);
        } else if (from2to1) {
            // The return always runs from -0.98, the value onScale set, up by about 980 to 0 over
            // about 1960 ms; computeStatus then snaps to firstMode.
            int s = (int) (-(1 - 0.02f) * 1000);
            int e = (int)  ((1 - 0.02f) * 1000);
            final int duration = Math.abs(e) * 2000 / 1000;
            mScrollerBetweenS1S2.startScroll(0, s, 0, e, duration);
        }
    }
}
