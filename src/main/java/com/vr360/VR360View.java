/*
 * A GLSurfaceView that draws video frames through one of five interchangeable drawing modes.
 * Frames arrive either through a SurfaceTexture bound to an external OES texture or as planar YUV
 * bytes, which are uploaded as three luminance textures. The public setters on the UI side write
 * into a shared ShowConfig, into FisheyeParams or into flags on the renderer. The GL thread reads
 * all of these in onDrawFrame while holding the renderer's monitor. The mode objects exist only
 * after onSurfaceCreated, and the input path is fixed there, so setYUVInput has to be called
 * before the surface is created.
 */
package com.vr360;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.vr360.rendermode.AbsMode;
import com.vr360.rendermode.BinaryScreenMode;
import com.vr360.rendermode.CylinderMode;
import com.vr360.rendermode.FourScreenMode;
import com.vr360.rendermode.HemisphereMode;
import com.vr360.rendermode.VideoRenderMode;
import com.vr360.rendermode.texture.GLOESTexture;
import com.vr360.rendermode.utils.FisheyeParams;
import com.vr360.rendermode.utils.GestureRecognizer;
import com.vr360.rendermode.utils.ShaderUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view owns one SceneRenderer, runs it continuously and passes touch gestures to the active
 * mode; most public setters only store values that the next frame picks up.
 */
public class VR360View extends GLSurfaceView {
	private SceneRenderer mRenderer;
	/**
	 * Holds one AbsMode per MODETYPE and stays empty until onSurfaceCreated fills it; each new
	 * surface replaces all five entries.
	 */
	private Map<MODETYPE, AbsMode> mModelist = new HashMap<MODETYPE, AbsMode>();
	private AbsMode mCurrentMode;
	/**
	 * Can be set before the surface exists; onSurfaceCreated uses it to choose mCurrentMode.
	 */
	private MODETYPE mCurrentModeType = MODETYPE.VIDEO_RENDER;
	private GestureRecognizer mGestureRecognizer;
	/**
	 * Only the modes other than VIDEO_RENDER receive these values, which they get as an explicit
	 * draw argument.
	 */
	private FisheyeParams mFisheyeParams=new FisheyeParams();
	/**
	 * Shared by the UI-thread setters and the GL thread, and passed whole to the mode's onDraw on
	 * every frame.
	 */
	private ShowConfig mShowConfig = new ShowConfig();

	public static enum MODETYPE {
		HEMISPHERE(0), CYLINDER(1), BINARY_SREEN(2), FOUR_SREEN(3), VIDEO_RENDER(4);

		private int code;

		MODETYPE(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		/**
		 * Linear search over the codes, so for example 4 gives VIDEO_RENDER and an unknown code
		 * such as 7 throws RuntimeException.
		 */
		public static MODETYPE getModeByIndex(int code) {
			for (MODETYPE m : MODETYPE.values()) {
				if (m.getCode() == code) {
					return m;
				}
			}
			throw new RuntimeException("getModeByIndex index error!");
		}
	}
	
	public static enum SHOWMODE {
		RGB(0), R(1), G(2), B(3), GRAY(4);

		private int code;

		SHOWMODE(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		public static SHOWMODE getModeByIndex(int code) {
			for (SHOWMODE m : SHOWMODE.values()) {
				if (m.getCode() == code) {
					return m;
				}
			}
			throw new RuntimeException("getModeByIndex index error!");
		}
	}

	/**
	 * Chooses which ShowConfig field adjustColor clamps and stores.
	 */
	public static enum ADJUSTMODE {
		BRIGHTNESS(0), CONTRAST(1), EXPOSURE(2), SHARPEN(3);

		private int code;

		ADJUSTMODE(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		public static ADJUSTMODE getModeByIndex(int code) {
			for (ADJUSTMODE m : ADJUSTMODE.values()) {
				if (m.getCode() == code) {
					return m;
				}
			}
			throw new RuntimeException("getModeByIndex index error!");
		}
	}

