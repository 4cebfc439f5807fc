/*
 * Draws a textured full-screen quad with a fisheye-correction shader program. The constructor
 * builds the program, looks up its attribute and uniform locations, then fills the quad's position
 * and texture-coordinate buffers. Each draw binds the program, passes the view-projection matrix
 * and the fisheye parameters as uniforms, points the attributes at the buffers and renders two
 * triangles that sample the given texture. setInitDeltaX and setScrollX only store values for the
 * horizontal texture window. The buffers pick these up when draw is called with update set to
 * true, which rebuilds them through initVertexData.
 */
package com.vr360.rendermode.object;

import android.content.Context;
import android.opengl.GLES30;
import android.util.Log;

import com.vr360.rendermode.utils.FisheyeParams;
import com.vr360.rendermode.utils.ShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Plane
{
    FloatBuffer mVertexBuffer;//顶点坐标数据缓冲  
    FloatBuffer mTexCoorBuffer;//顶点纹理坐标数据缓冲  
    int vCount=0;
    int mProgram;//自定义渲染管线程序id
    int muMVPMatrixHandle;//总变换矩阵引用
    int maPositionHandle; //顶点位置属性引用
    int maTexCoorHandle; //顶点纹理坐标属性引用 
    int mTextureHandle;//纹理采样器引用

    /**
     * Uniform locations for the fisheye parameters; a location of -1, meaning the name is absent
     * from the program, makes the matching glUniform call in draw do nothing.
     */
    int mPramKHandle;
    int mCenterXHandle;
    int mCenterYHandle;
    int mRadiusHandle;

    String mVertexShader;//顶点着色器代码脚本  	   
    String mFragmentShader;//片元着色器代码脚本

    /**
     * Right-edge u coordinate before scrolling, so the default 0.5 shows the left half of the
     * texture.
     */
    float mInitDeltaX = 0.5f;
    /**
     * Offset added to every u coordinate the next time initVertexData runs.
     */
    float mDeltaX = 0.0f;

    public Plane(Context mActivity)
    {
        // Needs a current GL context, because initShader creates a program and queries its
        // locations.
        initShader(mActivity);
        //初始化顶点数据
        initVertexData();
    }

    //初始化顶点数据
    public void initVertexData()
    {
        final float UNIT_SIZE=1f;

        //顶点坐标数据的初始化================begin============================
        vCount=6;
        // Two triangles covering the clip square from -1 to 1 in x and y at z=0; vCount must stay
        // equal to the number of vertices listed here.
        final float vertices[]=new float[]
                {
                        -UNIT_SIZE, UNIT_SIZE,0,
                        -UNIT_SIZE,-UNIT_SIZE,0,
                        UNIT_SIZE, UNIT_SIZE,0,

                        -UNIT_SIZE,-UNIT_SIZE,0,
                        UNIT_SIZE, UNIT_SIZE,0,
                        UNIT_SIZE,-UNIT_SIZE,0
                };

        //创建顶点坐标数据缓冲
        //vertices.length*4是因为一个float占四个字节
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
        vbb.order(ByteOrder.nativeOrder());//设置字节顺序
        mVertexBuffer = vbb.asFloatBuffer();//转换为Float型缓冲
        mVertexBuffer.put(vertices);//向缓冲区中放入顶点坐标数据
        mVertexBuffer.position(0);//设置缓冲区起始位置
        //特别提示：由于不同平台字节顺序不同数据单元不是字节的一定要经过ByteBuffer
        //转换，关键是要通过ByteOrder设置nativeOrder()，否则有可能会出问题
        //顶点坐标数据的初始化================end============================

        //顶点纹理坐标数据的初始化================begin============================

        final float textures[]=new float[]
                {
                        0.0f, 0.0f,
                        0.0f, 1.0f,
                        mInitDeltaX, 0.0f,

                        0.0f, 1.0f,
                        mInitDeltaX, 0.0f,
                        mInitDeltaX, 1.0f,
                };

        // 如果滑动了控件
        for(int i = 0; i < textures.length; i+=2) {
            // Only even indices, the u values, are shifted. With mInitDeltaX 0.5 and mDeltaX 0.25
            // the quad samples u from 0.25 at its left edge to 0.75 at its right, while v stays 0
            // at the top vertices (y=+1) and 1 at the bottom.
            textures[i] += mDeltaX;
        }

        //创建顶点纹理数据缓冲
        ByteBuffer tbb = ByteBuffer.allocateDirect(textures.length*4);
        tbb.order(ByteOrder.nativeOrder());//设置字节顺序
        mTexCoorBuffer = tbb.asFloatBuffer();//转换为Float型缓冲
        mTexCoorBuffer.put(textures);//向缓冲区中放入顶点纹理坐标数据
        mTexCoorBuffer.position(0);//设置缓冲区起始位置
        //顶点纹理坐标数据的初始化================end============================
    }

    public void initShader(Context mActivity)
    {
        Log.e("VR360", "is_supported_GL_OES_EGL_image_external_essl3=true");

        mVertexShader = ShaderUtil.loadFromAssetsFile("vertex.sh", mActivity.getResources());
        mFragmentShader = ShaderUtil.loadFromAssetsFile("frag_fisheye.sh", mActivity.getResources());
        mProgram =  ShaderUtil.createProgram(mVertexShader, mFragmentShader);

        // A program id of 0 is taken as failure; the retry keeps the same vertex shader and swaps
        // in only the other fragment shader.
        if(mProgram == 0) {
            // 设备不支持samplerExternalOES
            Log.e("VR360", "reset is_supported_GL_OES_EGL_image_external_essl3=false");

            mFragmentShader = ShaderUtil.loadFromAssetsFile("frag_fisheye_2.sh", mActivity.getResources());
            mProgram =  ShaderUtil.createProgram(mVertexShader, mFragmentShader);
        }

        //获取程序中纹理采样器引用和顶点位置属性引用
        mTextureHandle = GLES30.glGetUniformLocation(mProgram,"sTexture");
        maPositionHandle = GLES30.glGetAttribLocation(mProgram, "aPosition");
        //获取程序中顶点纹理坐标属性引用
        maTexCoorHandle = GLES30.glGetAttribLocation(mProgram, "aTexCoor");

        //获取程序中总变换矩阵引用
        muMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "uMVPMatrix");

        // The names must match the uniforms declared in the loaded fragment shader, or the
        // location is -1.
        mPramKHandle = GLES30.glGetUniformLocation(mProgram, "pramK");
        mCenterXHandle = GLES30.glGetUniformLocation(mProgram, "centerX");
        mCenterYHandle = GLES30.glGetUniformLocation(mProgram, "centerY");
        mRadiusHandle = GLES30.glGetUniformLocation(mProgram, "radius");
    }

    public void draw(int textureId, float[] mViewProjection, FisheyeParams params, boolean update)
    {
        // Rebuilding allocates new direct buffers so that values set through setScrollX or
        // setInitDeltaX take effect; without update the old coordinates are drawn.
        if(update) initVertexData();

        //指定使用某套着色器程序
        GLES30.glUseProgram(mProgram);

        //将最终变换矩阵传入渲染管线
        GLES30.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mViewProjection, 0);

        // pramK is uploaded as one 3x3 matrix, so it needs at least 9 floats. The centre is
        // divided by the source size to give texture-space values, e.g. centerX 960 with srcWidth
        // 1920 gives 0.5; the radius is divided by srcWidth only, making it a fraction of the
        // width.
        GLES30.glUniformMatrix3fv(mPramKHandle, 1, false, params.pramK, 0);
        GLES30.glUniform1f(mCenterXHandle, params.centerX/params.srcWidth);
        GLES30.glUniform1f(mCenterYHandle, params.centerY/params.srcHeight);
        GLES30.glUniform1f(mRadiusHandle, params.radius/params.srcWidth);

        //为画笔指定顶点位置数据
        GLES30.glVertexAttribPointer
                (
                        maPositionHandle,
                        3,
                        GLES30.GL_FLOAT,
                        false,
                        3*4,
                        mVertexBuffer
                );
        //为画笔指定顶点纹理坐标数据
        GLES30.glVertexAttribPointer
                (
                        maTexCoorHandle,
                        2,
                        GLES30.GL_FLOAT,
                        false,
                        2*4,
                        mTexCoorBuffer
                );
        //允许顶点位置数据数组
        GLES30.glEnableVertexAttribArray(maPositionHandle);
        // Both attribute arrays must be enabled before glDrawArrays, or the shader reads constant
        // attribute values instead of the buffers.
        GLES30.glEnableVertexAttribArray(maTexCoorHandle);

        // The texture is bound as GL_TEXTURE_2D on unit 0, which is the unit the sampler uniform
        // is set to below.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        // Set the sampler texture unit to 0, where we have saved the texture.
        GLES30.glUniform1i(mTextureHandle, 0);

        //绘制加载的物体
        GLES30.glDrawArrays
                (
                        GLES30.GL_TRIANGLES,
                        0,
                        vCount
                );
    }

    /**
     * Only stored here; the quad changes on the next draw with update set to true.
     */
    public void setScrollX(float deltaX) {
        mDeltaX = deltaX;
    }

    public void setInitDeltaX(float x) {
        mInitDeltaX = x;
    }
}
