/*
 * Plays a stream or file from the "url" extra and draws it in a VR360View with overlays and colour
 * controls. SimplePlayer delivers compressed video packets, which are pushed into an H264DeCoder
 * that renders onto the view's SurfaceTexture; frames that arrive as YUV go to the view directly.
 * Playback starts only once the view reports its surface, because the decoder is built there.
 * Player callbacks, click handlers and changeConnectStatus share the mConnected flag, which picks
 * between the connecting, timeout and disconnect dialogs. The control bar hides itself 5 seconds
 * after the last interaction, and subclasses choose live or file behaviour through isRealTime,
 * isVideo and showShare.
 */
package com.brinovio.epdriver.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.BasicActivity;
import com.brinovio.epdriver.basic.MyConfiguration;
import com.brinovio.epdriver.lut.AutoSignalHelper;
import com.brinovio.epdriver.lut.FunButton;
import com.brinovio.epdriver.util.AppHelper2;
import com.brinovio.epdriver.util.FileHelper;
import com.brinovio.epdriver.util.H264DeCoder;
import com.brinovio.epdriver.util.MemoryHelper;
import com.brinovio.epdriver.util.MyLog;
import com.brinovio.epdriver.util.MyToast;
import com.zalmetro.SimplePlayer;
import com.zalmetro.SimplePlayer.SimplePlayerSimpleCallback;
import com.vr360.VR360View;
import com.vr360.VR360View.ADJUSTMODE;

import java.nio.ByteBuffer;

/**
 * Listens to its own buttons, check boxes and seek bars, and routes each event by view id in
 * onClick, onCheckedChanged and onProgressChanged.
 */
public class PlayBaseActivity extends BasicActivity implements OnClickListener, OnCheckedChangeListener, OnSeekBarChangeListener {

    private static final String TAG = "PlayBaseActivity";
    /**
     * Top control bar; mDisplayTask hides it, and a tap on the video shows or hides it.
     */
    protected View llPlayContrlView;
    /**
     * Colour adjustment panel; the settings button toggles it, and the delete icon, the lock
     * toggle and hiding the bar by a tap all close it.
     */
    protected View rlAdjustColor;
    protected ImageView wifiSignal;
    protected TextView tvRecordTime;
    protected TextView tvPlayTime;
    protected TextView tvTotalTime;
    protected VR360View mVR360View;
    protected SimplePlayer simplePlayer;
    protected String url;
    /**
     * True between onPause and onResume; protected so subclasses can read it.
     */
    protected boolean mPasued = false;
    /**
     * Stays null until the view's surface exists, so onDestroy checks it before disposing.
     */
    H264DeCoder mH264DeCoder = null;
    private FunButton fbLineFrame;
    private FunButton fbPseudoColor;
    private FunButton fbSColor;
    private FunButton fbRGB;
    private FunButton fbLUT3d;
    /**
     * Built together on the first call to changeConnectStatus, which shows at most one of them at
     * a time.
     */
    private Dialog mConnectingDialog, mTimeoutDialog, mDisconnectDialog;
    /**
     * Playback position as a percentage of the duration, 0 to 100.
     */
    SeekBar sbPlay;
    /**
     * False until the first packet or frame arrives; onError reads it to report a drop (true) or a
     * timeout (false).
     */
    boolean mConnected = false;
    /**
     * Cleared for 500 ms after the user seeks, so position callbacks don't pull the bar back to
     * the old place while the seek takes effect.
     */
    private boolean mCanUpdateTime = true;
    /**
     * Hides the control bar; posted with a 5000 ms delay and reposted by restartHideTime.
     */
    Runnable mDisplayTask = new Runnable() {
        @Override
        public void run() {
            llPlayContrlView.setVisibility(View.GONE);
            mMainHandler.removeCallbacks(mDisplayTask);
        }
    };

