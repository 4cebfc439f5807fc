/*
 * Plays a locally stored file through the shared playback screen: it sets up the inherited player
 * for non-live playback with the hardware codec off, feeds the 360 view YUV frames, and starts
 * playback only once that view's surface exists.
 */
package com.brinovio.epdriver.activity;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.vr360.VR360View;

public class PlayLocalActivity extends PlayBaseActivity {
	private static final String TAG="PlayLocalActivity";
	public static void start(Context context, String url) {
		PlayBaseActivity.start(context, PlayLocalActivity.class, url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These player settings are applied after super.onCreate, so they rely on the base class
		// having already created simplePlayer and mVR360View.
		simplePlayer.enableHWCodec(false);
		simplePlayer.setForceLiveMode(false);
		simplePlayer.setOutputVideoPacketAndNotDecode(false);
		
		mVR360View.setYUVInput(true);
		mVR360View.setmCallback(new VR360View.Callback() {
			@Override
			public void onSnapshotFinish(boolean isOK, String filepath) {
			}
			@Override
			public void onSurfaceCreated(SurfaceTexture surface) {
				// Playback begins here rather than in onCreate, so no frame is produced before the
				// view has a surface to draw into.
				simplePlayer.play();
			}
			@Override
			public void onFrameAvailable() {
			}
		});
	}

	@Override
	protected boolean isVideo() {
		// True only for a non-null url ending in ".mp4" in any letter case: "a.MP4" gives true,
		// "a.jpg" gives false.
		boolean ret = false;
		if(null != url && url.toLowerCase().endsWith(".mp4"))
		{
			ret = true;
		}
		return ret;
	}

	@Override
	protected void showShare(String imgPath) {
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();
		// The file being played is passed directly as the image to share.
		oks.setImagePath(imgPath);
		oks.show(this);
	}

	@Override
	protected boolean isRealTime() {
		return false;
	}
}
