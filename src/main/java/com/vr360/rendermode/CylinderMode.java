/*
 * Shows the picture either wrapped on a cylinder tilted 30 degrees about x or, once vertical drags
 * push mDeltaY to 0.9 or more, as one flat plane. Horizontal drags, flings and the idle drift move
 * mDeltaX, which the cylinder takes negated and the plane at half. Vertical drags set the
 * cylinder's ratio to 1 - mDeltaY.
 */
package com.vr360.rendermode;

import android.content.Context;
import android.opengl.GLES30;

import com.vr360.VR360View;
import com.vr360.rendermode.object.Cylinder;
import com.vr360.rendermode.object.Plane;
import com.vr360.rendermode.utils.FisheyeParams;

public class CylinderMode extends AbsMode {
    Cylinder mCylinder;
    Plane mPlane;
    public CylinderMode(Context context) {
        super(context);
        mCylinder = new Cylinder(context);
        mPlane = new Plane(context);
        mPlane.setInitDeltaX(0.25f);
    }

    @Override
    public void onViewPort(int width, int height) {
        GLES30.glViewport(0, 0, width, height);
        float ratio;
        float big = width > height ? width : height;
        float small = width > height ? height : width;
        ratio = big/small;
        // The long side gets the wider range; a 1080x1920 portrait view gives y from about -1.78
        // to 1.78.
        if (width > height) {
            mMatrixState.setProjectOrthoM(-ratio, ratio, -1, 1, 4, 100);
        } else {
            mMatrixState.setProjectOrthoM(-1, 1, -ratio, ratio, 4, 100);
        }
        mMatrixState.setCamera(0f,0f,8f,0f,0f,0f,0f,1f, 0f);
    }
    @Override
    public void onDraw(boolean isYuvInput, VR360View.ShowConfig showConfig, int texId, int lutTexture, int width, int height, FisheyeParams fisheyeParams) {
        this.width = width;
        this.height = height;
        onViewPort(width, height);
        computeScroll();
        mMatrixState.resetModelMatrix();
        // Switch point: with height 1000, vertical distances summing to 450 give 450/500 = 0.9,
        // and the plane replaces the cylinder.
        if (mDeltaY >= 0.9f) {
            mPlane.draw(texId,  mMatrixState.getMVPMatrix(), fisheyeParams, true);
        } else {
            mMatrixState.rotate(30f, 1f, 0f, 0f);
            mCylinder.draw(texId,  mMatrixState.getMVPMatrix(), fisheyeParams,true);
        }

    }

    @Override
    public boolean onScroll(float distanceX, float distanceY, float x, float y) {
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        if (width == 0 || height == 0 ) return true;
        // The larger axis of the step wins, so one scroll event changes either the horizontal
        // offset or the cylinder ratio, never both.
        if (Math.abs(distanceX) >= Math.abs(distanceY)) {
            mDeltaX += distanceX / width / 2;
            mCylinder.setScrollX(-mDeltaX);
            mPlane.setScrollX(mDeltaX / 2);
        } else {
            mDeltaY += distanceY/(height/2);
            // Clamped to [0, 1], so the ratio stays between 1, before any vertical drag, and 0.
            mDeltaY = Math.max(0, Math.min(1, mDeltaY));
            mCylinder.ratio = 1 - mDeltaY;
        }
        return true;
    }

    @Override
    public void reset() {
        // Stopping the fling first keeps the next computeScroll from adding leftover travel after
        // the offsets are zeroed.
        mScroller.forceFinished(true);
        mDeltaX=0.0f;
        mDeltaY=0.0f;
        mScale=1.0f;
        mMatrixState.reset();
        mCylinder.ratio = 1;
        mCylinder.setScrollX(0);
        mPlane.setScrollX(0);
    }

    @Override
    public void computeScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            float dx = mScroller.getCurrX() - lastScrollerX;
            mDeltaX += dx / width / 2;
            mCylinder.setScrollX(-mDeltaX);
            mPlane.setScrollX(mDeltaX / 2);
            lastScrollerX = mScroller.getCurrX();
        } else {
            lastScrollerX = 0;
            if (mAutoMotion) {
                // Same idle drift as BinaryScreenMode: 1/800 of a unit of mDeltaX per frame,
                // independent of width.
                mDeltaX += (width / 2.0) / 50 / 4 / width / 2.0;
                mCylinder.setScrollX(-mDeltaX);
                mPlane.setScrollX(mDeltaX / 2);
            }
        }
    }
    @Override
    public void onFling(float velocityX, float velocityY, float focusX, float focusY) {
        mScroller.fling(0, 0, (int) -velocityX, 0, velocityX < 0? 0 : -width, velocityX < 0? width : 0, 0, 0);
    }

    @Override
    public boolean onScale(float focusX, float focusY, float scaleFactor) {
        return true;
    }


}