    /**
     * Launches class c, which is expected to be this activity or a subclass, with the url under
     * the "url" key that onCreate reads back.
     */
    public static void start(Context context, Class c, String url) {


        Intent intent = new Intent(context, c);

        intent.putExtra("url", url);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        url = getIntent().getStringExtra("url");

        setContentView(R.layout.activity_play);

        llPlayContrlView = findViewById(R.id.ll_play_control);
        wifiSignal = findViewById(R.id.iv_wifi);
        // The signal icon only applies to live streams.
        wifiSignal.setVisibility(isRealTime() ? View.VISIBLE : View.GONE);
        tvRecordTime = findViewById(R.id.tv_record_time);
        // Stays hidden until a recording starts.
        tvRecordTime.setVisibility(View.GONE);
        tvPlayTime = findViewById(R.id.tv_play_time);
        tvTotalTime = findViewById(R.id.tv_total_time);

        rlAdjustColor = findViewById(R.id.rl_adjustcolor);
        rlAdjustColor.setVisibility(View.GONE);
        findViewById(R.id.iv_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rlAdjustColor.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_lock).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        if (isRealTime()) {
            ((CheckBox) findViewById(R.id.cb_auto_signal_channel)).setOnCheckedChangeListener(this);
        } else {
            findViewById(R.id.cb_auto_signal_channel).setVisibility(View.GONE);
        }
        ((CheckBox) findViewById(R.id.cb_luminance_hist)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.cb_center_mark)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.cb_gesture)).setOnCheckedChangeListener(this);

        // Each addData pairs an icon with a value; for this button the value comes back through
        // getData and is cast to Float, so every entry must carry a float.
        fbLineFrame = (FunButton) findViewById(R.id.cb_lineframe_mark);
        fbLineFrame.setOnCheckedChangeListener(this);
        // Entry 0 passes 0 to setLineframeMark; the later entries pass ratios from 0.618 to 0.9.
        fbLineFrame.addData(R.drawable.lineframe_mark, 0f);
        fbLineFrame.addData(R.drawable.lineframe_mark_1, 0.618f);// 黄金比例
        fbLineFrame.addData(R.drawable.lineframe_mark_2, 0.7f);
        fbLineFrame.addData(R.drawable.lineframe_mark_3, 0.8f);
        fbLineFrame.addData(R.drawable.lineframe_mark_4, 0.9f);

        fbPseudoColor = (FunButton) findViewById(R.id.cb_pseudo_color);
        fbPseudoColor.setOnCheckedChangeListener(this);
        // The handler only checks whether the index is zero, so the second arguments here are
        // never read.
        fbPseudoColor.addData(R.drawable.pseudo_color, 0);
        fbPseudoColor.addData(R.drawable.pseudo_color, 0);

        fbSColor = (FunButton) findViewById(R.id.cb_single_color);
        fbSColor.setOnCheckedChangeListener(this);
        fbSColor.addData(R.drawable.single_color, 0);
        fbSColor.addData(R.drawable.single_color, 0);

        // The index of these four entries goes to SHOWMODE.getModeByIndex, so their order must
        // match that mapping.
        fbRGB = (FunButton) findViewById(R.id.cb_rgb_color);
        fbRGB.setOnCheckedChangeListener(this);
        fbRGB.addData(R.drawable.rgb_all, 0);
        fbRGB.addData(R.drawable.rgb_r, 0);
        fbRGB.addData(R.drawable.rgb_g, 0);
        fbRGB.addData(R.drawable.rgb_b, 0);

        fbLUT3d = (FunButton) findViewById(R.id.cb_lut_3d);
        fbLUT3d.setOnCheckedChangeListener(this);
        // Here the second argument is the raw resource of a LUT image, which is decoded when the
        // index is non-zero. Entry 0 is never decoded, because index 0 turns the LUT off instead.
        fbLUT3d.addData(R.drawable.lut_3d, R.drawable.neutral_lut);
        fbLUT3d.addData(R.drawable.lut_3d_1, R.drawable.lut_1);
        fbLUT3d.addData(R.drawable.lut_3d_2, R.drawable.lut_2);
        fbLUT3d.addData(R.drawable.lut_3d_3, R.drawable.lut_3);

        ((SeekBar) findViewById(R.id.sb_luminance)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.sb_contrast)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.sb_exposure)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.sb_sharpen)).setOnSeekBarChangeListener(this);
        sbPlay = (SeekBar) findViewById(R.id.sb_play);
        sbPlay.setOnSeekBarChangeListener(this);

        // Live mode shows capture and record and hides sharing and the seek row. File mode hides
        // both capture buttons, shows the seek row only for video and shows share only for
        // non-video.
        if (isRealTime()) {
            findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_record).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_share).setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_play_sb).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_camera).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_record).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_share).setVisibility(isVideo() ? View.INVISIBLE : View.VISIBLE);
            findViewById(R.id.ll_play_sb).setVisibility(isVideo() ? View.VISIBLE : View.GONE);
        }

        // Runs before the connecting dialog is shown and before any task is posted to mMainHandler
        // below.
        createThreadAndHandler();

        // The connecting dialog stays up until the first frame or an error switches the state.
        changeConnectStatus(ConnStatus.Connecting);

        mVR360View = findViewById(R.id.sv_video);
        mVR360View.setCenterMarkIcon(BitmapFactory.decodeResource(getResources(), R.drawable.center_mark));
        mVR360View.setmCallback(new VR360View.Callback() {

            @Override
            public void onSurfaceCreated(SurfaceTexture st) {

                // The decoder renders into the view's texture, and play is called only here, so
                // playback cannot start before a decoder exists for pushBuffer.
                mH264DeCoder = new H264DeCoder(PlayBaseActivity.this, st);
                mH264DeCoder.init();

                simplePlayer.play();

            }

            @Override
            public void onSnapshotFinish(final boolean succed, String path) {
                // Posted to the main handler so the dialog and toast run on the UI thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!succed) {
                            // Free space below 5 * 1024 * 1024 (5,242,880) as reported by
                            // MemoryHelper selects the no-space message instead of the generic
                            // failure.
                            if (MemoryHelper.getAvailableExternalMemorySize() < 5 * 1024 * 1024) {
                                showMyDialog(true, R.string.capture_failed_nospace, R.drawable.icon_warnning);
                            } else {
                                showMyDialog(true, R.string.capture_failed, R.drawable.icon_warnning);
                            }
                        } else {
                            // Rescans the image cache folder, where btn_camera saves its
                            // snapshots.
                            FileHelper.scanFile(MyConfiguration.PATH_CACHE_IMAGE);
                            MyToast.showToastShort(R.string.capture_succed);
                        }
                    }
                });
            }

            @Override
            public void onFrameAvailable() {
            }

        });
        // Taps on the video reach onClick under the sv_video case.
        mVR360View.setOnClickListener(this);
        // Histogram overlay starts off; cb_luminance_hist turns it on.
        mVR360View.showHistogram(false);
        mVR360View.setKeepVideoRatio(true);

        // Hardware decoding and forced live mode are enabled. Because packets are output
        // undecoded, video normally arrives through onVideoPacketData and goes to mH264DeCoder.
        simplePlayer = new SimplePlayer(this);
        simplePlayer.enableHWCodec(true);
        simplePlayer.setForceLiveMode(true);
        simplePlayer.setOutputVideoPacketAndNotDecode(true);
        simplePlayer.setDataSource(url);
        simplePlayer.registerCallback(new SimplePlayerSimpleCallback() {
            @Override
            public void onVideoPacketData(byte[] data, int len, int width, int height, boolean isIFrame, long timestamp) {
                // Zero sizes from a callback are ignored, so the view keeps its last known size.
                if (width > 0 && height > 0) {
                    mVR360View.setVideoSize(width, height);
                }
                // On the first packet the state change is queued to the UI thread, and the flag is
                // set at once so later packets don't queue it again.
                if (!mConnected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeConnectStatus(ConnStatus.Connected);
                        }
                    });
                    mConnected = true;
                }
                // ByteBuffer.wrap shares the callback's array rather than copying it.
                mH264DeCoder.pushBuffer(ByteBuffer.wrap(data), timestamp, isIFrame);
            }

            @Override
            public void onYuvData(byte[] data, int format, int width, int height) {
                if (width > 0 && height > 0) {
                    mVR360View.setVideoSize(width, height);
                }
                if (!mConnected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeConnectStatus(ConnStatus.Connected);
                        }
                    });
                    mConnected = true;
                }
                Log.e(TAG, "onYuvData");
                mVR360View.setYUVData(width, height, data);
            }

            @Override
            public void onRecPositionChanged(long time) {
                // Shown as minutes and seconds, e.g. 75000 ms gives "01:15".
                tvRecordTime.setText(AppHelper2.convertTime2Date(time, "mm:ss"));
            }

            @Override
            public void onError(int errorCode) {
                // An error before any frame counts as a timeout; an error after frames have
                // arrived counts as a disconnect.
                changeConnectStatus(mConnected ? ConnStatus.Disconnect : ConnStatus.TimeOut);
            }

            @Override
            public void onGotFirstYUV() {
                // Unlike the data callbacks, this one calls changeConnectStatus directly without
                // posting to the UI thread.
                mConnected = true;
                changeConnectStatus(ConnStatus.Connected);
            }

            @Override
            public void onPositionChanged(long ms) {
                // Only non-live video updates the time and bar, and only outside the seek window.
                // Example: 30000 ms of a 120000 ms file gives progress 25.
                if (mCanUpdateTime && !isRealTime() && isVideo()) {
                    tvPlayTime.setText(AppHelper2.convertTime2Date(ms, "HH:mm:ss"));
                    sbPlay.setProgress((int) (ms * 100.0 / simplePlayer.getDuration()));
                }
            }

            @Override
            public void onDurationChanged(long ms) {
                if (!isRealTime() && isVideo()) {
                    tvTotalTime.setText(AppHelper2.convertTime2Date(ms, "HH:mm:ss"));
                    // The maximum is fixed at 100 because progress is stored as a percentage, not
                    // in milliseconds.
                    sbPlay.setMax(100);
                }
            }
        });

        // First automatic hide of the control bar, 5 seconds after creation.
        mMainHandler.postDelayed(mDisplayTask, 5000);

