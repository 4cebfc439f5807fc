/*
 * Splits the view into four quadrants, each drawing its own hemisphere with the zoom, tilt and
 * heading held in its own GestureParams. Touch, pinch and fling positions pick the quadrant
 * through getIndexWithXY, so a gesture changes only the hemisphere under the finger. The idle
 * drift turns all four at once.
 */
package com.vr360.rendermode;

import android.content.Context;
import android.opengl.GLES30;

import com.vr360.VR360View;
import com.vr360.rendermode.object.Hemisphere;
import com.vr360.rendermode.utils.FisheyeParams;
import com.vr360.rendermode.utils.GestureParams;

public class FourScreenMode extends AbsMode {
    Hemisphere[] mHemispheres = new Hemisphere[4];
    GestureParams[] mGestureParams;
    float mFlingFocusX;
    float mFlingFocusY;
    public FourScreenMode(Context context) {
        super(context);
        // The base mScale is not used for drawing here; holding it at 2 keeps the early return in
        // onScale, which fires only at exactly 1, from blocking pinches.
        mScale = 2;
        mGestureParams = new GestureParams[4];
        for (int i = 0; i < 4; i ++) {
            mHemispheres[i] = new Hemisphere(context);
            mGestureParams[i] = new GestureParams();
        }
    }

    @Override
    public void onViewPort(int width, int height) {
        GLES30.glViewport(0, 0, width, height);
        float ratio;
        float big = width > height ? width : height;
        float small = width > height ? height : width;
        ratio = big/small;
        if (width > height) {
            mMatrixState.setProjectFrustum(-ratio, ratio, -1, 1, 4, 100);
        } else {
            mMatrixState.setProjectFrustum(-1, 1, -ratio, ratio, 4, 100);
        }
        mMatrixState.setCamera(0f,0f,8f,0f,0f,0f,0f,1f, 0f);
    }
    @Override
    public void onDraw(boolean isYuvInput, VR360View.ShowConfig showConfig, int texId, int lutTexture, int width, int height, FisheyeParams fisheyeParams) {
        this.width = width;
        this.height = height;
        onViewPort(width, height);
        computeScroll();
        int w = width / 2;
        int h = height / 2;

        // GL viewport y grows upward, so the top quadrants, touched as 0 and 1, are drawn at y =
        // h, keeping each hemisphere under the area that steers it.
        GLES30.glViewport(0, 0, w,h);
        drawOne(2, texId, fisheyeParams);

        GLES30.glViewport(w, 0, w,h);
        drawOne(3, texId, fisheyeParams);

        GLES30.glViewport(0, h, w,h);
        drawOne(0, texId, fisheyeParams);

        GLES30.glViewport(w, h, w,h);
        drawOne(1, texId, fisheyeParams);


    }
    private void drawOne(int i, int texId, FisheyeParams fisheyeParams) {
        mMatrixState.resetModelMatrix();
        // Per-quadrant transform: uniform scale, then a tilt about x by mDeltaY degrees and a
        // heading about z by mDeltaX degrees.
        mMatrixState.scale(mGestureParams[i].mScale, mGestureParams[i].mScale, mGestureParams[i].mScale);
        mMatrixState.rotate(mGestureParams[i].mDeltaY, 1f, 0f, 0f);
        mMatrixState.rotate(mGestureParams[i].mDeltaX, 0f, 0f, 1f);
        mHemispheres[i].draw(texId,  mMatrixState.getMVPMatrix(),fisheyeParams,false);
    }
    @Override
    public boolean onScroll(float distanceX, float distanceY, float x, float y) {
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        int index = getIndexWithXY(x, y);
        // 0.2 degrees per pixel: a 100 px drag turns the heading by 20 degrees, and the tilt is
        // clamped to [-65, 0].
        mGestureParams[index].mDeltaX += distanceX * 0.2f;
        mGestureParams[index].mDeltaY += distanceY * 0.2f;
        mGestureParams[index].mDeltaY = Math.max(-65, Math.min(0, mGestureParams[index].mDeltaY));
        return true;
    }

    @Override
    public boolean onScale(float focusX, float focusY, float scaleFactor) {
        if (mScale == 1.0f ) return true;
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        int index = getIndexWithXY(focusX, focusY);
        mGestureParams[index].mScale *= scaleFactor;
        mGestureParams[index].mScale = Math.max(5.5f, Math.min(20f, mGestureParams[index].mScale));
        return true;
    }

    @Override
    public void reset() {
        for (GestureParams gestureParams : mGestureParams) {
            // Each quadrant starts at the tilt limit -65 and at 5.5, the lower zoom bound in
            // onScale; the headings are 90 degrees apart, so the four views face different ways.
            gestureParams.mDeltaY = -65;
            gestureParams.mScale = 5.5f;
        }

        mGestureParams[0].mDeltaX = 0;
        mGestureParams[2].mDeltaX = 90;
        mGestureParams[3].mDeltaX = 180;
        mGestureParams[1].mDeltaX = 270;
    }
    private int getIndexWithXY(float x, float y) {
        if (y < height/2) {
            if (x < width / 2) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (x < width / 2) {
                return 2;
            } else {
                return 3;
            }
        }
    }
    @Override
    public void computeScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            float dx = mScroller.getCurrX() - lastScrollerX;
            // A fling keeps steering the quadrant where it started, using the focus saved by
            // onFling, not where the finger is now.
            int index = getIndexWithXY(mFlingFocusX, mFlingFocusY);
            mGestureParams[index].mDeltaX += dx * 0.2f;
            lastScrollerX = mScroller.getCurrX();
        } else {
            lastScrollerX = 0;
            if (mAutoMotion) {
                // Unlike the other modes, this drift depends on width: each frame turns every
                // heading by -width/4000 degrees, about -0.27 for width 1080.
                double dx = -width / 4.0 / 50 / 4;
                for (GestureParams gestureParams : mGestureParams) {
                    gestureParams.mDeltaX += 0.2f * dx;
                }
            }
        }
    }
    @Override
    public void onFling(float velocityX, float velocityY, float focusX, float focusY) {
        mFlingFocusX = focusX;
        mFlingFocusY = focusY;
        // Travel is capped at a quarter width of pixels, so with width 1000 a fling turns the
        // heading by at most 250 × 0.2 = 50 degrees.
        mScroller.fling(0, 0, (int) -velocityX, 0, velocityX < 0? 0 : -width/4, velocityX < 0? width/4 : 0, 0, 0);
    }


}
