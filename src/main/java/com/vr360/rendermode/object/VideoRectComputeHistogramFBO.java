/*
 * Builds a colour histogram of an RGBA image on the GPU by drawing one point per pixel into an
 * offscreen framebuffer with additive blending. setRGBAData copies the pixels into a direct buffer
 * and sets the point count. initFrameBuffer creates the target texture and framebuffer, and
 * onDrawToTexture renders the points and returns that texture holding the sums. The shaders
 * replace the inherited ones and take each pixel's bytes as the vertex position, so no quad is
 * built. Every GL call needs a current context, and initFrameBuffer must run before
 * onDrawToTexture.
 */
package com.vr360.rendermode.object;

import android.content.Context;
import android.opengl.GLES30;
import android.util.Log;

import com.vr360.rendermode.utils.ShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class VideoRectComputeHistogramFBO extends VideoRectangle
{
    /**
     * Size of the last image given to setRGBAData.
     */
    int widthRGB;
    int heightRGB;
    /**
     * Direct copy of the pixels, 4 bytes each, kept and reused while the byte count stays the
     * same.
     */
    ByteBuffer dataRGBA;

    /**
     * One-element arrays holding the framebuffer and its colour texture; null while none exists.
     */
    protected int[] mFrameBuffers = null;
    protected int[] mFrameBufferTextures = null;
    int widthFBO;
    int heightFBO;

    public VideoRectComputeHistogramFBO(Context mActivity)
    {
        super(mActivity);

        byte dataEmpty[] = new byte[256*3];
        Arrays.fill(dataEmpty, 0, 256*3, (byte)0);
    }

    /**
     * dataTex must hold at least w*h*4 bytes, or the put below throws.
     */
    public void setRGBAData(int w, int h, byte dataTex[])
    {
        widthRGB = w;
        heightRGB = h;

        int data_len = widthRGB*heightRGB*4;
        // The buffer is reallocated only when the byte count changes; for example, 640x480 needs
        // 1,228,800 bytes.
        if(dataRGBA == null || dataRGBA.capacity() != data_len)
        {
            dataRGBA = ByteBuffer.allocateDirect(data_len);
            dataRGBA.order(ByteOrder.nativeOrder());
        }
        // clear resets the position so the copy starts at byte 0, and position(0) afterwards lets
        // GL read from the first pixel.
        dataRGBA.clear();
        dataRGBA.put(dataTex, 0, data_len);
        dataRGBA.position(0);

        // 每个像素作为一个点绘制
        vCount =  widthRGB*heightRGB;
    }

    @Override
    protected void finalize() throws Throwable {
        destroyFrameBuffers();

        super.finalize();
    }

    public void initFrameBuffer(int width, int height) {
        // A size change recreates the FBO; the same size keeps it.
        if (mFrameBuffers != null && (widthFBO != width || heightFBO != height)) {
            destroyFrameBuffers();
        }
        if (mFrameBuffers != null) {
            return;
        }
        widthFBO = width;
        heightFBO = height;

        mFrameBuffers = new int[1];
        mFrameBufferTextures = new int[1];

        //创建fbo
        GLES30.glGenFramebuffers(1, mFrameBuffers, 0);
        //创建fbo纹理
        GLES30.glGenTextures(1, mFrameBufferTextures, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mFrameBufferTextures[0]);

        // Allocates storage without data; linear filtering and clamp-to-edge wrapping apply when
        // the sum texture is sampled later.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        //使用FBO
        //绑定FBO
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffers[0]);
        //纹理绑定到FBO上
        GLES30.glFramebufferTexture2D(
                GLES30.GL_FRAMEBUFFER,
                GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D,
                mFrameBufferTextures[0],
                0
        );

        //解绑纹理
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        //解绑FBO
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Deletes the texture, then the framebuffer, and nulls both arrays, so a second call does
     * nothing and the next initFrameBuffer builds new ones.
     */
    private void destroyFrameBuffers()
    {
        if (mFrameBufferTextures != null) {
            GLES30.glDeleteTextures(1, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES30.glDeleteFramebuffers(1, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }

    /**
     * Requires initFrameBuffer and setRGBAData first; with no framebuffer, mFrameBuffers[0] throws
     * NullPointerException. Every call returns the same texture id, with its contents overwritten.
     */
    public int onDrawToTexture()
    {
        {
            //将fbo绑定到当前的渲染状态中
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffers[0]);

            //绘制纹理的指定内容到fbo上
            GLES30.glUseProgram(mProgram);
            //将顶点数据传入到渲染流水线
            GLES30.glVertexAttribPointer(maPositionHandle, 4, GLES30.GL_UNSIGNED_BYTE, false, 4, dataRGBA);
            // Each vertex is one pixel's 4 unsigned bytes with stride 4, not normalized, so
            // aPosition receives the raw 0 to 255 channel values.
            GLES30.glEnableVertexAttribArray(maPositionHandle);

            // Clearing to black zeroes every sum first. With GL_ONE, GL_ONE each point's colour is
            // added to the texel already there, so texels hit by several pixels accumulate; the
            // texture stores unsigned bytes, so each channel's sum stops at 1.0.
            GLES30.glClearColor(0f, 0f, 0f, 1f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            // 叠加混合，累计各像素的计数
            GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glDrawArrays(GLES30.GL_POINTS, 0, vCount);
            GLES30.glDisableVertexAttribArray(maPositionHandle);
            //把fbo从当前渲染状态中移除
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

            // Blending is switched off after the pass so later draws overwrite instead of adding.
            GLES30.glDisable(GLES30.GL_BLEND);
        }

        return mFrameBufferTextures[0];
    }

    /**
     * Throws RuntimeException when neither shader pair builds a program. Only aPosition is looked
     * up, since this pass uses no sampler or matrix.
     */
    @Override
    public void initShader(Context mActivity)
    {
        Log.e("VR360", "is_supported_GL_OES_EGL_image_external_essl3=true");

        mVertexShader = ShaderUtil.loadFromAssetsFile("vertex_compute_hist.sh", mActivity.getResources());
        mFragmentShader = ShaderUtil.loadFromAssetsFile("frag_compute_hist.sh", mActivity.getResources());
        mProgram =  ShaderUtil.createProgram(mVertexShader, mFragmentShader);

        if(mProgram == 0) {
            // 设备不支持samplerExternalOES
            Log.e("VR360", "reset is_supported_GL_OES_EGL_image_external_essl3=false");

            mFragmentShader = ShaderUtil.loadFromAssetsFile("frag_video_2.sh", mActivity.getResources());
            mProgram =  ShaderUtil.createProgram(mVertexShader, mFragmentShader);
        }

        if(mProgram == 0)
        {
            Log.e("VR360View", "sharder error");
            throw new RuntimeException("VR360View sharder error");
        }

        // 获取程序中顶点位置属性引用
        maPositionHandle = GLES30.glGetAttribLocation(mProgram, "aPosition");
    }

    /**
     * The points come from dataRGBA, so no vertex buffers are built.
     */
    @Override
    public void initVertexData() {
        // do nothing
    }
}
