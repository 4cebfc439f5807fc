/*
 * Holds a projection, a camera (view) and a model matrix, each starting as identity. The setters
 * replace the first two, rotate and scale post-multiply the model matrix, and getMVPMatrix returns
 * projection × view × model as a new array.
 */
package com.vr360.rendermode.utils;

import android.opengl.Matrix;

/** Projection, camera and model matrices of a mode; getMVPMatrix combines them. */
public class MatrixState {
    private final float[] mProjMatrix = new float[16];
    private final float[] mVMatrix = new float[16];
    /**
     * Not final, because setmMMatrix replaces it with a copy of the caller's array.
     */
    private float[] mMMatrix = new float[16];

    public MatrixState() {
        reset();
    }

    public void reset() {
        Matrix.setIdentityM(mProjMatrix, 0);
        Matrix.setIdentityM(mVMatrix, 0);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Keeps the projection and camera, unlike reset.
     */
    public void resetModelMatrix() {
        Matrix.setIdentityM(mMMatrix, 0);
    }

    public void setProjectOrthoM(float left, float right, float bottom, float top, float near, float far) {
        Matrix.orthoM(mProjMatrix, 0, left, right, bottom, top, near, far);
    }

    public void setProjectFrustum(float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(mProjMatrix, 0, left, right, bottom, top, near, far);
    }

    public void setCamera(float cx, float cy, float cz, float tx, float ty, float tz, float upx, float upy, float upz) {
        Matrix.setLookAtM(mVMatrix, 0, cx, cy, cz, tx, ty, tz, upx, upy, upz);
    }

    public void setmMMatrix(float[] matrix) {
        mMMatrix = matrix.clone();
    }

    public void rotate(float angle, float x, float y, float z) {
        // Post-multiplies, so a rotation added later is applied to the vertices before the earlier
        // ones.
        Matrix.rotateM(mMMatrix, 0, angle, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(mMMatrix, 0, x, y, z);
    }

    public float[] getMVPMatrix() {
        float[] mv = new float[16];
        float[] mvp = new float[16];
        // mv = V·M is computed first, then P·mv, so vertices pass through model, view and
        // projection in that order.
        Matrix.multiplyMM(mv, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mvp, 0, mProjMatrix, 0, mv, 0);
        return mvp;
    }
}
