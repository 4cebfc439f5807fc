/*
 * Base for the render modes, holding the matrix state, the drag offsets, the zoom and a fling
 * Scroller shared with each subclass. Subclasses turn gestures into offsets in onScroll, onScale
 * and onFling. They then fold fling progress and an automatic drift into those offsets in
 * computeScroll, which BinaryScreenMode, CylinderMode, FourScreenMode and HemisphereMode each call
 * from onDraw before drawing.
 */
package com.vr360.rendermode;

import android.content.Context;
import android.widget.Scroller;

import com.vr360.VR360View;
import com.vr360.rendermode.utils.FisheyeParams;
import com.vr360.rendermode.utils.MatrixState;

public abstract class AbsMode {
    protected MatrixState mMatrixState = new MatrixState();
    protected Context mContext;
    int width = 0;
    int height = 0;
    protected float mDeltaX=0.0f;
    protected float mDeltaY=0.0f;
    protected float mScale=1.0f;
    /**
     * Scroller X already applied; subclasses take getCurrX minus this as the step for a frame and
     * reset it at the start of each idle frame.
     */
    float lastScrollerX = 0;
    /**
     * When true, subclasses add a small drift on every frame in which no fling is running.
     */
    protected boolean mAutoMotion = true;
    Scroller mScroller;
    public AbsMode(Context context) {
        mContext = context;
        mScroller = new Scroller(context);
    }
    public void setAutoMotion(boolean autoMotion) {
        mAutoMotion = autoMotion;
    }
    protected abstract void onViewPort(int width, int height);
    public void onDraw(VR360View.ShowConfig showConfig) {
    }
    public void onDraw(boolean isYuvInput, VR360View.ShowConfig showConfig, int texId, int lutTexture, int width, int height, FisheyeParams fisheyeParams) {}
    public abstract boolean onScroll(float distanceX, float distanceY,float x, float y);
    public abstract void computeScroll();
    public abstract boolean onScale(float focusX, float focusY, float scaleFactor);
    public void reset() {
        mDeltaY= 0;
        mDeltaX = 0;
        mScale = 1f;
        mMatrixState.reset();
    }
    public boolean onDoubleTap(float x, float y) {
        return false;
    }
    public abstract void onFling(float velocityX, float velocityY,float focusX, float focusY);
    public void onActionUp() {
    }
}
