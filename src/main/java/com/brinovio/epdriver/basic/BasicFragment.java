/*
 * Base fragment that inflates its own root view once and hands that same view back from
 * onCreateView on each call, detaching it from any earlier parent first. Subclasses call
 * setContentView, then reach views through the generic findViewById; setUserVisibleHint routes
 * visibility changes to the onVisible and onInvisible hooks. An optional worker thread works as in
 * the activity bases, and onDestroy posts its shutdown. Unlike those bases, it registers nothing
 * with ActivityHolder and keeps no dialogs.
 */
package com.brinovio.epdriver.basic;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BasicFragment extends Fragment {
    public interface OnItemSelectedListener {

        public void OnItemSelected(Object obj);
    }

    protected OnItemSelectedListener listener;
    protected boolean isVisible;
    protected View mRootView;
    /** 子线程 */
    protected HandlerThread mWorkThread;
    /** 子线程Handler */
    protected Handler mWorkHandler;
    /** 主线程Handler */
    protected Handler mMainHandler;
    /**
     * 代指此Fragment的界面标题
     */
    protected String title;
    protected TextView tvTitle;

    /**
     * 根据可见状态回调onVisible或onInvisible.
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the hint back from super rather than from the argument, and mirrors it in
        // isVisible before the hook runs.
        if (getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    public boolean isInitView() {
        return mRootView != null;
    }

    /**
     * 创建子线程，执行耗时操作
     */
    protected void createThreadAndHandler() {
        // This getMainLooper is the class's own, taken from the application context, so it does
        // not depend on the fragment being attached.
        mMainHandler = new Handler(getMainLooper());

        final Object mWorkThreadLock = new Object();
        mWorkThread = new HandlerThread(this.getClass().getName()) {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Created on the worker thread, so this Handler uses the worker's Looper; the
                // caller below waits for it to be set.
                mWorkHandler = new Handler();
                synchronized (mWorkThreadLock) {
                    mWorkThreadLock.notifyAll();
                }
            }
        };
        mWorkThread.start();

        try {
            synchronized (mWorkThreadLock) {
                while (mWorkHandler == null) {
                    mWorkThreadLock.wait();
                }
            }
        } catch (InterruptedException e) {
            Log.e(getClass().getName(), "", e);
        }
    }

    /**
     * 获取所属Activity
     */
    public BasicFragmentActivity getFragmentActivity() {
        if (getActivity() != null) {
            // Throws ClassCastException if the host is not a BasicFragmentActivity; returns null
            // while detached.
            return (BasicFragmentActivity) getActivity();
        } else {
            return null;
        }
    }

    /** 在destroy的时候调用，直接关闭子线程 */
    private void postExitWorkThread() {
        if (mWorkHandler == null) {
            return;
        }
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                mWorkHandler.getLooper().quit();
                mWorkThread.interrupt();
            }
        });
    }

    @Override
    public void onDestroy() {
        postExitWorkThread();
        super.onDestroy();
    }

    public void setOnItemClickListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置此Fragment的界面标题
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    protected void setContentView(int layoutId) {
        // Inflated with the application context and no parent; the container that receives the
        // view from onCreateView attaches it.
        mRootView = android.view.View.inflate(MyApplication.mContext, layoutId, null);
    }

    protected Looper getMainLooper() {
        return MyApplication.mContext.getMainLooper();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int viewId) {
        // Returns null before setContentView; the cast is unchecked, so a wrong T fails where the
        // result is used.
        return mRootView != null ? (T) mRootView.findViewById(viewId) : null;
    }

    protected void initView() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView != null) {
            // A View can have only one parent, so the cached root is removed from its old
            // container before being returned again, as when the fragment's view is recreated.
            if (mRootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) mRootView.getParent();
                parent.removeView(mRootView);
            }
            return mRootView;
        }
        // Without setContentView the fragment has no UI.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }
}
