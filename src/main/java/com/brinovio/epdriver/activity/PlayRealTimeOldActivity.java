/*
 * Plays a live stream from the URL in the launch intent inside a VR360View and offers snapshot,
 * recording, colour-adjustment and lookup-table controls. SimplePlayer is told to hand out
 * undecoded video packets, and onVideoPacketData pushes them into an H264DeCoder. That decoder is
 * built only when the view reports its SurfaceTexture, and play() is called only there, right
 * after init(). Snapshots, colour settings and LUTs act directly on the VR360View, while recording
 * goes through SimplePlayer. The main handler runs two tasks: one hides the overlay controls five
 * seconds after they are shown, and one blinks the recording dot.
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
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.BasicActivity;
import com.brinovio.epdriver.basic.MyApplication;
import com.brinovio.epdriver.basic.MyConfiguration;
import com.brinovio.epdriver.lut.LUTListAdapter;
import com.brinovio.epdriver.util.AppHelper2;
import com.brinovio.epdriver.util.H264DeCoder;
import com.brinovio.epdriver.util.MyLog;
import com.brinovio.epdriver.util.MyToast;
import com.zalmetro.SimplePlayer;
import com.vr360.VR360View;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PlayRealTimeOldActivity extends BasicActivity implements View.OnClickListener {

    private ImageView ivRec;
    private ImageView ivPic;
    private TextView tvRecord;
    private Button btnFullScreen;
    private SimplePlayer simplePlayer;
    private VR360View mVR360View;

    /**
     * Set to true in onResume and back to false in onPause, so it is true only while the activity
     * is in the foreground.
     */
    private boolean mCanRender = false;
    /**
     * Holds the last value passed to setFullScreenUI; a tap on the video toggles the overlays only
     * while this is true.
     */
    private boolean fullscreen = false;

    /**
     * Read from the "url" extra; it is shown in both title bars and passed to SimplePlayer as its
     * data source.
     */
    private String url;
    private TextView tvTitle;

    /**
     * Builds the launch intent under the same "url" key that onCreate reads back, so the two must
     * stay in step.
     */
    public static void start(Context context, String url) {
        Intent starter = new Intent(context, PlayRealTimeOldActivity.class);
        starter.putExtra("url", url);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置屏幕保持常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        url = getIntent().getStringExtra("url");

        setContentView(R.layout.activity_play_realtime_old);

        // The full-screen button is hidden from the start, so its onClick branch is reached only
        // if something makes it visible again.
        findViewById(R.id.btn_fullscreen).setVisibility(View.GONE);

        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(url);
        findViewById(R.id.tv_setting).setOnClickListener(this);

        findViewById(R.id.iv_back_fullsreen).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title_fullscreen)).setText(url);
        findViewById(R.id.tv_setting_fullscreen).setOnClickListener(this);
        // btnFullScreen must be assigned before setFullScreenUI runs below, because that method
        // sets this button's background in both branches.
        btnFullScreen = (Button) findViewById(R.id.btn_fullscreen);
        btnFullScreen.setOnClickListener(this);
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.btn_photo).setOnClickListener(this);
        ivPic = (ImageView) findViewById(R.id.iv_photo);
        ivPic.setVisibility(View.GONE);
        ivPic.setOnClickListener(this);
        ivRec = (ImageView) findViewById(R.id.iv_rec);
        tvRecord = (TextView) findViewById(R.id.tv_rec_time);
        ((View) tvRecord.getParent()).setVisibility(View.GONE);

        createThreadAndHandler();
        // Applies the layout for the orientation the activity starts in; later changes go through
        // onConfigurationChanged.
        setFullScreenUI(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        showWaiteView(true, true, null);

        simplePlayer = new SimplePlayer(this);
        simplePlayer.enableHWCodec(true);
        simplePlayer.setForceLiveMode(true);

        // In this mode the player delivers compressed packets through onVideoPacketData, and
        // decoding and display are left to mH264DeCoder.
        simplePlayer.setOutputVideoPacketAndNotDecode(true);

        simplePlayer.registerCallback(new SimplePlayer.SimplePlayerSimpleCallback() {
            @Override
            public void onVideoPacketData(byte[] buffer, int size, int width, int height, boolean isKeyFrame, long timestamp) {
                // The wait dialog is closed on the first packet, and the dismissal is posted to
                // the UI thread; later packets skip this once the dialog is no longer showing.
                if(mWaiteDialog.isShowing()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelWaiteView();
                        }
                    });
                }
                // Wraps the packet without copying it and passes on the timestamp and key-frame
                // flag so the decoder can order and start frames.
                mH264DeCoder.pushBuffer(ByteBuffer.wrap(buffer), timestamp, isKeyFrame);
            }

            @Override
            public void onRecPositionChanged(final long recPosition) {
                tvRecord.setText(AppHelper2.convertTime2Date(recPosition, "正在录像: mm:ss"));
            }

            @Override
            public void onError(int errorCode) {
                // Any player error shows a toast, closes the wait dialog and ends the activity;
                // onDestroy then stops the player and disposes the decoder.
                MyToast.showToastShort("播放失败！");
                cancelWaiteView();
                finish();
            }

            //回调解码后的yuv数据
            @Override
            public void onYuvData(byte[] yuv, int format, int width, int height) {

            }

            @Override
            public void onGotFirstYUV() {
                cancelWaiteView();
            }
        });

        simplePlayer.setDataSource(url);

        mVR360View = (VR360View) findViewById(R.id.sv_video);
        mVR360View.setmCallback(new VR360View.Callback() {
            @Override
            public void onSurfaceCreated(SurfaceTexture surfaceTexture) {
                // The decoder renders into the view's SurfaceTexture, so it can only be created
                // here; until then mH264DeCoder stays null.
                mH264DeCoder = new H264DeCoder(PlayRealTimeOldActivity.this, surfaceTexture);
                mH264DeCoder.init();

                // Playback starts only after init(), so the packet callback finds a ready decoder.
                simplePlayer.play();
            }

            @Override
            public void onFrameAvailable() {

            }

            @Override
            public void onSnapshotFinish(final boolean succeed, final String filepath) {
                // Posted to the main handler because it updates views.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(succeed){
                            MyToast.showToastShort("拍照成功");
                            // On success the thumbnail shows the saved file and keeps its path as
                            // a tag, which the iv_photo click opens; the thumbnail is hidden again
                            // after 5000 ms.
                            ivPic.setImageBitmap(BitmapFactory.decodeFile(filepath));
                            ivPic.setVisibility(View.VISIBLE);
                            ivPic.setTag(filepath);
                            mMainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ivPic.setVisibility(View.GONE);
                                }
                            }, 5000);
                        }else{
                            MyToast.showToastShort("拍照失败");
                        }
                    }
                });
            }
        });
        mVR360View.setOnClickListener(this);


        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only rg_rgb is handled: each radio button picks a channel display mode, and rb_y
                // selects the grayscale mode.
                if(group.getId() == R.id.rg_rgb){
                    if (checkedId == R.id.rb_rgb) {
                        mVR360View.setShowMode(VR360View.SHOWMODE.RGB);
                    }else if (checkedId == R.id.rb_r) {
                        mVR360View.setShowMode(VR360View.SHOWMODE.R);
                    }else if (checkedId == R.id.rb_g) {
                        mVR360View.setShowMode(VR360View.SHOWMODE.G);
                    }else if (checkedId == R.id.rb_b) {
                        mVR360View.setShowMode(VR360View.SHOWMODE.B);
                    }else if (checkedId == R.id.rb_y) {
                        mVR360View.setShowMode(VR360View.SHOWMODE.GRAY);
                    }
                }
            }
        };

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            // Maps a 0..100 progress linearly onto min..max, so 0 gives min, 100 gives max and 50
            // gives the midpoint.
            int range(int progress, int min, int max){
                return (max - min) * progress / 100 + min;
            }
            // Float version used by all four seek bars; for exposure (-2, 2) a progress of 25
            // gives 4 * 25 / 100 - 2 = -1.0.
            float range(int progress, float min, float max){
                return ((max - min) * progress / 100.0f + min);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(seekBar.getId() == R.id.sb_brightness){
                    // Brightness spans -1..1, so progress 50 gives 0.0.
                    float brightness = range(progress, -1.0f, 1.0f);
                    mVR360View.adjustColor(VR360View.ADJUSTMODE.BRIGHTNESS, brightness);
                }else if(seekBar.getId() == R.id.sb_contrast){
                    // Contrast spans 0..2, so progress 50 gives 1.0.
                    float contrast = range(progress, 0.0f, 2.0f);
                    mVR360View.adjustColor(VR360View.ADJUSTMODE.CONTRAST, contrast);
                }else if(seekBar.getId() == R.id.sb_exposure){
                    float exposure = range(progress, -2.0f, 2.0f);
                    mVR360View.adjustColor(VR360View.ADJUSTMODE.EXPOSURE, exposure);
                }else if(seekBar.getId() == R.id.sb_sharpen){
                    // Sharpness spans -4..4, so progress 75 gives 8 * 0.75 - 4 = 2.0.
                    float sharpness = range(progress, -4.0f, 4.0f);
                    mVR360View.adjustColor(VR360View.ADJUSTMODE.SHARPEN, sharpness);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };

        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.getId() == R.id.cb_colormap){
                    // Unchecking turns the LUT off with a null bitmap, while checking applies
                    // nothing until a list item is picked.
                    if(!isChecked){
                        mVR360View.set3DLUT(false, null);
                    }
                }else if(buttonView.getId() == R.id.cb_draw_hist){
                    mVR360View.showHistogram(isChecked);
                }
            }
        };

        ((CheckBox)findViewById(R.id.cb_colormap)).setOnCheckedChangeListener(checkedListener);
        ((CheckBox)findViewById(R.id.cb_colormap)).setChecked(false);
        // Horizontal list of LUT images; the first entry is the neutral table.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(linearLayoutManager);
        List<LUTListAdapter.LUTModel> luts = new ArrayList<>();
        luts.add(new LUTListAdapter.LUTModel("默认", R.drawable.neutral_lut));
        luts.add(new LUTListAdapter.LUTModel("Amatorka", R.drawable.amatorka));
        luts.add(new LUTListAdapter.LUTModel("Highkey", R.drawable.highkey));
        luts.add(new LUTListAdapter.LUTModel("Purity", R.drawable.purity));
        LUTListAdapter adapter = new LUTListAdapter(luts, this);
        rv.setAdapter(adapter);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // LUT picks are ignored while the colour-map box is unchecked, which keeps the
                // view's LUT in step with that box.
                if(!((CheckBox)findViewById(R.id.cb_colormap)).isChecked()){
                    return ;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Keeps the resource at its stored pixel size instead of scaling it to the screen
                // density.
                options.inScaled = false;   // Disable Android's default image scaling
                // The item id is treated as a drawable resource id, so the adapter must report
                // each model's drawable as the item id.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), (int)id, options);
                mVR360View.set3DLUT(true, bitmap);
            }
        });

        ((SeekBar)findViewById(R.id.sb_brightness)).setOnSeekBarChangeListener(seekListener);
        ((SeekBar)findViewById(R.id.sb_contrast)).setOnSeekBarChangeListener(seekListener);
        ((SeekBar)findViewById(R.id.sb_exposure)).setOnSeekBarChangeListener(seekListener);
        ((SeekBar)findViewById(R.id.sb_sharpen)).setOnSeekBarChangeListener(seekListener);

        ((RadioGroup)findViewById(R.id.rg_rgb)).check(R.id.rb_rgb);
        ((RadioGroup)findViewById(R.id.rg_rgb)).setOnCheckedChangeListener(listener);

        ((CheckBox)findViewById(R.id.cb_draw_hist)).setOnCheckedChangeListener(checkedListener);
        ((CheckBox)findViewById(R.id.cb_draw_hist)).setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCanRender = true;
    }

    @Override
    public void onPause() {
        mCanRender = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.e("simplePlayer.stop StopRec");
        // Stops the player only if it was started, and disposes the decoder only if a surface ever
        // arrived to create it.
        if(simplePlayer.started()){
            simplePlayer.stop();
        }
        simplePlayer.destroy();
        if(mH264DeCoder != null){
            mH264DeCoder.dispose();
        }
    }

    @Override
    public void onClick(View view) {
        MyLog.e("onClick");
        switch (view.getId()){
            case R.id.btn_photo:
                // The timestamp in milliseconds makes each file name unique; the outcome comes
                // back through onSnapshotFinish.
                String pngPath = MyConfiguration.PATH_CACHE_IMAGE + System.currentTimeMillis() + ".jpg";
                mVR360View.snapshot(pngPath);
                // Removing the pending hide task before reposting restarts the five-second
                // countdown for the button bar.
                mMainHandler.removeCallbacks(mDisplayTask);
                findViewById(R.id.ll_btns).setVisibility(View.VISIBLE);
                mMainHandler.postDelayed(mDisplayTask, 5000);
                break;

            case R.id.btn_record:
                if(!simplePlayer.isRecording()){
                    String path = MyConfiguration.PATH_CACHE_VIDEO + System.currentTimeMillis() + ".mp4";
                    // Starts recording to a timestamped .mp4 path; the blink task begins right
                    // after and runs while isRecording() stays true.
                    simplePlayer.startRec(path, 0);
                    ((View)tvRecord.getParent()).setVisibility(View.VISIBLE);
                    tvRecord.setText("正在录像: 00:00");
                    MyToast.showToastShort("开始录制");
                    mMainHandler.post(mRecRedDotTask);
                }else{
                    // Stopping runs on a worker thread, and the toast is posted back to the UI
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The position is read before stopRec(); a result above zero is
                            // reported as a finished recording, otherwise as a failure.
                            final long duration = simplePlayer.getRecPosition();
                            simplePlayer.stopRec();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((View)tvRecord.getParent()).setVisibility(View.GONE);
                                    MyToast.showToastShort(duration > 0 ? "结束录制":"录制失败");
                                }
                            });
                        }
                    }).start();
                }
                mMainHandler.removeCallbacks(mDisplayTask);
                findViewById(R.id.ll_btns).setVisibility(View.VISIBLE);
                mMainHandler.postDelayed(mDisplayTask, 5000);
                break;

            case R.id.btn_fullscreen:
                // Toggles the requested orientation; the layout itself switches in setFullScreenUI
                // when the change reaches onConfigurationChanged.
                if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;

            case R.id.iv_back_fullsreen:
            case R.id.iv_back:
                finish();
                break;

            case R.id.iv_photo:
                // The tag is set only after a successful snapshot, so a tap before then does
                // nothing.
                if(view.getTag() != null && view.getTag() instanceof String){
                    PlayLocalOldActivity.start(this, (String) view.getTag(), false);
                }
                break;

            case R.id.sv_video:
                MyLog.e("fullscreen:" + fullscreen);
                // Taps on the video toggle the title bar and buttons only in full screen; showing
                // them also schedules the five-second hide.
                if(fullscreen){
                    MyLog.e("fullscreen:" + fullscreen);
                    if(findViewById(R.id.rl_title_fullsreen).getVisibility() == View.VISIBLE){
                        findViewById(R.id.rl_title_fullsreen).setVisibility(View.GONE);
                        findViewById(R.id.ll_btns).setVisibility(View.GONE);
                        mMainHandler.removeCallbacks(mDisplayTask);
                    }else{
                        findViewById(R.id.rl_title_fullsreen).setVisibility(View.VISIBLE);
                        findViewById(R.id.ll_btns).setVisibility(View.VISIBLE);
                        mMainHandler.postDelayed(mDisplayTask, 5000);
                    }
                }
                break;



            default:
                break;
        }
    }

    Runnable mDisplayTask = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.rl_title_fullsreen).setVisibility(View.GONE);
            findViewById(R.id.ll_btns).setVisibility(View.GONE);
            // Clears any other pending copies of this task, so several postings hide the overlays
            // only once.
            mMainHandler.removeCallbacks(mDisplayTask);
        }
    };

    Runnable mRecRedDotTask = new Runnable() {
        @Override
        public void run() {
            // Flips the dot's visibility every 500 ms and stops rescheduling once the player
            // reports that recording has ended.
            ivRec.setVisibility(ivRec.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            if(simplePlayer.isRecording()){
                mMainHandler.postDelayed(mRecRedDotTask, 500);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setFullScreenUI(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    //全屏或者竖屏
    private void setFullScreenUI (boolean isFullscreen){
        // Stores the mode for the video-tap handler before changing the window flags and layout.
        this.fullscreen = isFullscreen;
        if(isFullscreen){
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            btnFullScreen.setBackgroundResource(R.drawable.quitfullscreen_icon);
            findViewById(R.id.rl_title).setVisibility(View.GONE);
            findViewById(R.id.rl_title_fullsreen).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_btns).setVisibility(View.VISIBLE);
            // Landscape swaps the stored metrics, so with 1080 x 1920 metrics the container
            // becomes 1920 wide and 1080 high.
            findViewById(R.id.rl_player_container).getLayoutParams().width = MyApplication.mDisplayMetrics.heightPixels;
            findViewById(R.id.rl_player_container).getLayoutParams().height = MyApplication.mDisplayMetrics.widthPixels;
            // Full screen shows the overlays and schedules mDisplayTask to hide them after 5000
            // ms.
            mMainHandler.postDelayed(mDisplayTask, 5000);
        }else{
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            btnFullScreen.setBackgroundResource(R.drawable.fullscreen_icon);
            findViewById(R.id.rl_title).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_title_fullsreen).setVisibility(View.GONE);
            findViewById(R.id.ll_btns).setVisibility(View.GONE);
            findViewById(R.id.rl_player_container).getLayoutParams().width = MyApplication.mDisplayMetrics.widthPixels;
            // Portrait keeps about a 16:9 box, so a width of 1080 gives a height of 1080 / 1.78,
            // about 606.7, cast down to 606.
            findViewById(R.id.rl_player_container).getLayoutParams().height = (int) (MyApplication.mDisplayMetrics.widthPixels / 1.78);
            // Cancels a pending hide so it cannot act on the portrait layout.
            mMainHandler.removeCallbacks(mDisplayTask);
        }
    }

    /**
     * Created in onSurfaceCreated, fed by onVideoPacketData and disposed in onDestroy; it is null
     * until the surface exists.
     */
    H264DeCoder mH264DeCoder = null;
}
