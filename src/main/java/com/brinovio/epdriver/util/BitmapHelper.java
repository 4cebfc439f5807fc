/*
 * Utility routines for Android bitmaps: converting between bitmaps, byte arrays, drawables and
 * files, and cropping, rounding, rotating and scaling them. The getSCBitmap and getSCBitmapHead
 * paths decode an existing file and, for getSCBitmapHead, center-crop it to a square. They then
 * shrink it to fit a pixel box via getScaleBitmap and pass it to getCompressBitmap, which rewrites
 * the same file as JPEG and lowers quality until the file fits a byte limit. Crop, getScaleBitmap,
 * getCompressBitmap and rotate recycle their input once they produce a new bitmap, so callers must
 * use only the returned one. Many methods catch OutOfMemoryError, logging it and returning null or
 * the input rather than throwing.
 */
package com.brinovio.epdriver.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {

    /**
     * Pixel box and byte limit for the general getSCBitmap path; MAX_API_SIZE is compared against
     * the written file's length in bytes.
     */
    public static final int MAX_API_WIDTH = 640;
    public static final int MAX_API_HEIGHT = 640;
    public static final int MAX_API_SIZE = 200000;
    
    /**
     * Smaller limits used by getSCBitmapHead: a 120x120 box and a 40000-byte file ceiling.
     */
    public static final int MAX_API_WIDTH_HEAD = 120;
    public static final int MAX_API_HEIGHT_HEAD = 120;
    public static final int MAX_API_SIZE_HEAD = 40000;

    public static byte[] Bitmap2BytesPng(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            if (bm != null) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] Bytes = baos.toByteArray();
                return Bytes;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for null input or when compression runs out of memory.
        return null;
    }

    public static byte[] Bitmap2BytesJpeg(Bitmap bm, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] Bytes = null;
        try {
            if (bm != null) {
                // A recycled bitmap cannot be compressed, so it yields null instead.
                if (bm.isRecycled()) {
                    return null;
                }
                bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                Bytes = baos.toByteArray();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Bytes;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // Default corner radius of 6 pixels.
        return getRoundedCornerBitmap(bitmap, 6);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        Bitmap output = null;
        Canvas canvas = null;
        Paint paint = null;
        Rect rect = null;
        RectF rectF = null;
        if (bitmap == null) {
            return null;
        }
        try {
            // ARGB_8888 is needed so the area outside the rounded rectangle stays transparent.
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(output);

            final int color = 0xff424242;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            rectF = new RectF(rect);

            paint.setColor(color);
            // The rounded rectangle acts only as a mask: SRC_IN below keeps source pixels where
            // this shape is opaque and drops the rest, so the fill color itself never shows.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            output = null;
        }
        return output;
    }

    public static Bitmap Crop(Bitmap bmp, int x, int y, int w, int h) {
        // Zero width or height returns the input unchanged rather than asking createBitmap for an
        // empty bitmap.
        if (bmp == null || w == 0 || h == 0) {
            return bmp;
        }
        Bitmap result = Bitmap.createBitmap(bmp, x, y, w, h);
        // createBitmap can hand back the same instance when the region covers the whole bitmap;
        // only a distinct copy allows recycling the source.
        if (bmp != result) {
            bmp.recycle();
            return result;
        } else {
            return bmp;
        }
    }

    public static Bitmap Bytes2Bimap(byte[] b) {
        Bitmap bitmap = null;
        try {
            if (b != null) {
                // decodeByteArray returns null for bytes it cannot decode, so a null result means
                // null input, undecodable data or out of memory.
                bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                return bitmap;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }
    
	public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap newBitmap = null;
        try {
            // Opaque drawables get RGB_565, which stores no alpha and uses half the memory of
            // ARGB_8888.
            newBitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newBitmap);
            // Bounds must be set before draw so the drawable fills the whole new bitmap at its
            // intrinsic size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            newBitmap = null;
        }
        
        return newBitmap;
    }

    /**
     * One factor for both sides, the smaller of the two box ratios, so the result fits the box
     * undistorted. For example, 1000x500 into 200x200 gives a scale of 0.2 and a 200x100 result.
     * Returns null on out of memory.
     */
    public static Bitmap bitmapToScaleBitmap(Bitmap bitmap,int width,int height) {
        if(bitmap==null)
            return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        
        float scale = Math.min(((float)width) / w, ((float)height) / h);
        Matrix matrix = new Matrix();   
        matrix.postScale(scale, scale);
        
        Bitmap saveBitmap = null;
        Bitmap newBitmap = bitmap;
        try {
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            saveBitmap = newBitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // On out of memory saveBitmap stays null, and the input is neither returned nor recycled.
        return saveBitmap;
    }
    /**
     * Center-crops to a square before scaling: 800x600 gives Crop at x=(800-600)/2=100 with a
     * 600x600 region, then the 120x120 box and 40000-byte limit apply. saveFile must already exist
     * and is overwritten with the compressed JPEG.
     */
    public static Bitmap getSCBitmapHead(Bitmap src,File saveFile) {
        if(src==null||saveFile==null||!saveFile.exists()){
            return null;
        }
        int width=src.getWidth();
        int height=src.getHeight();
        
        if(width>height){
            //截图
            src=Crop(src, (width-height)/2, 0, height, height);
        }else if(width<height){
            //截图
            src=Crop(src, 0, (height-width)/2, width, width);
        }
        return getSCBitmap(src,saveFile,src.getWidth(),src.getHeight(),MAX_API_WIDTH_HEAD,MAX_API_HEIGHT_HEAD,100,MAX_API_SIZE_HEAD);
    }
    
    public static Bitmap getSCBitmapHead(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            String filePath = file.getAbsolutePath();
            // The same file is both source and save target, so the image on disk is replaced by
            // the compressed version.
            bitmap = BitmapFactory.decodeFile(filePath);
            return getSCBitmapHead(bitmap,file);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap getSCBitmap(Bitmap src,File saveFile) {
        if(src==null||saveFile==null||!saveFile.exists()){
            return null;
        }
        
        // Scales to fit 640x640 and compresses from starting quality 100 until the file is at most
        // 200000 bytes.
        Bitmap saveBitmap = getSCBitmap(src,saveFile,src.getWidth(),src.getHeight(),MAX_API_WIDTH,MAX_API_HEIGHT,100,MAX_API_SIZE);
        return saveBitmap;
    }
    public static Bitmap getSCBitmap(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        Bitmap bitmap = null;
        try {

            String filePath = file.getAbsolutePath();
            bitmap = BitmapFactory.decodeFile(filePath);
            return getSCBitmap(bitmap,file);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }
    public static Bitmap getSCBitmap(Bitmap src,File saveFile,float width,float height,float maxWidth,float maxHeight,int quality,int maxSize) {
        // getScaleBitmap may recycle src, so only temp is passed on.
        Bitmap temp = getScaleBitmap(src, width, height, maxWidth,maxHeight);
        return getCompressBitmap(temp,saveFile,quality,maxSize);
    }
    
    
    public static Bitmap getScaleBitmap(Bitmap bitmap,float w,float h,float mW,float mH) {
        float width=w;
        float height=h;
        
        // Images already inside the box are returned untouched and not recycled.
        if (width > mW || height>mH) {
            // Fit inside mW x mH while keeping the aspect ratio
            if(width / height>mW / mH){
                height=height*mW/width;
                width=mW;
            }else{
                width=width*mH/height;
                height=mH;
            }
            
            Bitmap temp = null;  
            
            try {
                // The int casts truncate, so sizes round down; filter false skips bilinear
                // filtering.
                temp = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, false);
                // The source is recycled only after the scaled copy exists; on out of memory temp
                // stays null and the source survives.
                bitmap.recycle();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return temp;
        }
        return bitmap;
    }

    public static Bitmap getCompressBitmap(Bitmap bitmap,File destFile,int quality,int maxSize) {
        File f = destFile;
        Bitmap temp = null;  
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // bitmap must be non-null, since it is compressed before any check.
        boolean ret=bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        MyLog.e("getCompressBitmap result: "+ret);
        try {
            if (f != null) {
                if(ret){
                    // Only a successful compression is written; if compress returns false, temp
                    // stays null and the file is left as it was.
                    byte[] buf=baos.toByteArray();
                    fos = new FileOutputStream(f);
                    fos.write(buf);
                    MyLog.e("file.length(): "+f.length());
                    temp = BitmapFactory.decodeFile(f.getPath());
                    // Still too large: recompress at a lower quality
                    if(f.length()>maxSize){
                        // Each pass keeps 90 percent of the previous quality, truncated: 100, 90,
                        // 81, 72 and so on; the recursive call recycles the bitmap just decoded
                        // and returns a fresh one.
                        temp=getCompressBitmap(temp,f,(int)(quality*0.9),maxSize);
                    }
                } 
            }else{
                // With no file, the JPEG bytes are decoded straight back, giving quality-reduced
                // pixels with no size limit applied.
                byte[] buf=baos.toByteArray();
                temp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when no exception returned early; in those early returns the input is left
        // unrecycled.
        bitmap.recycle();
        return temp;
    }

    public static Bitmap rotate(Bitmap bitmap,int degree) {
        if(degree==0||bitmap==null){
            return bitmap;
        }
        Matrix mtx = new Matrix();
        // Rotation pivots on the center and createBitmap sizes the output to the rotated bounds,
        // so 90 degrees turns 400x300 into 300x400.
        mtx.setRotate(degree, bitmap.getWidth()/2.0F, bitmap.getHeight()/2.0F);

        Bitmap rotatedBitmap = null;  
        try {
            rotatedBitmap= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), mtx, true);
            // On out of memory the unrotated input is returned still usable.
            if (rotatedBitmap != bitmap) {  
                bitmap.recycle();  
                bitmap = rotatedBitmap;  
            }  
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    public static Bitmap rotateFromFile2Bitmap(File file,int degree) {
        if(file==null||!file.exists()){
            return null;
        }
        Bitmap temp = null;  
        try {
            String filePath = file.getAbsolutePath();
            temp = BitmapFactory.decodeFile(filePath);
            // rotate recycles the decoded bitmap when it makes a rotated copy.
            temp = rotate(temp,degree);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return temp;
    }
    public static void rotateFromFile(File file,int degree) {
        Bitmap srcBitmap=rotateFromFile2Bitmap(file, degree);
        if(srcBitmap!=null){
            // The rotated bitmap is handed to FileHelper.CreateNewFile with the original file and
            // then freed; nothing happens if the file check or decoding failed.
            FileHelper.CreateNewFile(file, srcBitmap);
            srcBitmap.recycle();
        }
    }

    public static boolean saveBitmap(String path,Bitmap bitmap){
        File file = new File(path);
        
        try {
            if(!file.exists()){
                // Missing parent directories are created before the file itself.
                file.getParentFile().mkdirs(); 
                file.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(file);
            // Always JPEG at quality 100, whatever the path's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("epdriver", "saveBitmap",e);
            return false;
        }
        Log.e("epdriver", "saveBitmap:" + path);
        // Only an IOException gives false; the result of compress is not checked.
        return true;
    
    }
}
