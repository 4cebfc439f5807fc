/*
 * Shows a local image or video file in a 360 view, with playback controls for video and colour,
 * channel, histogram and lookup-table adjustments. onCreate reads the path and video flag from the
 * intent, builds the title and controls, then creates a SimplePlayer whose callbacks push decoded
 * YUV frames into the view and move the time label and seek bar. Playback starts when the view
 * reports its surface. Frames are drawn only between onResume and onPause through mCanRender.
 * Orientation picks the portrait or fullscreen layout, and in fullscreen the overlay is hidden
 * again by mDisplayTask five seconds after it is shown.
 */
package com.brinovio.epdriver.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.BasicActivity;
import com.brinovio.epdriver.basic.MyApplication;
import com.brinovio.epdriver.lut.LUTListAdapter;
import com.brinovio.epdriver.util.AppHelper;
import com.brinovio.epdriver.util.AppHelper2;
import com.brinovio.epdriver.util.MyLog;
import com.zalmetro.SimplePlayer;
import com.vr360.VR360View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayLocalOldActivity extends BasicActivity implements View.OnClickListener {
	private VR360View mVR360View;
	/**
	 * Set in onResume and cleared in onPause; while false, incoming YUV frames are dropped.
	 */
	private boolean mCanRender = false;
	private TextView tvTime,tvDuration;
	private SeekBar sbPlay;
	private Button btnFullScreen,btnPre,btnPlay,btnNext;
	private boolean fullscreen=false;
	/**
	 * Cleared for 500 ms after a user seek, so that player position reports cannot move the seek
	 * bar during that time.
	 */
	private boolean mCanUpdateTime=true;
	private boolean isvideo=false;
	private SimplePlayer simplePlayer;
	private TextView tvTitle;

	private String url;
	private String title;
	

	/**
	 * The path and the video flag travel as the "url" and "isvideo" extras that onCreate reads
	 * back.
	 */
	public static void start(Context context, String url,boolean isvideo) {
		Intent intent = new Intent(context, PlayLocalOldActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("isvideo", isvideo);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.url = getIntent().getStringExtra("url");
		this.isvideo = getIntent().getBooleanExtra("isvideo", false);
		setContentView(R.layout.activity_play_local_old);
		try{
			File file = new File(this.url);
			// The file name without its last four characters is parsed as a millisecond time:
			// "1500000000000.jpg" gives 1500000000000, which is formatted as a date. A name that
			// does not parse falls back to the raw url.
			title = AppHelper.convertTime2Date(Long.valueOf(file.getName().substring(0, file.getName().length()-4)));
		}catch(Exception e)
		{
			title=url;
		}
		
		findViewById(R.id.btn_fullscreen).setVisibility(View.GONE);
		findViewById(R.id.iv_back).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText(new File(title).getName());
		findViewById(R.id.tv_share).setOnClickListener(this);

		findViewById(R.id.iv_back_fullsreen).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title_fullscreen)).setText(new File(title).getName());
		findViewById(R.id.tv_share_full).setOnClickListener(this);

		btnFullScreen = (Button) findViewById(R.id.btn_fullscreen);
		btnFullScreen.setOnClickListener(this);

		tvTime = (TextView) findViewById(R.id.tv_play_time);
		sbPlay = (SeekBar) findViewById(R.id.sb_play);
		tvDuration = (TextView) findViewById(R.id.tv_total_time);
		btnPre = (Button) findViewById(R.id.btn_pre);
		btnPlay = (Button) findViewById(R.id.btn_play);
		btnNext = (Button) findViewById(R.id.btn_forward);
		btnPre.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		sbPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Changes made by setProgress in onPositionChanged return here, so only a drag by
				// the user causes a seek.
				if(!fromUser)
					return;
				mCanUpdateTime=false;
				// The bar holds a percentage, not milliseconds: progress 25 with a duration of
				// 200000 seeks to 50000.
				long pos = (long)((sbPlay.getProgress()/100.0) * simplePlayer.getDuration());
				simplePlayer.seekto(pos);
				// Position updates are turned back on only after 500 ms, so that reports sent
				// before the seek has taken effect do not pull the thumb back.
				mMainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCanUpdateTime=true;
					}
				},500);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		
		// The playback bar is shown only for video, and the share buttons only for non-video
		// files.
		findViewById(R.id.ll_play_control).setVisibility(isvideo?View.VISIBLE:View.GONE);
		findViewById(R.id.tv_share_full).setVisibility(isvideo?View.GONE:View.VISIBLE);
		findViewById(R.id.tv_share).setVisibility(isvideo?View.GONE:View.VISIBLE);
		
		// createThreadAndHandler comes from BasicActivity. It is called before setFullScreenUI,
		// which uses mMainHandler.
		createThreadAndHandler();
		
		setFullScreenUI(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);

		// The waiting view stays up until onGotFirstYUV reports the first decoded frame.
		showWaiteView(true, true, null);
		
		
		simplePlayer = new SimplePlayer(this);
		simplePlayer.enableHWCodec(false);
		simplePlayer.setForceLiveMode(false);
		simplePlayer.registerCallback(new SimplePlayer.SimplePlayerSimpleCallback() {
			@Override
			public void onDurationChanged(long duration) {
				tvDuration.setText(AppHelper2.convertTime2Date(duration, "HH:mm:ss"));
				// The maximum stays at 100 whatever the duration, because the bar tracks percent
				// played.
				sbPlay.setMax(100);
			}

			@Override
			public void onGotFirstYUV() {
				cancelWaiteView();
			}

			@Override
			public void onError(int errorCode) {

			}

			@Override
			public void onPositionChanged(long position) {
				if(mCanUpdateTime) {
					tvTime.setText(AppHelper2.convertTime2Date(position, "HH:mm:ss"));
					// The position becomes a percentage of the duration: 30000 of 120000 gives
					// progress 25.
					sbPlay.setProgress((int) (position * 100.0 / simplePlayer.getDuration()));
				}
			}

			@Override
			public void onPlayStateChanged(int playState) {
				if(simplePlayer.playing())
					btnPlay.setBackgroundResource(R.drawable.pause);
				else
					btnPlay.setBackgroundResource(R.drawable.play);
			}

			@Override
			public void onYuvData(byte[] yuv, int yuvFormat, int width, int height) {
				if (mCanRender) {
					// The player is given its source before mVR360View is assigned, but frames are
					// only drawn once mCanRender is true in onResume, after onCreate has finished.
					mVR360View.setYUVData(width, height, yuv);
				}
			}
		});
		simplePlayer.setDataSource(url);

		mVR360View = (VR360View) findViewById(R.id.sv_video);
		mVR360View.setYUVInput(true);
		// play() is deferred to onSurfaceCreated so that decoding waits for the render surface.
		mVR360View.setmCallback(new VR360View.Callback() {
			@Override
			public void onSurfaceCreated(SurfaceTexture surface) {
				simplePlayer.play();
			}
			@Override
			public void onFrameAvailable() {

			}
			@Override
			public void onSnapshotFinish(boolean isOK, String filepath) {

			}
		});
		mVR360View.setOnClickListener(this);

		//图像处理
		RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// Each of the five radio buttons in the channel group picks a show mode: full
				// colour, one of red, green or blue, or grey.
				if(group.getId() == R.id.rg_rgb){
					if(checkId == R.id.rb_rgb){
						mVR360View.setShowMode(VR360View.SHOWMODE.RGB);
					}else if(checkId == R.id.rb_r){
						mVR360View.setShowMode(VR360View.SHOWMODE.R);
					}else if(checkId == R.id.rb_g){
						mVR360View.setShowMode(VR360View.SHOWMODE.G);
					}else if(checkId == R.id.rb_b){
						mVR360View.setShowMode(VR360View.SHOWMODE.B);
					}else if(checkId == R.id.rb_y){
						mVR360View.setShowMode(VR360View.SHOWMODE.GRAY);
					}
				}
			}
		};

		SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(seekBar.getId()==R.id.sb_brightness) {
					// Each slider maps onto its own range: brightness from -1 to 1, contrast from
					// 0 to 2, exposure from -2 to 2 and sharpen from -4 to 4. At progress 50,
					// brightness gives 0 and contrast gives 1.
					float value = range(progress, -1.0f, 1.0f);
					mVR360View.adjustColor(VR360View.ADJUSTMODE.BRIGHTNESS, value);
				}else if(seekBar.getId()==R.id.sb_contrast) {
					float value = range(progress, 0.0f, 2.0f);
					mVR360View.adjustColor(VR360View.ADJUSTMODE.CONTRAST, value);
				}else if(seekBar.getId()==R.id.sb_exposure) {
					float value = range(progress, -2.0f, 2.0f);
					mVR360View.adjustColor(VR360View.ADJUSTMODE.EXPOSURE, value);
				}else if(seekBar.getId()==R.id.sb_sharpen) {
					float value = range(progress, -4.0f, 4.0f);
					mVR360View.adjustColor(VR360View.ADJUSTMODE.SHARPEN, value);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			// Maps a progress of 0 to 100 linearly onto min..max: for exposure, progress 75 gives
			// 4 × 0.75 − 2 = 1.0.
			float range(int progress, float min, float max) {
				return (max - min) * progress / 100.0f + min;
			}

			int range(int progress, int min, int max) {
				return progress * (max - min) / 100 + min;
			}
		};

		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.getId()==R.id.cb_colormap){
					// Unchecking the colour-map box removes the lookup table. Checking it sets
					// nothing until a table is picked from the list.
					if(!isChecked) {
						mVR360View.set3DLUT(false, null);
					}
				}else if(buttonView.getId()==R.id.cb_draw_hist){
					mVR360View.showHistogram(isChecked);
				}
			}
		};

		((CheckBox)findViewById(R.id.cb_colormap)).setOnCheckedChangeListener(checkListener);
		((CheckBox)findViewById(R.id.cb_colormap)).setChecked(false);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		RecyclerView rv = (RecyclerView)findViewById(R.id.rv);
		rv.setLayoutManager(mLayoutManager);
		List<LUTListAdapter.LUTModel> dataset = new ArrayList<>();
		// Each entry pairs a label with a drawable holding a lookup-table image.
		dataset.add(new LUTListAdapter.LUTModel("默认", R.drawable.neutral_lut));
		dataset.add(new LUTListAdapter.LUTModel("Amatorka", R.drawable.amatorka));
		dataset.add(new LUTListAdapter.LUTModel("Highkey", R.drawable.highkey));
		dataset.add(new LUTListAdapter.LUTModel("Purity", R.drawable.purity));
		LUTListAdapter adapter = new LUTListAdapter(dataset, this);
		rv.setAdapter(adapter);
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A pick from the list is ignored while the colour-map box is unchecked.
				if(!((CheckBox)findViewById(R.id.cb_colormap)).isChecked()){
					return;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inScaled off, the bitmap keeps its stored pixel size instead of being
				// scaled for screen density.
				options.inScaled = false;
				// The click's id is decoded as the drawable resource id of the chosen table.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), (int)id, options);
				mVR360View.set3DLUT(true, bitmap);
			}
		});

		((SeekBar)findViewById(R.id.sb_brightness)).setOnSeekBarChangeListener(seekListener);
		((SeekBar)findViewById(R.id.sb_contrast)).setOnSeekBarChangeListener(seekListener);
		((SeekBar)findViewById(R.id.sb_exposure)).setOnSeekBarChangeListener(seekListener);
		((SeekBar)findViewById(R.id.sb_sharpen)).setOnSeekBarChangeListener(seekListener);
		((RadioGroup) findViewById(R.id.rg_rgb)).check(R.id.rb_rgb);
		((RadioGroup) findViewById(R.id.rg_rgb)).setOnCheckedChangeListener(radioListener);

		((CheckBox)findViewById(R.id.cb_draw_hist)).setOnCheckedChangeListener(checkListener);
		((CheckBox)findViewById(R.id.cb_draw_hist)).setChecked(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		mCanRender = true;
	}

	@Override
	public void onPause() {
		// Rendering is gated off before the activity pauses, so frames that arrive from then on
		// are not drawn.
		mCanRender = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is stopped only if it has been started, and destroy() always runs afterwards.
		if(simplePlayer.started())
			simplePlayer.stop();
		simplePlayer.destroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_fullscreen:
				// Flips the requested orientation between landscape and portrait. The resulting
				// configuration change then selects the layout.
				if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case R.id.sv_video:
				MyLog.e("fullscreen:"+fullscreen);
				// A tap on the video toggles the overlay only in fullscreen. Showing it schedules
				// the hide in 5000 ms, and hiding it by hand cancels any pending hide.
				if(fullscreen){
					MyLog.e("fullscreen:"+fullscreen);
					if(findViewById(R.id.rl_title_fullsreen).getVisibility()==View.VISIBLE){
						findViewById(R.id.rl_title_fullsreen).setVisibility(View.GONE);
						findViewById(R.id.ll_play_control).setVisibility(View.GONE);
						mMainHandler.removeCallbacks(mDisplayTask);
					}else{
						findViewById(R.id.rl_title_fullsreen).setVisibility(View.VISIBLE);
						// The playback bar comes back only for video. The title bar comes back for
						// any file.
						if(isvideo)
							findViewById(R.id.ll_play_control).setVisibility(View.VISIBLE);
						mMainHandler.postDelayed(mDisplayTask,5*1000);
					}
				}
				break;
			case R.id.iv_back:
			case R.id.iv_back_fullsreen:
				finish();
				break;
			case R.id.btn_play:
				togglePlay();
				break;
			case R.id.tv_share:
			case R.id.tv_share_full:
				showShare();
				break;
			case R.id.btn_forward:

			case R.id.btn_pre:

			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the layout for the new orientation without rebuilding the activity.
		setFullScreenUI(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE);
	}

	private void setFullScreenUI(boolean fullscreen) {
		// This field decides whether a tap on the video toggles the overlay in onClick.
		this.fullscreen = fullscreen;
		if(fullscreen){
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			btnFullScreen.setBackgroundResource(R.drawable.quitfullscreen_icon);
			
			findViewById(R.id.rl_title).setVisibility(View.GONE);
			findViewById(R.id.rl_title_fullsreen).setVisibility(View.VISIBLE);
			if(isvideo)
				findViewById(R.id.ll_play_control).setVisibility(View.VISIBLE);
			
			// In landscape the container takes heightPixels as its width and widthPixels as its
			// height, the reverse of portrait.
			findViewById(R.id.rl_player_container).getLayoutParams().width = MyApplication.mDisplayMetrics.heightPixels;
			findViewById(R.id.rl_player_container).getLayoutParams().height = MyApplication.mDisplayMetrics.widthPixels;
			
			// The fullscreen overlay starts visible and hides itself after five seconds.
			mMainHandler.postDelayed(mDisplayTask,5*1000);
		}else{
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			btnFullScreen.setBackgroundResource(R.drawable.fullscreen_icon);
			
			findViewById(R.id.rl_title).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_title_fullsreen).setVisibility(View.GONE);
			findViewById(R.id.ll_play_control).setVisibility(View.GONE);
			
			findViewById(R.id.rl_player_container).getLayoutParams().width = MyApplication.mDisplayMetrics.widthPixels;
			// In portrait the container fills the width at roughly 16:9: a width of 1080 gives a
			// height of 606.
			findViewById(R.id.rl_player_container).getLayoutParams().height = (int)(MyApplication.mDisplayMetrics.widthPixels/1.78);
			
			// Leaving fullscreen cancels any pending hide, so that it cannot act on the portrait
			// layout.
			mMainHandler.removeCallbacks(mDisplayTask);
		}
	}

	Runnable mDisplayTask = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.rl_title_fullsreen).setVisibility(View.GONE);
			findViewById(R.id.ll_play_control).setVisibility(View.GONE);

			// Drops any other pending post of this task, so repeated shows do not lead to extra
			// hides.
			mMainHandler.removeCallbacks(mDisplayTask);
		}
	};
	
	private void togglePlay(){
		// Pauses when the player reports it is playing, and otherwise plays. The button image
		// follows through onPlayStateChanged.
		if(simplePlayer.playing()){
			simplePlayer.pause();
		}else{

			simplePlayer.play();
		}
	}
	
	private void showShare() {
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();
        // The local path is shared as an image. The share buttons are hidden for video.
        oks.setImagePath(url);
        oks.show(this);
	}
}
