/*
 * Base for fragment-hosting activities that mirrors BasicActivity on the support FragmentActivity,
 * and is the type BasicFragment.getFragmentActivity casts its host to. onCreate pushes the
 * instance onto ActivityHolder, and onDestroy pops it after dismissing every registered dialog and
 * posting the worker thread's shutdown. createThreadAndHandler is optional and blocks until the
 * worker's Handler exists. The waiting dialog and the custom loading dialog are each built lazily
 * once and reused.
 */
package com.brinovio.epdriver.basic;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinovio.epdriver.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BasicFragmentActivity extends FragmentActivity {
    /** 子线程 */
    protected HandlerThread mWorkThread;
    /** 子线程Handler */
    protected Handler mWorkHandler;
    /** 主线程Handler */
    protected Handler mMainHandler;

    /** 创建等待进度条 */
    protected Dialog mWaiteDialog;
    /** 创建等待进度条 */
    protected Dialog mMyDialog;

    /** 对话框 */
    protected List<Dialog> mDialogList = new ArrayList<Dialog>();

    /**
     * 创建子线程，执行耗时操作
     */
    protected void createThreadAndHandler() {
        mMainHandler = new Handler(getMainLooper());

        final Object mWorkThreadLock = new Object();
        mWorkThread = new HandlerThread(this.getClass().getName()) {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Runs on the new thread once its Looper exists, so this Handler serves the
                // worker's queue.
                mWorkHandler = new Handler();
                synchronized (mWorkThreadLock) {
                    mWorkThreadLock.notifyAll();
                }
            }
        };
        mWorkThread.start();

        try {
            synchronized (mWorkThreadLock) {
                // Waits only until the worker has set mWorkHandler, which may happen first.
                while (mWorkHandler == null) {
                    mWorkThreadLock.wait();
                }
            }
        } catch (InterruptedException e) {
            // The interrupt is only logged; the method returns and mWorkHandler may still be null.
            Log.e(getClass().getName(), "", e);
        }
    }

    /** 在destroy的时候调用，直接关闭子线程 */
    private void postExitWorkThread() {
        if (mWorkHandler == null) {
            return;
        }
        // Posted rather than run directly, so tasks already queued finish before the looper quits.
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                mWorkHandler.getLooper().quit();
                mWorkThread.interrupt();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // 关闭工作线程
        postExitWorkThread();

        // 关闭和本界面相关的所有对话框
        while (mDialogList.size() > 0) {
            // Drains from the front, dismissing each dialog registered for this activity exactly
            // once.
            mDialogList.remove(0).dismiss();
        }
        super.onDestroy();
        // A no-op when popAllActivity or popAllActivityExceptOne removed this activity before
        // finishing it.
        ActivityHolder.popActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, making this the activity ActivityHolder.currentActivity
        // returns until a newer one is created or this one is destroyed.
        ActivityHolder.pushActivity(this);
    }

    /** 注册界面需要关闭的dialog，在destroy的时候关闭 */
    protected void registerDialog(Dialog dialog) {
        mDialogList.add(dialog);
    }

    /**
     * Returns a registered dialog built from dialog_loading_custom; resId names the tip string, id
     * the spinner drawable, and tapping iv_delete cancels it.
     */
    public Dialog createMyDialog(boolean backCancel, int resId, int id) {

        final Dialog mDialog = new Dialog(this, R.style.Dialog);
        this.registerDialog(mDialog);
        LayoutInflater mInflater = LayoutInflater.from(this);
        mDialog.setContentView(mInflater.inflate(R.layout.dialog_loading_custom, null));
        mDialog.setCancelable(backCancel);

        TextView mTextView = (TextView) mDialog.findViewById(R.id.tv_loading);
        ProgressBar mProgressBar = (ProgressBar) mDialog.findViewById(R.id.pb_loading);
        ImageView mImageView = (ImageView) mDialog.findViewById(R.id.iv_delete);

        mTextView.setText(resId);
        // The tip is shown only when the string resource is non-empty.
        mTextView.setVisibility(mTextView.length() > 0 ? View.VISIBLE : View.GONE);
        // Passing R.drawable.amin_loading keeps the bar's inflated drawable; other ids replace its
        // indeterminate drawable, loaded via the application context.
        if (id != R.drawable.amin_loading) {
            Drawable mDrawable = MyApplication.mContext.getResources().getDrawable(id);
            mProgressBar.setIndeterminateDrawable(mDrawable);
        }

        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        return mDialog;

    }

    public void showMyDialog(boolean backCancel, int resId, int id) {
        // Built lazily once; the arguments of later calls are not applied to the existing dialog.
        if (mMyDialog == null) {
            mMyDialog = createMyDialog(backCancel, resId, id);
        }
        mMyDialog.show();
    }

    public void cancelMyDialog() {
        if (mMyDialog != null) {
            mMyDialog.cancel();
        }
    }

    /** 创建全局Loading框 */
    public Dialog createAppWriteView(boolean backCancel) {
        Dialog dialog = new Dialog(this, R.style.Dialog);
        this.registerDialog(dialog);
        LayoutInflater mInflater = LayoutInflater.from(this);
        dialog.setContentView(mInflater.inflate(R.layout.dialog_loading, null));
        return dialog;
    }

    /** 创建全局Loading框 */
    public Dialog createAppWriteView() {
        return createAppWriteView(true);
    }

    /**
     * 显示进度条
     * @param	backCancel		是否允许返回键关闭
     * @param	showText		是否显示文本提示语
     * @param	text			文本提示语内容
     */
    public void showWaiteView(boolean backCancel, boolean showText, String text) {
        // Built on the first call with cancelable true; each call then sets cancelability and tip
        // visibility again before showing.
        if (mWaiteDialog == null) {
            mWaiteDialog = createAppWriteView();
        }
        mWaiteDialog.setCancelable(backCancel);
        TextView tvTip = (TextView) mWaiteDialog.findViewById(R.id.tv_loading);
        tvTip.setVisibility(showText ? View.VISIBLE : View.GONE);
        // With null text the tip keeps whatever an earlier call set.
        if (text != null) {
            tvTip.setText(text);
        }
        mWaiteDialog.show();
    }

    /** 取消进度条 */
    public void cancelWaiteView() {
        if (mWaiteDialog != null) {
            mWaiteDialog.cancel();
        }
    }

    /**
     * 显示进度条
     * 
     * @param backCancel
     *            是否允许返回键关闭
     */
    public void showWaiteView(boolean backCancel, boolean showText) {
        showWaiteView(backCancel, showText, null);
    }

    /**
     * 显示进度条(不显示文本提示语)
     * 
     * @param backCancel
     *            是否允许返回键关闭
     */
    public void showWaiteView(boolean backCancel) {
        showWaiteView(backCancel, false, null);
    }

    /** 显示进度条 */
    public void showWaiteView() {
        showWaiteView(true);
    }
}