// 准备隐藏的功能
        findViewById(R.id.cb_auto_signal_channel).setVisibility(View.GONE);
        // These lines run last, so they override the mode-based visibility set above: the
        // auto-signal and 3D LUT controls are gone and share is invisible in every mode.
        findViewById(R.id.cb_lut_3d).setVisibility(View.GONE);
        findViewById(R.id.btn_share).setVisibility(View.INVISIBLE);
    }

    /**
     * Removing the task before posting leaves a single pending hide, due 5 seconds from now.
     */
    private void restartHideTime() {
        mMainHandler.removeCallbacks(mDisplayTask);
        mMainHandler.postDelayed(mDisplayTask, 5000);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPasued = false;
    }

    @Override
    public void onPause() {
        mPasued = true;
        super.onPause();
    }

    /**
     * Recording is stopped before the player and the decoder is disposed after, so no packet
     * reaches a disposed decoder; the stopped player then frees its native side. The pending hide
     * task is removed so it cannot run after destruction.
     */
    @Override
    protected void onDestroy() {
        MyLog.e("simplePlayer.stop StopRec");
        if (simplePlayer.isRecording()) {
            simplePlayer.stopRec();
        }
        if (simplePlayer.started()) {
            simplePlayer.stop();
        }
        simplePlayer.destroy();

        if (mH264DeCoder != null) {
            mH264DeCoder.dispose();
        }

        mMainHandler.removeCallbacks(mDisplayTask);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Any click, even one that hides the bar, first pushes the automatic hide back.
        restartHideTime();
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_lock:
                toggleLock();
                break;
            case R.id.btn_record:
                if (!simplePlayer.isRecording()) {
                    // Recordings are named by the current time in milliseconds, as .mp4 in the
                    // video cache folder.
                    String saveFile = MyConfiguration.PATH_CACHE_VIDEO + System.currentTimeMillis() + ".mp4";
                    simplePlayer.startRec(saveFile, 0);
                    ((View) tvRecordTime.getParent()).setVisibility(View.VISIBLE);
                    tvRecordTime.setVisibility(View.VISIBLE);
                    tvRecordTime.setText("00:00");
                    MyToast.showToastShort(R.string.recording);
                    mMainHandler.removeCallbacks(mDisplayTask);
                } else {
                    // Stopping runs on a worker thread, and the position is read before stopRec. A
                    // position of 0 or less means nothing was written, which leads to a failure
                    // dialog; UI changes return through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final long time = simplePlayer.getRecPosition();
                            simplePlayer.stopRec();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvRecordTime.setVisibility(View.GONE);
                                    tvRecordTime.setText("00:00");
                                    if (time <= 0) {
                                        if (MemoryHelper.getAvailableExternalMemorySize() < 5 * 1024 * 1024) {
                                            showMyDialog(true, R.string.record_failed_nospace, R.drawable.icon_warnning);
                                        } else {
                                            showMyDialog(true, R.string.record_failed, R.drawable.icon_warnning);
                                        }
                                    } else {
                                        FileHelper.scanFile(MyConfiguration.PATH_CACHE_VIDEO);
                                        MyToast.showToastShort(R.string.record_succed);
                                    }
                                }
                            });

                        }
                    }).start();

                }
                // After starting or stopping, the bar is set to hide 5 seconds later.
                mMainHandler.removeCallbacks(mDisplayTask);
                mMainHandler.postDelayed(mDisplayTask, 5000);
                break;
            case R.id.btn_camera:
                // Saved as a timestamped .jpg; the result arrives later in onSnapshotFinish.
                String saveFile = MyConfiguration.PATH_CACHE_IMAGE + System.currentTimeMillis() + ".jpg";
                mVR360View.snapshot(saveFile);
                break;
            case R.id.btn_setting:
                if (rlAdjustColor.getVisibility() == View.VISIBLE) {
                    rlAdjustColor.setVisibility(View.GONE);
                } else {
                    rlAdjustColor.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.sv_video:
                // Hiding by tap also closes the colour panel and cancels the pending hide. Showing
                // relies on restartHideTime at the top of onClick to hide the bar again later.
                if (llPlayContrlView.getVisibility() == View.VISIBLE) {
                    llPlayContrlView.setVisibility(View.GONE);
                    rlAdjustColor.setVisibility(View.GONE);
                    mMainHandler.removeCallbacks(mDisplayTask);
                } else {
                    llPlayContrlView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_share:
                // Does nothing unless a subclass overrides showShare.
                showShare(url);
                break;
            default:
                break;
        }
    }

    /**
     * The new state is the opposite of btn_camera's enabled state. Example: the camera is enabled,
     * so flag is false, every listed control is disabled and btn_lock takes the locked icon.
     * btn_lock is not in the list, so it stays usable for unlocking.
     */
    private void toggleLock() {
        boolean flag = !findViewById(R.id.btn_camera).isEnabled();
        findViewById(R.id.btn_back).setEnabled(flag);
        findViewById(R.id.btn_lock).setBackgroundResource(flag ? R.drawable.btn_unlock : R.drawable.btn_lock);
        findViewById(R.id.btn_more).setEnabled(flag);
        findViewById(R.id.btn_record).setEnabled(flag);
        findViewById(R.id.btn_camera).setEnabled(flag);
        findViewById(R.id.btn_setting).setEnabled(flag);
        findViewById(R.id.btn_share).setEnabled(flag);
        findViewById(R.id.cb_auto_signal_channel).setEnabled(flag);
        ((CheckBox) findViewById(R.id.cb_luminance_hist)).setEnabled(flag);
        ((CheckBox) findViewById(R.id.cb_center_mark)).setEnabled(flag);
        ((CheckBox) findViewById(R.id.cb_gesture)).setEnabled(flag);
        fbLineFrame.setEnabled(flag);
        fbPseudoColor.setEnabled(flag);
        fbSColor.setEnabled(flag);
        fbLUT3d.setEnabled(flag);
        fbRGB.setEnabled(flag);
        rlAdjustColor.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        restartHideTime();
        switch (buttonView.getId()) {
            case R.id.cb_auto_signal_channel:
                if (isChecked) {
                    // Only checking starts the automatic signal search; unchecking does nothing
                    // here.
                    AutoSignalHelper.asynAutoSignal(this, buttonView);
                }
                break;
            case R.id.cb_luminance_hist:
                mVR360View.showHistogram(isChecked);
                break;
            case R.id.cb_center_mark:
                mVR360View.enableCenterMark(isChecked);
                break;
            case R.id.cb_gesture:
                mVR360View.enableZoomWithGesture(isChecked);
                break;
            case R.id.cb_lineframe_mark:
                // The value is read after performMyClick, so it reflects the entry that is current
                // after the click.
                fbLineFrame.performMyClick();
                mVR360View.setLineframeMark((Float) fbLineFrame.getData());
                break;

            case R.id.cb_pseudo_color:
                fbPseudoColor.performMyClick();
                // Mode 2 for any non-zero index, otherwise 0.
                mVR360View.setPseudoColor(fbPseudoColor.getIndex() != 0 ? 2 : 0);
                break;

            case R.id.cb_single_color:
                fbSColor.performMyClick();
                // Any non-zero index selects the grey mode, and index 0 the default mode.
                mVR360View.setShowMode(fbSColor.getIndex() != 0 ? VR360View.SHOWMODE.GRAY : VR360View.SHOWMODE.RGB);
                break;

            case R.id.cb_rgb_color:
                fbRGB.performMyClick();
                // The RGB button's index becomes the show mode, so this and the single-colour
                // button both write the same setting.
                mVR360View.setShowMode(VR360View.SHOWMODE.getModeByIndex(fbRGB.getIndex()));
                break;

            case R.id.cb_lut_3d:
                fbLUT3d.performMyClick();
                if (fbLUT3d.getIndex() != 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false; // 不要对位图进行缩放
                    // getData holds the LUT resource id here, so it is cast to Integer and decoded
                    // at its unscaled pixel size.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), (Integer) fbLUT3d.getData(), options);
                    mVR360View.set3DLUT(true, bitmap);
                } else {
                    mVR360View.set3DLUT(false, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only a finger keeps the control bar up; playback moving the bar does not.
        if (fromUser) {
            // Only a finger keeps the control bar up; playback moving the bar does not.
            restartHideTime();
        }
        if (seekBar.getId() == R.id.sb_luminance) {
            // Progress is mapped linearly into each range, e.g. brightness at 50 gives 0 and
            // contrast at 50 gives 1.0.
            float data = range(progress, -0.5f, 0.5f);
            mVR360View.adjustColor(ADJUSTMODE.BRIGHTNESS, data);
        } else if (seekBar.getId() == R.id.sb_contrast) {
            float data = range(progress, 0.5f, 1.5f);
            mVR360View.adjustColor(ADJUSTMODE.CONTRAST, data);
        } else if (seekBar.getId() == R.id.sb_exposure) {
            float data = range(progress, -1f, 1f);
            mVR360View.adjustColor(ADJUSTMODE.EXPOSURE, data);
        } else if (seekBar.getId() == R.id.sb_sharpen) {
            float data = range(progress, -1f, 1f);
            mVR360View.adjustColor(ADJUSTMODE.SHARPEN, data);
        } else if (seekBar.getId() == R.id.sb_play) {
            // Progress set by onPositionChanged must not trigger a seek back to where playback
            // already is.
            if (!fromUser) {
                return;
            }
            mCanUpdateTime = false;
            // Percentage to milliseconds, e.g. progress 25 of a 120000 ms duration seeks to 30000.
            long ms = (long) (seekBar.getProgress() / 100.0 * simplePlayer.getDuration());
            simplePlayer.seekto(ms);
            // Position updates resume after 500 ms.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCanUpdateTime = true;
                }
            }, 500);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Linear map where progress 0 gives low and 100 gives hight; e.g. 75 with -1 and 1 gives 0.5.
     * Values outside 0 to 100 go past the ends.
     */
    float range(int progress, float low, float hight) {
        return low + progress * (hight - low) / 100f;
    }

    /**
     * Hook for subclasses that support sharing; does nothing here.
     */
    protected void showShare(String url) {
    }

    /**
     * Does nothing once the activity is finishing. On first use it builds all three dialogs, and
     * cancelling any of them finishes the activity. Every call sets mConnected to match the new
     * state.
     */
    protected void changeConnectStatus(ConnStatus status) {
        if (isFinishing()) {
            return;
        }
        if (mConnectingDialog == null) {
            mConnectingDialog = createMyDialog(false, R.string.connect_loading, R.drawable.amin_loading);
            mConnectingDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mTimeoutDialog = createMyDialog(false, R.string.connect_timeout, R.drawable.icon_timeout);
            mTimeoutDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mDisconnectDialog = createMyDialog(false, R.string.connect_disconnect, R.drawable.icon_disconnt);
            mDisconnectDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
        // Connecting, TimeOut and Disconnect each show their own dialog and hide the other two;
        // Connected hides all three.
        if (status == ConnStatus.Connecting) {
            mConnected = false;
            mConnectingDialog.show();
            mTimeoutDialog.dismiss();
            mDisconnectDialog.dismiss();
        } else if (status == ConnStatus.TimeOut) {
            mConnected = false;
            mConnectingDialog.dismiss();
            mTimeoutDialog.show();
            mDisconnectDialog.dismiss();
        } else if (status == ConnStatus.Disconnect) {
            mConnected = false;
            mConnectingDialog.dismiss();
            mTimeoutDialog.dismiss();
            mDisconnectDialog.show();
        } else {
            mConnected = true;
            mConnectingDialog.dismiss();
            mTimeoutDialog.dismiss();
            mDisconnectDialog.dismiss();
        }
    }

    /**
     * Connection states that decide which dialog, if any, is shown.
     */
    enum ConnStatus {
        Connecting, TimeOut, Connected, Disconnect
    }

    /**
     * Always true here; subclasses override it to pick file playback instead of the live layout.
     */
    protected boolean isRealTime() {
        return true;
    }

    /**
     * Always true here; when isRealTime is false, it decides between the video layout (seek row)
     * and the image layout (share).
     */
    protected boolean isVideo() {
        return true;
    }
}
