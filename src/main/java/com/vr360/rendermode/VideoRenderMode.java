/*
 * Draws a flat video quad each frame and, on request, saves a JPEG snapshot and overlays a
 * brightness histogram. onDraw reads the view and video sizes from the ShowConfig and rebuilds the
 * MatrixManager when the view size changes. It then sets config.MVPMatrix, either from an
 * orthographic projection, a camera and the gesture matrix or from the gesture matrix alone,
 * before mPlane draws. Snapshot and histogram each render the frame again into mPlanFBO at their
 * own size and read back RGBA bytes. The scroll, scale and double-tap handlers change the shared
 * MatrixManager, which the next onDraw picks up; they do nothing until onDraw has created it.
 */
package com.vr360.rendermode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES30;
import android.util.Log;

import com.vr360.VR360View;
import com.vr360.rendermode.object.VideoRectDisplayHistogram;
import com.vr360.rendermode.object.VideoRectFBO;
import com.vr360.rendermode.object.VideoRectangle;
import com.vr360.rendermode.utils.MatrixManager;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plane video render mode
 * not real 3D
 */

public class VideoRenderMode extends AbsMode {

    Context mContext;

    VideoRectangle mPlane;
    VideoRectFBO mPlanFBO;

    MatrixManager mMatrixManager;

    /**
     * Follows config.zoom_with_gesture; gestures move the matrix only while this is true, and
     * onDraw resets the matrix whenever the config value flips.
     */
    boolean isTransformMode = true; // zoom by gesture
    /**
     * Set by scroll and scale, and flipped by double tap.
     */
    boolean zoomed = false;
    VideoRectDisplayHistogram mPlaneDisplayHistogram;

    public VideoRenderMode(Context c) {
        super(c);
        mContext = c;

        mPlane = new VideoRectangle(mContext);
        mPlanFBO = new VideoRectFBO(mContext);
        mPlaneDisplayHistogram = new VideoRectDisplayHistogram(mContext);
    }


    @Override
    public void onViewPort(int width, int height) {
    }

    @Override
    public void computeScroll() {

    }


    @Override
    public void onDraw(VR360View.ShowConfig config) {
        // Runs with the width and height of the previous frame, because they are only updated on
        // the next lines; the method body is empty.
        onViewPort(width, height);

        width = config.view_width;
        height = config.view_height;

        // A new view size replaces the manager with one built for the new width and height.
        if (mMatrixManager == null || width != mMatrixManager.width || height != mMatrixManager.height) {
            mMatrixManager = new MatrixManager(width, height);
        }

        if (config.zoom_with_gesture != isTransformMode) {
            isTransformMode = config.zoom_with_gesture;
            mMatrixManager.reset();
        }

        computeScroll();

        if (config.keep_ratio) {
            // keep the ratio -> pass the matrix to the shader

            // init
            GLES30.glViewport(0, 0, width, height);//视窗位置

            // ratio1 is the video aspect and ratio2 the view aspect; the range grows by their
            // quotient. A 1920x1080 video in a 1080x1920 view gives 1.78 > 0.56, so the vertical
            // range becomes ±3.16. A 4:3 video in a 16:9 view gives k = 1.78 / 1.33 − 1 = 0.33, so
            // the horizontal range becomes ±1.33.
            float ratio1 = (float) config.video_width / config.video_height;
            float ratio2 = (float) width / height;
            if (ratio1 > ratio2) {
                mMatrixState.setProjectOrthoM(-1, 1, -ratio1 / ratio2, ratio1 / ratio2, 4, 100);
            } else {
                float k = ratio2 / ratio1 - 1;
                mMatrixState.setProjectOrthoM(-1 - k, 1 + k, -1, 1, 4, 100);
            }


            // The camera sits at z=8 looking at the origin with y up, between the near plane 4 and
            // far plane 100 set above; the gesture matrix is the model matrix, so pan and zoom
            // apply before projection.
            mMatrixState.setCamera(0, 0, 8.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
            mMatrixState.setmMMatrix(mMatrixManager.getTransformMatrix());
            config.MVPMatrix = mMatrixState.getMVPMatrix();
        } else {
            // fill with the whole width -> pass the matrix to the buffer
            // init
            GLES30.glViewport(0, 0, width, height);//视窗位置
            // Without keep_ratio only the gesture matrix is passed, so the quad gets no aspect
            // correction.
            config.MVPMatrix = mMatrixManager.getTransformMatrix();
        }

        mPlane.draw(config);

        // snapshot
        if (config.mRequestSnapshot) {

            int new_width = config.video_width;
            int new_height = config.video_height;

            // The snapshot is rendered at the video's own resolution, not the view size, so the
            // JPEG has the source dimensions.
            GLES30.glViewport(0, 0, new_width, new_height);//视窗位置

            mPlanFBO.resetSize(new_width, new_height);
            // MVPMatrix is cleared before the FBO pass, so the gesture transform set above is not
            // handed to it.
            config.MVPMatrix = null;
            // A null result is retried once; if both tries fail, Snapshot_succeed ends up false.
            byte[] rgba = mPlanFBO.drawFBO(false, config);
            if (rgba == null) {
                // second chance.
                rgba = mPlanFBO.drawFBO(false, config);
            }

            boolean success = false;
            if (rgba != null) {

                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(config.mSnapshotFileName));
                    // The byte array must hold new_width*new_height*4 bytes in RGBA order for
                    // copyPixelsFromBuffer.
                    Bitmap bmp = Bitmap.createBitmap(new_width, new_height, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));

                    // flip vertically, the GL buffer is bottom-up
                    Matrix matx = new Matrix();
                    // Scaling y by −1 mirrors the rows top to bottom, and createBitmap with this
                    // matrix produces the upright image.
                    matx.postScale(1, -1);
                    matx.postScale((float) new_width /new_width,(float) new_height/new_height); // w,h
                    Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, new_width, new_height, matx, true);

                    // JPEG at quality 80, after which both bitmaps are recycled; any exception
                    // leaves success false, while finally still closes the stream.
                    resizeBmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bmp.recycle();
                    resizeBmp.recycle();

                    success = true;
                } catch (Exception e) {
                    Log.e("VR360View", "OpenGLSaveFrame", e);
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e("VR360View", "OpenGLSaveFrame rgba null!!");
            }

