/*
 * Renders the video quad offscreen and returns the pixels as bytes. resetSize must be called
 * first, with the GL context current, to create an RGBA texture of the wanted size and attach it
 * as the colour target of a framebuffer. drawFBO then binds that framebuffer, clears it, draws
 * through the inherited draw, and reads the whole area back with glReadPixels. Texture and
 * framebuffer are remade only when the size changes, and the default framebuffer is bound again
 * after each call.
 */
package com.vr360.rendermode.object;

import android.content.Context;
import android.opengl.GLES30;

import com.vr360.VR360View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws the video quad into an offscreen framebuffer of a chosen size and reads the RGBA bytes
 * back, bottom row first, as GL gives them.
 */
public class VideoRectFBO extends VideoRectangle
{
    private int[] mFrameBuffers;
    private int[] mTextures;
    private int mWidth;
    private int mHeight;

    public VideoRectFBO(Context mActivity)
    {
        super(mActivity);
    }

    public void resetSize(int width, int height)
    {
        // Same size and objects already made: nothing to do.
        if (mFrameBuffers != null && width == mWidth && height == mHeight) {
            return;
        }
        destroy();
        mWidth = width;
        mHeight = height;
        mFrameBuffers = new int[1];
        mTextures = new int[1];
        GLES30.glGenTextures(1, mTextures, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextures[0]);
        // Null data allocates the texture's storage without filling it.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glGenFramebuffers(1, mFrameBuffers, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffers[0]);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, mTextures[0], 0);
        // Unbinds both, so later GL code does not draw into this framebuffer by accident.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    private void destroy()
    {
        if (mTextures != null) {
            GLES30.glDeleteTextures(1, mTextures, 0);
            mTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES30.glDeleteFramebuffers(1, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }

    /** The frame's RGBA bytes (mWidth * mHeight * 4), or null when the framebuffer is not usable. */
    public byte[] drawFBO(boolean update, VR360View.ShowConfig config)
    {
        // Null until resetSize has run.
        if (mFrameBuffers == null) {
            return null;
        }
        if (update) {
            // Rebuilds the quad's vertex and texture-coordinate buffers before drawing.
            initVertexData();
        }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffers[0]);
        try {
            // On an incomplete framebuffer the method returns null, and the finally block still
            // binds framebuffer 0 again.
            if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) != GLES30.GL_FRAMEBUFFER_COMPLETE) {
                return null;
            }
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
            draw(config);
            // Four bytes per pixel: 1280x720 gives 3,686,400 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.nativeOrder());
            GLES30.glReadPixels(0, 0, mWidth, mHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels);
            // Copied into a heap array, so the caller gets a plain byte[] separate from the direct
            // buffer.
            byte[] rgba = new byte[mWidth * mHeight * 4];
            pixels.position(0);
            pixels.get(rgba);
            return rgba;
        } finally {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        }
    }
}
