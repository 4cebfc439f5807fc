package com.vr360.rendermode.utils;

/**
 * Where the fisheye circle lies in the source picture, in source pixels, and the radial
 * distortion coefficients, passed to the shader as a 3x3 matrix (the first five are used).
 */
public class FisheyeParams {
    public float srcWidth = 1920;
    public float srcHeight = 1080;
    public float centerX = 960;
    public float centerY = 540;
    public float radius = 540;
    public float[] pramK = {1, 0, 0, 0, 0, 0, 0, 0, 0};
}