	/**
	 * Plain value holder; the setters fill the display options, and the renderer rewrites the view
	 * size, the texture ids and the snapshot state.
	 */
	public static class ShowConfig {
		public int view_width;
		public int view_height;

		public float brightness = 0;// [-1,1] (0)
		public float contrast = 1;// [0,2] (1)
		public float exposure = 0;// [-2,2] (0)
		public float sharpen = 0;// [-4,4] (0)
		public SHOWMODE showmode = SHOWMODE.RGB;
		public int pseudo_color_mode = 0;// 0 is none//伪彩色
		public boolean center_mark = false;// draw center mark
		/**
		 * -1 means no centre-mark texture; the renderer deletes the old id before it loads a new
		 * one.
		 */
		public int centermark_textureid = -1;// draw center mark
		public float lineframe_mark = 0.0f;// line width
		public boolean show_histogram = false;// show histogram
		public boolean zoom_with_gesture = false;// zoom_with_gesture
		public int video_width = 1920;
		public int video_height = 1080;
		//3D LUT
		public int lut_textureid = -1;
		public boolean updateVertex = false;
		public boolean keep_ratio = true;
		public boolean isyuvinput;
		/**
		 * Holds either the single OES texture id or the three Y, U and V ids, depending on the
		 * path chosen in onSurfaceCreated.
		 */
		public int texIds[];
		public float MVPMatrix[];
		public FisheyeParams fisheyeParams;
		/**
		 * Set by snapshot() and cleared by onDrawFrame after the mode has drawn the frame in which
		 * the request was seen.
		 */
		public boolean mRequestSnapshot = false;
		public boolean Snapshot_succeed = false;
		public String mSnapshotFileName;
	};

	/**
	 * onSurfaceCreated is given the SurfaceTexture to feed frames into; on the YUV path this is
	 * null unless an earlier creation made one. onFrameAvailable fires on every new frame,
	 * including the frames pushed through setYUVData.
	 */
	public static interface Callback {
		void onSurfaceCreated(SurfaceTexture mSurfaceTex);
		void onFrameAvailable();
		void onSnapshotFinish(boolean result, String filename);
	}
	private Callback mCallback;

