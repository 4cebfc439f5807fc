package com.vr360.rendermode.utils;

import android.opengl.Matrix;

/**
 * Pan and zoom of a picture that fills a view of width x height pixels. Gestures come in view
 * pixels (y down); the matrix works in GL's normalized coordinates (-1..1, y up).
 */
public class MatrixManager {
    public final int width;
    public final int height;
    private final float[] mMatrix = new float[16];

    public MatrixManager(int width, int height) {
        this.width = width;
        this.height = height;
        reset();
    }

    public void reset() {
        Matrix.setIdentityM(mMatrix, 0);
    }

    /** Moves the picture by dx, dy view pixels. */
    public void translate(float dx, float dy) {
        float[] t = new float[16];
        Matrix.setIdentityM(t, 0);
        Matrix.translateM(t, 0, dx * 2f / width, -dy * 2f / height, 0);
        apply(t);
    }

    /** Scales the picture about the view pixel (focusX, focusY), which stays in place. */
    public void scale(float sx, float sy, float focusX, float focusY) {
        float fx = focusX * 2f / width - 1f;
        float fy = 1f - focusY * 2f / height;
        float[] s = new float[16];
        Matrix.setIdentityM(s, 0);
        Matrix.translateM(s, 0, fx, fy, 0);
        Matrix.scaleM(s, 0, sx, sy, 1);
        Matrix.translateM(s, 0, -fx, -fy, 0);
        apply(s);
    }

    private void apply(float[] m) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, m, 0, mMatrix, 0);
        System.arraycopy(result, 0, mMatrix, 0, 16);
    }

    public float[] getTransformMatrix() {
        return mMatrix.clone();
    }
}
