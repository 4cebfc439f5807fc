/*
 * Draws a full-viewport video quad with the frag_video.sh shader, feeding it every per-frame
 * setting from a VR360View.ShowConfig. initShader builds the program from asset sources and caches
 * the attribute and uniform locations. initVertexData builds two triangles in client-side float
 * buffers, and draw binds the program, textures and uniforms and issues the draw call. Both init
 * steps run in the constructor, so the object must be built on the thread that owns the GL
 * context; VideoRectFBO reuses draw after binding its own framebuffer.
 */
package com.vr360.rendermode.object;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.vr360.VR360View;
import com.vr360.rendermode.utils.ShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The flat video quad. draw hands every ShowConfig setting to the video shader: the OES texture
 * on unit 0 or the Y, U and V planes on units 1 to 3, the MVP matrix, the colour adjustments,
 * show mode, pseudo colour, line frame, the centre mark (unit 4) and the 3D LUT (unit 5).
 */
public class VideoRectangle
{
    /**
     * Client-side vertex data in direct, native-order buffers: 3 floats per vertex for position
     * and 2 for texture coordinates.
     */
    FloatBuffer mVertexBuffer;
    FloatBuffer mTexCoorBuffer;
    int vCount = 0;
    int mProgram;
    int maPositionHandle;
    int maTexCoorHandle;

    String mVertexShader;
    String mFragmentShader;

    /**
     * The order is fixed because draw reads mUniforms by index: 0 is the MVP matrix, 1 to 4 the
     * OES, Y, U and V samplers, 5 the centre mark, 6 the LUT, then the flags and values. Inserting
     * or reordering a name breaks every later index.
     */
    private static final String[] UNIFORMS = {"uMVPMatrix", "sTexture", "yTexture", "uTexture", "vTexture",
            "centerTexture", "lutTexture", "isYuv", "brightness", "contrast", "exposure", "sharpen", "showMode",
            "pseudoColor", "lineFrame", "centerMark", "useLut", "texelSize", "viewSize"};
    int[] mUniforms = new int[UNIFORMS.length];

    public VideoRectangle(Context mActivity)
    {
        initShader(mActivity);
        initVertexData();
    }

    public void initVertexData()
    {
        vCount = 6;
        // Two triangles covering clip space -1..1; the top-left corner samples texture (0,0) and
        // the bottom-right corner samples (1,1).
        float[] vertices = {-1, 1, 0, -1, -1, 0, 1, 1, 0, -1, -1, 0, 1, 1, 0, 1, -1, 0};
        float[] textures = {0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1};
        mVertexBuffer = toBuffer(vertices);
        mTexCoorBuffer = toBuffer(textures);
    }

    private static FloatBuffer toBuffer(float[] data) {
        // Four bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    public void initShader(Context mActivity)
    {
        mVertexShader = ShaderUtil.loadFromAssetsFile("vertex.sh", mActivity.getResources());
        mFragmentShader = ShaderUtil.loadFromAssetsFile("frag_video.sh", mActivity.getResources());
        mProgram = ShaderUtil.createProgram(mVertexShader, mFragmentShader);
        maPositionHandle = GLES30.glGetAttribLocation(mProgram, "aPosition");
        maTexCoorHandle = GLES30.glGetAttribLocation(mProgram, "aTexCoor");
        for (int i = 0; i < UNIFORMS.length; i++) {
            // A name the program lacks gets location -1, and GL ignores glUniform calls on -1, so
            // that setting is skipped without error.
            mUniforms[i] = GLES30.glGetUniformLocation(mProgram, UNIFORMS[i]);
        }
    }

    public void draw(VR360View.ShowConfig config)
    {
        GLES30.glUseProgram(mProgram);
        float[] mvp = config.MVPMatrix;
        // With no matrix set, identity is used, so the quad exactly fills the viewport.
        if (mvp == null) {
            mvp = new float[16];
            Matrix.setIdentityM(mvp, 0);
        }
        GLES30.glUniformMatrix4fv(mUniforms[0], 1, false, mvp, 0);

        if (config.isyuvinput) {
            // The Y, U and V planes go to units 1, 2 and 3 from texIds[0..2]; the sampler uniforms
            // receive the unit numbers, not the texture ids.
            for (int i = 0; i < 3; i++) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE1 + i);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, config.texIds[i]);
                GLES30.glUniform1i(mUniforms[2 + i], 1 + i);
            }
        } else {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            // OES input uses only texIds[0], bound on unit 0 to the external target.
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, config.texIds[0]);
            GLES30.glUniform1i(mUniforms[1], 0);
        }
        // The mark needs both the flag and a texture id of 0 or more; a negative id turns it off.
        boolean centerMark = config.center_mark && config.centermark_textureid >= 0;
        if (centerMark) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE4);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, config.centermark_textureid);
            GLES30.glUniform1i(mUniforms[5], 4);
        }
        // The LUT needs no flag: any texture id of 0 or more turns it on.
        boolean useLut = config.lut_textureid >= 0;
        if (useLut) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE5);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, config.lut_textureid);
            GLES30.glUniform1i(mUniforms[6], 5);
        }
        GLES30.glUniform1i(mUniforms[7], config.isyuvinput ? 1 : 0);
        GLES30.glUniform1f(mUniforms[8], config.brightness);
        GLES30.glUniform1f(mUniforms[9], config.contrast);
        GLES30.glUniform1f(mUniforms[10], config.exposure);
        GLES30.glUniform1f(mUniforms[11], config.sharpen);
        GLES30.glUniform1i(mUniforms[12], config.showmode.getCode());
        GLES30.glUniform1i(mUniforms[13], config.pseudo_color_mode);
        GLES30.glUniform1f(mUniforms[14], config.lineframe_mark);
        GLES30.glUniform1i(mUniforms[15], centerMark ? 1 : 0);
        GLES30.glUniform1i(mUniforms[16], useLut ? 1 : 0);
        // Size of one source texel in texture coordinates: a 1920-wide video gives about 0.00052.
        // This is float division, so a zero size gives Infinity rather than an exception.
        GLES30.glUniform2f(mUniforms[17], 1f / config.video_width, 1f / config.video_height);
        GLES30.glUniform2f(mUniforms[18], config.view_width, config.view_height);

        // Strides of 12 and 8 bytes match the tightly packed float layout.
        GLES30.glVertexAttribPointer(maPositionHandle, 3, GLES30.GL_FLOAT, false, 3 * 4, mVertexBuffer);
        GLES30.glVertexAttribPointer(maTexCoorHandle, 2, GLES30.GL_FLOAT, false, 2 * 4, mTexCoorBuffer);
        GLES30.glEnableVertexAttribArray(maPositionHandle);
        GLES30.glEnableVertexAttribArray(maTexCoorHandle);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, vCount);
    }
}