	public VR360View(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VR360View(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Its monitor guards the frame flags and the YUV buffers; changeMode and snapshot lock on this
	 * same object, so their updates cannot land in the middle of a frame.
	 */
	private class SceneRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
		SurfaceTexture mSurfaceTex;
		GLOESTexture oesTexture;
		int width, height;
		boolean updateSurface = false;
		int times = 0;
		/**
		 * The LUT and centre-mark fields are written from outside the GL thread, and onDrawFrame
		 * turns them into textures, because GL calls need the current context.
		 */
		public boolean lut_enable = false;// add lut filter
		public Bitmap lut_bitmap = null;// lut image
		public boolean lut_change = false;
		public int lut_texture = -1;
		public Bitmap centermark_bitmap = null;// centermark image
		public boolean centermark_bitmap_change = false;

		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The modes are rebuilt on every surface creation, so any per-mode state such as
			// auto-motion set before this point is lost.
			mModelist.put(MODETYPE.HEMISPHERE, new HemisphereMode(VR360View.this.getContext()));
			mModelist.put(MODETYPE.CYLINDER, new CylinderMode(VR360View.this.getContext()));
			mModelist.put(MODETYPE.BINARY_SREEN, new BinaryScreenMode(VR360View.this.getContext()));
			mModelist.put(MODETYPE.FOUR_SREEN, new FourScreenMode(VR360View.this.getContext()));
			mModelist.put(MODETYPE.VIDEO_RENDER, new VideoRenderMode(VR360View.this.getContext()));
			mCurrentMode = mModelist.get(mCurrentModeType);
			// The input path is decided once here; changing isyuvinput afterwards does not rebuild
			// the textures.
			if (!mShowConfig.isyuvinput) {
				oesTexture = new GLOESTexture();
				oesTexture.loadTexture();
				mSurfaceTex = new SurfaceTexture(oesTexture.getTextureId());
				mSurfaceTex.setOnFrameAvailableListener(this);
				mShowConfig.texIds = new int[] { oesTexture.getTextureId() };
			} else {
				// Seeds a black 16x16 frame so the planes have data to upload before the first
				// real frame arrives.
				initYUVData();
				// Plane rows are tightly packed, whatever their width.
				GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
				// Y, U and V are kept in separate 2D textures with linear filtering; the upload
				// step in onDrawFrame binds them to texture units 1, 2 and 3.
				textureIdYUV = new int[3];
				GLES30.glGenTextures(3, textureIdYUV, 0);
				for (int j = 0; j < 3; j++) {
					GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIdYUV[j]);
					GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
					GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
					GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
					GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
				}
				mShowConfig.texIds = textureIdYUV;
			}
			GLES30.glClearColor(0, 0, 0, 1);
			GLES30.glEnable(GLES30.GL_DEPTH_TEST); //启用深度测试
			GLES30.glDisable(GLES30.GL_CULL_FACE); //禁止回溯剔除
			// On the YUV path mSurfaceTex may be null here, so callers must accept that.
			if (mCallback != null) {
				mCallback.onSurfaceCreated(mSurfaceTex);
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			this.height = height;
			this.width = width;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// glClear清除深度、颜色缓存
			GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
			// The whole frame runs under the lock, so a concurrent setYUVData cannot change the
			// planes or their size halfway through an upload.
			synchronized (this) {
				if (updateSurface) {
					if (!mShowConfig.isyuvinput) {
						mSurfaceTex.updateTexImage();
					} else {
						GLES30.glActiveTexture(GLES30.GL_TEXTURE0+1);
						GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIdYUV[0]);
						GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_LUMINANCE, widthYUV, heightYUV, 0, GLES30.GL_LUMINANCE,
								    GLES30.GL_UNSIGNED_BYTE, this.dataY);
						GLES30.glActiveTexture(GLES30.GL_TEXTURE0+2);
						GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIdYUV[1]);
						// The chroma planes are half-size in both dimensions, so a 1920x1080 frame
						// uploads 960x540 for U and for V.
						GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_LUMINANCE, widthYUV / 2, heightYUV / 2, 0, GLES30.GL_LUMINANCE,
								    GLES30.GL_UNSIGNED_BYTE, this.dataU);
						GLES30.glActiveTexture(GLES30.GL_TEXTURE0+3);
						GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIdYUV[2]);
						GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_LUMINANCE, widthYUV / 2, heightYUV / 2, 0, GLES30.GL_LUMINANCE,
								    GLES30.GL_UNSIGNED_BYTE, this.dataV);
					}
				}
				if (lut_change) {
					if (lut_texture != -1) {
						GLES30.glDeleteTextures(1, new int[] { lut_texture }, 0);// 删除
						lut_texture = -1;
					}
					// An enable request without a bitmap ends up disabled; for example,
					// set3DLUT(true, null) leaves lut_enable false and lut_texture at -1.
					lut_enable = lut_bitmap != null && lut_enable;
					if (lut_enable) {
						lut_texture = ShaderUtil.loadTextureFromBitmap(lut_bitmap);
					}
					lut_change = false;
				}
				// Copied every frame so that the config always shows the LUT texture that
				// currently exists, or -1.
				mShowConfig.lut_textureid = lut_texture;
				if (centermark_bitmap_change) {
					if (mShowConfig.centermark_textureid >= 0) {
						GLES30.glDeleteTextures(1, new int[] { mShowConfig.centermark_textureid }, 0);// 删除
						mShowConfig.centermark_textureid = -1;
					}
					mShowConfig.centermark_textureid = ShaderUtil.loadTextureFromBitmap(centermark_bitmap);
					centermark_bitmap_change = false;
				}
				// Cleared before drawing, so onSnapshotFinish reports true only if something sets
				// it during this frame's draw.
				mShowConfig.Snapshot_succeed = false;
				mShowConfig.view_width = width;
				mShowConfig.view_height = height;
				// The VIDEO_RENDER mode reads everything from the config. The other modes take the
				// input's first texture id explicitly: the OES texture, or the Y plane in YUV mode.
				if (mCurrentModeType == MODETYPE.VIDEO_RENDER) {
					mCurrentMode.onDraw(mShowConfig);
				} else {
					mCurrentMode.onDraw(mShowConfig.isyuvinput, mShowConfig, mShowConfig.texIds[0], lut_texture, width, height, mFisheyeParams);// pass lut texture to draw
				}
				// The callback runs on the GL thread after the draw, and only once for each
				// request.
				if (mShowConfig.mRequestSnapshot) {
					mShowConfig.mRequestSnapshot = false;
					if (mCallback != null) {
						mCallback.onSnapshotFinish(mShowConfig.Snapshot_succeed, mShowConfig.mSnapshotFileName);
					}
				}
			}
		}

		// 当SurfaceTexture接收到一桢数据时回调此方法
		@Override
		public void onFrameAvailable(SurfaceTexture surface) {
			synchronized (this) {
				updateSurface = true;
			}
			if (mCallback != null) {
				mCallback.onFrameAvailable();
			}
		}

		/**
		 * The three planes that are uploaded on each frame; the packed overload of setYUVData
		 * allocates direct buffers and the split overload allocates heap buffers.
		 */
		private ByteBuffer dataY;
		private ByteBuffer dataU;
		private ByteBuffer dataV;

		int widthYUV;
		int heightYUV;
		int[] textureIdYUV;

		/**
		 * 16x16 gives 256 luma bytes set to 0 and 128 chroma bytes set to the neutral value 128,
		 * which is 384 bytes in all.
		 */
		private void initYUVData() {
			int width = 16;
			int height = 16;
			byte[] yuv = new byte[width * height / 2 + width * height];

			Arrays.fill(yuv, 0, width * height, (byte) 0); // Y
			Arrays.fill(yuv, width * height, width * height * 3 / 2, (byte) 128); // U and V

			setYUVData(width, height, yuv);
		}

		// planar YUV420: Y plane, then a quarter-size U plane, then a quarter-size V plane. Filled
		// under the renderer lock, so onDrawFrame never uploads a plane that is being refilled.
		public synchronized void setYUVData(int width, int height, byte[] data) {
			this.widthYUV = width;
			this.heightYUV = height;
			// Buffers are reallocated only when the size changes. For 1920x1080, Y takes 2073600
			// bytes, U starts at offset 2073600 and V at 2592000, with 518400 bytes each, so data
			// must hold at least width*height*3/2 bytes or put throws IndexOutOfBoundsException.
			if (this.dataY == null || this.dataY.capacity() != width * height) {
				this.dataY = ByteBuffer.allocateDirect(width * height);
			}
			this.dataY.clear();
			this.dataY.put(data, 0, width * height);
			// Rewinding after put lets glTexImage2D read the plane from its first byte.
			this.dataY.position(0);
			if (this.dataU == null || this.dataU.capacity() != width * height / 4) {
				this.dataU = ByteBuffer.allocateDirect(width * height / 4);
			}
			this.dataU.clear();
			this.dataU.put(data, width * height, width * height / 4);
			this.dataU.position(0);
			if (this.dataV == null || this.dataV.capacity() != width * height / 4) {
				this.dataV = ByteBuffer.allocateDirect(width * height / 4);
			}
			this.dataV.clear();
			this.dataV.put(data, width * height + width * height / 4, width * height / 4);
			this.dataV.position(0);
			// Re-enters the same monitor, which Java allows, to flag the new frame and notify the
			// callback.
			this.onFrameAvailable(null);
		}

		/**
		 * Each buffer is sized to its array, but the upload still uses width/2 by height/2 for
		 * chroma, so each of u and v must hold at least that many bytes.
		 */
		public synchronized void setYUVData(int width, int height, byte[] dataY, byte[] dataU, byte[] dataV) {
			this.widthYUV = width;
			this.heightYUV = height;
			if (this.dataY == null || this.dataY.capacity() != dataY.length) {
				this.dataY = ByteBuffer.allocate(dataY.length);
			}
			this.dataY.clear();
			this.dataY.put(dataY);
			this.dataY.position(0);
			if (this.dataU == null || this.dataU.capacity() != dataU.length) {
				this.dataU = ByteBuffer.allocate(dataU.length);
			}
			this.dataU.clear();
			this.dataU.put(dataU);
			this.dataU.position(0);
			if (this.dataV == null || this.dataV.capacity() != dataV.length) {
				this.dataV = ByteBuffer.allocate(dataV.length);
			}
			this.dataV.clear();
			this.dataV.put(dataV);
			this.dataV.position(0);
			this.onFrameAvailable(null);
		}

		////////////////////////////////////////////////////////////////////////////////////
		// 3D LUT
		public void set3DLUT(boolean enable, Bitmap bitmap) {
			this.lut_enable = enable;
			this.lut_bitmap = bitmap;
			this.lut_change = true;
		}
		

		////////////////////////////////////////////////////////////////////////////////////
		// center mark icon
		public void setCenterMarkIcon(Bitmap bitmap) {
			this.centermark_bitmap = bitmap;
			this.centermark_bitmap_change = true;
		}
	}

	/**
	 * Logs the device's GL ES version, asks for an ES 3 context, wires the gestures to the active
	 * mode, and starts continuous rendering with a SceneRenderer.
	 */
	private void init() {
		{
			ActivityManager am = (ActivityManager) this.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo info = am.getDeviceConfigurationInfo();
			int version = info.reqGlEsVersion;
			// The value packs the major version in the upper 16 bits, so for example 0x30000 means
			// 3.0.
			Log.e("VR360View", "reqGlEsVersion:" + Integer.toHexString(version));
		}
		// 具体使用的GL ES版本,为3.0
		this.setEGLContextClientVersion(3);
		// 创建操纵GLSurfaceView的控制器
		mGestureRecognizer = new GestureRecognizer(getContext(), new GestureRecognizer.SimpleListener() {
			@Override
			public boolean onScroll(float distanceX, float distanceY, float e1x, float e1y) {
				mModelist.get(mCurrentModeType).onScroll(distanceX, distanceY, e1x, e1y);
				return true;
			}

			@Override
			public boolean onScale(float scaleFactor, float x, float y) {
				mModelist.get(mCurrentModeType).onScale(x, y, scaleFactor);
				return true;
			}

			@Override
			public boolean onFling(float velocityX, float velocityY, float x, float y) {
				mModelist.get(mCurrentModeType).onFling(velocityX, velocityY, x, y);
				return true;
			}

			@Override
			public void onActionUp() {
				mModelist.get(mCurrentModeType).onActionUp();
			}
			
			@Override
			public boolean onSingleTapUp(float x, float y) {
				// A single tap goes to performClick, so ordinary click listeners on the view are
				// triggered.
				performClick();
				return true;
			}
			
			@Override
			public boolean onDoubleTap(float x, float y) {
				return mModelist.get(mCurrentModeType).onDoubleTap(x, y);
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Keeping the EGL context across a pause, where the platform supports it, lets the
			// textures survive onPause.
			this.setPreserveEGLContextOnPause(true);
		}
		mRenderer = new SceneRenderer();
		this.setRenderer(mRenderer);
		// 设置渲染模式为主动渲染
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureRecognizer.onTouchEvent(event);
		return true;
	}

	/**
	 * Has an effect only if called before the surface is created.
	 */
	public void setYUVInput(boolean isyuvinput) {
		mShowConfig.isyuvinput = isyuvinput;
	}

	public void set3DLUT(boolean enable, Bitmap bitmap) {
		if (mRenderer == null) {
			return;
		}
		mRenderer.set3DLUT(enable, bitmap);
	}

	
	// 调整亮度、对比度
	public void adjustColor(ADJUSTMODE mode, float value) {
		switch (mode) {
		case BRIGHTNESS:// [-1,1] default:0 
			mShowConfig.brightness = Math.min(Math.max(value, -1f), 1f);// 亮度[-1,1] (0)
			break;
		case CONTRAST:// [0,2] default:1
			mShowConfig.contrast = Math.min(Math.max(value, 0f), 2f);// 对比度 [0,2] (1)
			break;
		case EXPOSURE:// [-2,2] default:0
			mShowConfig.exposure = Math.min(Math.max(value, -2f), 2f);// 曝光[-2,2] (0)
			break;
		case SHARPEN:// [-4,4] default:0
			mShowConfig.sharpen = Math.min(Math.max(value, -4f), 4f);// 锐化[-4,4] (0)
			break;
		default:
			break;
		}
	}
	

	public void setShowMode(SHOWMODE mode) {
		mShowConfig.showmode = mode;// enum class VR360View.SHOWMODE
	}
	
	// 显示直方图及颜色
	public void showHistogram(boolean show) {
		mShowConfig.show_histogram = show;// show histogram
	}
	
	
	// zoom with gesture
	public void enableZoomWithGesture(boolean zoom_with_gesture) {
		mShowConfig.zoom_with_gesture = zoom_with_gesture;// pan zoom with gesture//手势放大、缩小
	}

	// blend center mark icon
	public void setCenterMarkIcon(Bitmap bitmap) {
		mRenderer.setCenterMarkIcon(bitmap);
	}

	public void enableCenterMark(boolean enable) {
		mShowConfig.center_mark = enable;
	}

	/* disable:0 */
	public void setPseudoColor(int mode) {
		mShowConfig.pseudo_color_mode = mode;// 0 is none
	}
	
	/**
	 * 输出描边
	 * 
	 * Default:0
	 * */
	public void setLineframeMark(float linewidth) {
		mShowConfig.lineframe_mark = linewidth;
	}


	/**
	 * Only queues the request; the file name and the result reach onSnapshotFinish after the next
	 * drawn frame.
	 */
	public void snapshot(String filename) {
		synchronized (mRenderer) {
			mShowConfig.mSnapshotFileName=filename;
			mShowConfig.mRequestSnapshot = true;
		}
	}
	
	/**
	 * Reads the current framebuffer through a pixel pack buffer, flips it to top-down rows, scales
	 * it to width by height and writes a JPEG at quality 80. It needs the GL context to be current
	 * and returns false if writing fails.
	 */
	private boolean OpenGLSaveFrame(int width, int height, String outputImageName) {
		
		int mWidth;
		int mHeight;
		int mRowStride;
		int length;
		ByteBuffer mBuffer;
		mWidth = getWidth();
		mHeight = getHeight();
		// A row of RGBA is always a multiple of 4, so the stride is simply width*4; for example, a
		// view 1080 wide gives a stride of 4320.
		mRowStride = (mWidth * 4 + 3) & ~3; // 调整为 4 的倍数
		length = mRowStride * mHeight;
		Log.e("VR360View OpenGLSaveFrame", "width=" + mWidth + ",height=" + mHeight + ",mRowStride=" + mRowStride);
		// 只需生成一个缓冲区ID
		IntBuffer mPboId = IntBuffer.allocate(1);
		// 生成PBO ID 并设置其数值
		GLES30.glGenBuffers(1, mPboId);
		// 绑定缓冲区
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboId.get(0));
		// 设置将PBO中的数据同步用的提示
		GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, length, null, GLES30.GL_STATIC_READ);
		GLES30.glReadPixels(0, 0, mRowStride / 4, mHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0);
		mBuffer = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, length, GLES30.GL_MAP_READ_BIT);
		GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
		GLES30.glDeleteBuffers(1, mPboId);
		mBuffer.rewind();
		BufferedOutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(outputImageName));
			
			final Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);// 8 bit per channel
			bmp.copyPixelsFromBuffer(mBuffer);
			Matrix matrix = new Matrix();
			// flip vertically, then scale to the requested output size
			matrix.postScale(1, -1);
			matrix.postScale((float) width / mWidth, (float) height / mHeight);
			Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, mWidth, mHeight, matrix, true);
			bmp2.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			bmp.recycle();
			bmp2.recycle();
			return true;
		} catch (Exception e) {
			Log.e("VR360View", "OpenGLSaveFrame", e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return false;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		// Releases the GL textures when the surface goes away. The ids are reset to -1 so a later
		// change does not delete them again, and the LUT and the centre mark are loaded anew on the
		// next frame.
		if (mRenderer.oesTexture != null) {
			mRenderer.oesTexture.deleteTexture();
		}
		if (mRenderer.lut_texture >= 0) {
			GLES30.glDeleteTextures(1, new int[] { mRenderer.lut_texture }, 0);// 删除
			mRenderer.lut_texture = -1;
		}
		if (mShowConfig.centermark_textureid >= 0) {
			GLES30.glDeleteTextures(1, new int[] { mShowConfig.centermark_textureid }, 0);// 删除
			mShowConfig.centermark_textureid = -1;
		}
		mRenderer.lut_change = true;
		// Without a bitmap the flag stays false, so the next frame does not load a texture from
		// nothing.
		mRenderer.centermark_bitmap_change = mRenderer.centermark_bitmap != null;
	}

	////////////////////////////////////////////////////////////
	public void setmCallback(Callback mCallback) {
		this.mCallback = mCallback;
	}

	// 投影方式、任意鱼眼、图像畸变
	public void setFisheyeParams(int srcWidth, int srcHeight, int centerX, int centerY, int radius, float[] paramValues) {
		this.mFisheyeParams.srcWidth = srcWidth;
		this.mFisheyeParams.srcHeight = srcHeight;
		this.mFisheyeParams.centerX = centerX;
		this.mFisheyeParams.centerY = centerY;
		this.mFisheyeParams.radius = radius;
		for (int i = 0; i < paramValues.length && i < 5; i++) {
			this.mFisheyeParams.pramK[i] = paramValues[i];
		}
	}

	/**
	 * Reaches only the modes already in the map, so a call made before the surface exists has no
	 * effect and is not remembered.
	 */
	public void setAutoMotion(boolean flag) {
		for (Map.Entry<MODETYPE, AbsMode> entry : mModelist.entrySet()) {
			entry.getValue().setAutoMotion(flag);
		}
	}

	public void changeMode(MODETYPE mode) {// 显示方式设定
		// The type, the mode object and its reset change together under the renderer lock. Before
		// the surface exists there is no mode object yet; onSurfaceCreated picks the type up.
		synchronized (mRenderer) {
			mCurrentModeType = mode;
			mCurrentMode = mModelist.get(mCurrentModeType);
			if (mCurrentMode != null) {
				mCurrentMode.reset();
			}
		}
	}

	// planar YUV420 frame: Y plane followed by U and V planes
	public void setYUVData(int width, int height, byte[] data) {
		mRenderer.setYUVData(width, height, data);
	}

	/**
	 * The arrays are copied into the renderer's buffers under its lock, and the frame is flagged
	 * as new.
	 */
	public void setYUVData(int width, int height, byte[] y, byte[] u, byte[] v) {
		mRenderer.setYUVData(width, height, y, u, v);
	}

	//////////////////////////////////////////////////////////////////////////////
	// image show width
	public void setVideoSize(int width, int height) {
		mShowConfig.video_width = width;
		mShowConfig.video_height = height;
	}

	// keep ratio of show video
	public void setKeepVideoRatio(boolean keepratio) {
		mShowConfig.keep_ratio = keepratio;
	}

	public String version() {
		return "1.0.0";
	}
}