            config.Snapshot_succeed = success;
        }


        // The histogram samples a quarter-size render, for example 1920x1080 video becomes
        // 480x270, which is 129600 pixels.
        int histogram_width = config.video_width/4;
        int histogram_height = config.video_height/4;
        if (config.show_histogram) {
            // A non-null testRGBData replaces the FBO read and must hold at least
            // histogram_width*histogram_height*4 bytes.
            byte[] rgba = testRGBData;
            if (rgba == null) {

                GLES30.glViewport(0, 0, histogram_width, histogram_height);//视窗位置
                mPlanFBO.resetSize(histogram_width, histogram_height);
                config.MVPMatrix = null;
                rgba = mPlanFBO.drawFBO(false, config);
            }

            if (rgba != null) {
                // There are 256 gray bins, each stored three times so the three slots of a bin
                // stay equal; max keeps the tallest bin for scaling.
                long[] histogram = new long[256*3];
                long max = 0;
                for (int i=0; i< histogram_width; i++ ) {
                    for (int j=0;j< histogram_height;j++) {
                        // i,j
                        int index = (j* histogram_width+i)*4;
                        int r = (rgba[index + 0] & 0xFF);
                        int g = (rgba[index + 1] & 0xFF);
                        int b = (rgba[index + 2] & 0xFF);
                        // Integer luma with weights 0.299, 0.587 and 0.114; white (255,255,255)
                        // gives 255000/1000 = 255, so bins stay within 0..255.
                        int gray = (r*299 + g*587 + b*114)/1000;
                        gray = gray>255?255:gray;
                        histogram[gray*3+0]++;
                        histogram[gray*3+1] = histogram[gray*3+0];
                        histogram[gray*3+2] = histogram[gray*3+0];
                        max = Math.max(histogram[gray*3+0], max);
                    }

                }
                // The overlay is a quarter of the view width at 16:9, so a 1080-wide view gives
                // 270x151.
                int window_width = (int)(this.width*0.25f);
                int window_height = (int)(window_width*9/16f);
                float[] borderColor = new float[]{0.999f, 0.999f, 0.999f, 1.0f};
                float[] backgroundColor = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
                int border = 5;

                GLES30.glClearColor(borderColor[0], borderColor[1], borderColor[2], borderColor[3]);
                // GL window coordinates start at the bottom-left, so subtracting from this.height
                // places the box at the top. This white rectangle spans x 5 to window_width+35,
                // with its top edge 5 pixels below the top of the view.
                GLES30.glScissor(border, this.height-5-border-10-window_height-border, window_width+30, window_height+20);
                GLES30.glEnable(GLES30.GL_SCISSOR_TEST);
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
                GLES30.glDisable(GLES30.GL_SCISSOR_TEST);

                GLES30.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
                // The black background is inset 5 pixels on every side of the white one, which
                // leaves a white border; its top edge is 10 pixels below the top of the view.
                GLES30.glScissor(10, this.height-5-border-10-window_height, window_width+20, window_height+10);
                GLES30.glEnable(GLES30.GL_SCISSOR_TEST);
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
                GLES30.glDisable(GLES30.GL_SCISSOR_TEST);

                // windows
                GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                // The histogram viewport sits inside the black box at x=20, with its top 20 pixels
                // below the top of the view. setHistData returns the texture that draw takes, so
                // the two calls must stay in this order.
                GLES30.glViewport(20, this.height-5-border-10-window_height, window_width, window_height);
                int histTexture = mPlaneDisplayHistogram.setHistData(histogram, max);
                mPlaneDisplayHistogram.draw(window_width, window_height, histTexture);
            }
        }


    }

    byte[] testRGBData = null;

    @Override
    public boolean onScroll(float distanceX, float distanceY, float x, float y) {

        // Scroll distances are negated so the picture follows the finger; returning true marks the
        // gesture as consumed.
        if (mMatrixManager != null && isTransformMode) {
            zoomed = true;
            // matrix translate.
            mMatrixManager.translate(-distanceX, -distanceY);
            return true;
        }
        return false;

    }

    @Override
    public void onFling(float velocityX, float velocityY, float focusX, float focusY) {

    }

    @Override
    public boolean onScale(float focusX, float focusY, float scaleFactor) {

        // Uniform zoom around the gesture focus point.
        if (mMatrixManager != null && isTransformMode) {
            zoomed = true;
            // matrix scale.
            mMatrixManager.scale(scaleFactor, scaleFactor, focusX, focusY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {

        if (mMatrixManager != null && isTransformMode) {
            // Double tap always resets the matrix and flips zoomed.
            mMatrixManager.reset();
            zoomed = !zoomed;
            return true;
        }
        return false;
    }

}
