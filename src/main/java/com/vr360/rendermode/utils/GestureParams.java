package com.vr360.rendermode.utils;

/** Rotation (degrees) and zoom of one view. */
public class GestureParams {
    public float mDeltaX = 0;
    public float mDeltaY = 0;
    public float mScale = 1;
}
