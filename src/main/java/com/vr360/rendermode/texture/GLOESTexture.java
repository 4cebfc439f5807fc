/*
 * Creates, exposes and deletes one GL_TEXTURE_EXTERNAL_OES texture. The id is -1 until loadTexture
 * runs and again after deleteTexture, so a second delete does nothing.
 */
package com.vr360.rendermode.texture;

import android.opengl.GLES11Ext;
import android.opengl.GLES30;

/**
 * An external OES texture, the target a SurfaceTexture renders video frames into.
 */
public class GLOESTexture {
    private int[] mTextureId = {-1};

    public void loadTexture() {
        GLES30.glGenTextures(1, mTextureId, 0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId[0]);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        // External OES textures support only clamp-to-edge wrapping, so both axes use it.
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
    }

    /**
     * Returns -1 when no texture exists; texture names generated by GL are never negative.
     */
    public int getTextureId() {
        return mTextureId[0];
    }

    public void deleteTexture() {
        if (mTextureId[0] != -1) {
            GLES30.glDeleteTextures(1, mTextureId, 0);
            mTextureId[0] = -1;
        }
    }
}
