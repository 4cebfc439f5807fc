/*
 * Static GL helpers: read a shader source from assets, compile and link a vertex and a fragment
 * shader into a program, and upload a Bitmap as a 2D texture. Failures are passed on as return
 * values: loadFromAssetsFile gives null, loadShader treats a null source as a failed compile and
 * returns 0, and createProgram returns 0 if either shader or the link fails, logging the GL info
 * log. All GL calls need a current context on the calling thread.
 */
package com.vr360.rendermode.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Loads shader sources from assets, builds programs and uploads bitmaps as textures. */
public class ShaderUtil {
    private static final String TAG = "ShaderUtil";

    public static String loadFromAssetsFile(String fname, Resources r) {
        try {
            InputStream in = r.getAssets().open(fname);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decodes the bytes as UTF-8 and turns CRLF line ends into LF.
            return out.toString("UTF-8").replaceAll("\\r\\n", "\n");
        } catch (Exception e) {
            Log.e(TAG, "loadFromAssetsFile " + fname, e);
            // With a null source, loadShader returns 0, so createProgram fails instead of
            // throwing.
            return null;
        }
    }

    /** Returns 0 when a shader does not compile or the program does not link. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            // Returns before the fragment shader is compiled.
            return 0;
        }
        int pixelShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            return 0;
        }
        // glCreateProgram returns 0 on failure, and that 0 becomes the result.
        int program = GLES30.glCreateProgram();
        if (program != 0) {
            GLES30.glAttachShader(program, vertexShader);
            GLES30.glAttachShader(program, pixelShader);
            GLES30.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES30.GL_TRUE) {
                Log.e(TAG, "link: " + GLES30.glGetProgramInfoLog(program));
                // Deleted on link failure, so the caller only ever gets a linked program or 0.
                GLES30.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        if (source == null) {
            return 0;
        }
        int shader = GLES30.glCreateShader(shaderType);
        if (shader != 0) {
            GLES30.glShaderSource(shader, source);
            GLES30.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
            // A zero status means the compile failed; the log is read before the shader is
            // deleted.
            if (compiled[0] == 0) {
                Log.e(TAG, "compile " + shaderType + ": " + GLES30.glGetShaderInfoLog(shader));
                GLES30.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    public static int loadTextureFromBitmap(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        // Uploads level 0, with format and type taken from the bitmap itself.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinds so later texture calls do not change this texture; the returned name is the
        // caller's to delete.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        return textures[0];
    }
}
