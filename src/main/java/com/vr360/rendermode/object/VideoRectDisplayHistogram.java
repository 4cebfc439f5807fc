/*
 * Turns a histogram into a 256 by 1 RGB texture and draws a given texture over a quad. setHistData
 * creates the texture on first use, scales the counts so the largest maps to 255, uploads them and
 * returns the texture id. draw binds the program and renders two triangles sampling whatever
 * texture id it receives. The constructor builds the quad once through initVertexData; mInitDeltaX
 * of 1.0 and mDeltaX of 0 make u span the whole texture. The constructor and the methods make GL
 * calls, so they need a current GL context.
 */
package com.vr360.rendermode.object;

import android.content.Context;
import android.opengl.GLES30;
import android.util.Log;

import com.vr360.rendermode.utils.ShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VideoRectDisplayHistogram
{
    FloatBuffer mVertexBuffer;//顶点坐标数据缓冲  
    FloatBuffer mTexCoorBuffer;//顶点纹理坐标数据缓冲  
    int vCount=0;
    int mProgram;//自定义渲染管线程序id
    int maPositionHandle; //顶点位置属性引用
    int maTexCoorHandle; //顶点纹理坐标属性引用 
    int mTextureHandle;//纹理采样器引用

    String mVertexShader;//顶点着色器代码脚本  	   
    String mFragmentShader;//片元着色器代码脚本

    float mInitDeltaX = 1.0f;
    float mDeltaX = 0.0f;

    /**
     * -1 marks that no histogram texture exists yet; setHistData creates it, and finalize deletes
     * it only once it has been made.
     */
    int[] textureIdHist = {-1};
    /**
     * 256 texels of 3 bytes each, so every upload takes 768 bytes.
     */
    int widthHist = 256;
    int heightHist = 1;

    ByteBuffer dataHist;

    public VideoRectDisplayHistogram(Context mActivity)
    {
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
        // The quad covers x and y from -1 to 1 at z=-1, and vCount must match its six vertices.
        final float vertices[]=new float[]
                {
                        -UNIT_SIZE, UNIT_SIZE, -1,
                        -UNIT_SIZE,-UNIT_SIZE, -1,
                        UNIT_SIZE, UNIT_SIZE, -1,

                        -UNIT_SIZE,-UNIT_SIZE, -1,
                        UNIT_SIZE, UNIT_SIZE, -1,
                        UNIT_SIZE,-UNIT_SIZE, -1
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
            // Moves every u coordinate by mDeltaX, which stays 0 because nothing in this class
            // changes it.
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

    /**
     * Tries a second fragment shader when the first program id is 0, then throws RuntimeException
     * if that also fails.
     */
    public void initShader(Context mActivity)
    {
        Log.e("VR360", "is_supported_GL_OES_EGL_image_external_essl3=true");

        mVertexShader = ShaderUtil.loadFromAssetsFile("vertex_show_hist.sh", mActivity.getResources());
        mFragmentShader = ShaderUtil.loadFromAssetsFile("frag_show_hist.sh", mActivity.getResources());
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

        //获取程序中纹理采样器引用和顶点位置属性引用
        mTextureHandle = GLES30.glGetUniformLocation(mProgram,"sTexture");
        maPositionHandle = GLES30.glGetAttribLocation(mProgram, "aPosition");
        //获取程序中顶点纹理坐标属性引用
        maTexCoorHandle = GLES30.glGetAttribLocation(mProgram, "aTexCoor");
    }

    /**
     * Deletes the histogram texture only if setHistData ever created it.
     */
    @Override
    protected void finalize() throws Throwable {
        if(textureIdHist[0] != -1) {
            GLES30.glDeleteTextures(1, textureIdHist, 0);
        }

        super.finalize();
    }

    /**
     * histData must hold at least 768 values, since exactly data_len bytes are copied into the
     * upload buffer.
     */
    public int setHistData(long histData[], long histMax)
    {
        // On first use this creates storage without data, with repeat wrapping and linear
        // filtering, then unbinds the texture.
        if(textureIdHist[0] == -1) {
            GLES30.glGenTextures(1, textureIdHist, 0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIdHist[0]);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGB, widthHist, heightHist, 0,
                    GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, null);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }

        byte dataTex[] = new byte[histData.length];

        // 按最大值归一化到0~255
        for(int i = 0; i < histData.length; ++i)
        {
            // For example, 50 with histMax 200 gives 63.75, which the cast truncates to 63. 255
            // becomes byte -1, but its bit pattern 0xFF is read by GL as unsigned 255.
            dataTex[i] = (byte)(histData[i]*255.0f/histMax);
        }

        // 256*1*3 gives 768 bytes. Texel i takes bytes 3i, 3i+1 and 3i+2 as red, green and blue,
        // and the buffer is reused while that size holds.
        int data_len = widthHist*heightHist*3;
        if(dataHist == null || dataHist.capacity() != data_len)
        {
            dataHist = ByteBuffer.allocateDirect(data_len);
        }
        dataHist.clear();
        dataHist.put(dataTex, 0, data_len);
        dataHist.position(0);

        // Re-specifies the whole image on unit 0 on every call and leaves the texture bound there.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIdHist[0]);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGB, widthHist, heightHist, 0,
                GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, dataHist);

        return textureIdHist[0];
    }

    /**
     * width and height are not used: the caller's viewport sizes the quad. Only textureId is
     * sampled.
     */
    public void draw(int width, int height, int textureId)
    {
        //指定使用某套着色器程序
        GLES30.glUseProgram(mProgram);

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
        GLES30.glEnableVertexAttribArray(maTexCoorHandle);

        // Binds the texture to unit 0, which the sampler uniform is then set to.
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
}
