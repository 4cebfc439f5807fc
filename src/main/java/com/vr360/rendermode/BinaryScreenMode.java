/*
 * Draws the picture as two flat strips, in the lower and the upper half of the viewport, scrolled
 * horizontally by one shared offset. Drags, flings and an idle drift all add to mDeltaX, and each
 * change is pushed to both planes with plane 0 kept half a unit ahead of plane 1.
 */
package com.vr360.rendermode;

import android.content.Context;
import android.opengl.GLES30;

import com.vr360.VR360View;
import com.vr360.rendermode.object.Plane;
import com.vr360.rendermode.utils.FisheyeParams;

public class BinaryScreenMode extends AbsMode {
    Plane[] mPlanes;
    public BinaryScreenMode(Context context) {
        super(context);
        mPlanes = new Plane[2];
        mPlanes[0] = new Plane(context);
        mPlanes[1] = new Plane(context);
        mPlanes[0].setScrollX(0.5f);
    }

    @Override
    public void onViewPort(int width, int height) {
        GLES30.glViewport(0, 0, width,height);
        float ratio;
        // Long side over short side; past 2:1 only the x range widens, so a 1000x400 view gives
        // ratio 2.5 and x from -2.5 to 2.5.
        ratio = width > height?((float) width / height):(float) height / width;
        if (ratio > 2) {
            mMatrixState.setProjectOrthoM(-ratio, ratio, -1, 1, 4, 100);
        } else {
            mMatrixState.setProjectOrthoM(-1, 1, -1, 1, 4, 100);
        }
        mMatrixState.setCamera(0f,0f,8f,0f,0f,0f,0f,1f, 0f);
    }
    @Override
    public void onDraw(boolean isYuvInput, VR360View.ShowConfig showConfig, int texId, int lutTexture, int width, int height,FisheyeParams fisheyeParams) {
        onViewPort(width, height);
        this.width = width;
        this.height = height;
        mMatrixState.resetModelMatrix();
        computeScroll();
        // Both planes use the same MVP and only the viewport differs; GL viewport y grows upward,
        // so plane 0 fills the lower half.
        GLES30.glViewport(0, 0, width,height/2);
        mPlanes[0].draw(texId,  mMatrixState.getMVPMatrix(), fisheyeParams, true);
        GLES30.glViewport(0, height/2, width,height/2);
        mPlanes[1].draw(texId,  mMatrixState.getMVPMatrix(), fisheyeParams,true);
    }

    @Override
    public void reset() {
        mScroller.forceFinished(true);
        super.reset();
        mPlanes[0].setScrollX(0.5f);
        mPlanes[1].setScrollX(0);
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY, float x, float y) {
        mScroller.forceFinished(true);
        // Before the first draw width is 0, and the division below would give infinity or NaN.
        if (width == 0) return true;
        // A drag across the whole width adds 0.5; with width 1000, a 100 px drag adds 0.05.
        mDeltaX += distanceX / width / 2;
        mPlanes[0].setScrollX(mDeltaX + 0.5f);
        mPlanes[1].setScrollX(mDeltaX);
        return true;
    }
    @Override
    public void computeScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            float dx = mScroller.getCurrX() - lastScrollerX;
            mDeltaX += dx / width / 2;
            mPlanes[0].setScrollX(mDeltaX + 0.5f);
            mPlanes[1].setScrollX(mDeltaX);
            lastScrollerX = mScroller.getCurrX();
        } else {
            lastScrollerX = 0;
            if (mAutoMotion) {
                // Idle drift: width cancels out, so each frame adds 1/800 = 0.00125 whatever the
                // view size.
                mDeltaX += (width / 2.0) / 50 / 4 / width / 2.0;
                mPlanes[0].setScrollX(mDeltaX + 0.5f);
                mPlanes[1].setScrollX(mDeltaX);
            }
        }
    }
    @Override
    public void onFling(float velocityX, float velocityY, float focusX, float focusY) {
        // Travel is capped at one width of pixels, which the /width/2 scaling turns into at most
        // 0.5 of offset per fling.
        mScroller.fling(0, 0, (int) -velocityX, 0, velocityX < 0? 0 : -width, velocityX < 0? width : 0, 0, 0);
    }

    @Override
    public boolean onScale(float focusX, float focusY, float scaleFactor) {
        return true;
    }


}
