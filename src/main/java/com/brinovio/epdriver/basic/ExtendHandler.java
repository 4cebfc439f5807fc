/*
 * Standalone worker thread with a main-thread Handler, started in the constructor from
 * MyApplication.mContext, so instances need the application created first. postRunOnWorkThread
 * queues work and returns at once; syncRunOnWorkThread queues it and blocks until the worker has
 * run it, returning its result. postExitWorkThread, also called from finalize, stops the worker's
 * loop.
 */
package com.brinovio.epdriver.basic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public class ExtendHandler {

    public HandlerThread mWorkThread;
    /** 子线程Handler */
    public Handler mWorkHandler;
    /** 主线程Handler */
    public Handler mMainHandler;

    public ExtendHandler() {
        createThreadAndHandler();
    }

    private void createThreadAndHandler() {
        createThreadAndHandler(MyApplication.mContext);
    }

    private synchronized void createThreadAndHandler(Context context) {
        // Already started: a repeat call keeps the existing thread.
        if (mWorkHandler != null) {
            return;
        }

        mMainHandler = new Handler(context.getMainLooper());

        final Object mWorkThreadLock = new Object();
        mWorkThread = new HandlerThread(this.getClass().getName()) {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Runs on the worker before its Handler exists, so the priority applies to every
                // task the worker runs.
                android.os.Process.setThreadPriority(-20);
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

    public void postExitWorkThread() {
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

    public interface MyRunnable {
        Object run();
    }

    /**
     * 异步运行
     */
    public synchronized void postRunOnWorkThread(final MyRunnable run) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                // The task's return value is discarded.
                run.run();
            }
        });
    }

    /** 用于同步调用时返回参数的类 */
    public class SyncCallResult {
        /**
         * result is written before done is set under the lock, and the caller reads it only after
         * seeing done under the same lock, so it sees the value.
         */
        Object result;
        boolean done;
    }

    /**
     * 同步运行
     */
    public Object syncRunOnWorkThread(final MyRunnable run) {

        final Object lock = new Object();
        final SyncCallResult mSyncCallResult = new SyncCallResult();
        // On the worker itself the posted task could never run while this call waits for it. The
        // method holds no lock on this object, so a call from inside another call's task gets here
        // too.
        if (Looper.myLooper() == mWorkThread.getLooper()) {
            return run.run();
        }

        // The caller waits until the task has marked itself done, so a notify that comes before
        // the wait is not missed.
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSyncCallResult.result = run.run();
                synchronized (lock) {
                    mSyncCallResult.done = true;
                    lock.notifyAll();
                }
            }
        }, 2);

        synchronized (lock) {
            try {
                while (!mSyncCallResult.done) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // On interrupt the method returns whatever result holds at that moment, which is
                // null if the task has not finished.
                e.printStackTrace();
            }
        }
        return mSyncCallResult.result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Shuts the worker down when this object is reclaimed, if postExitWorkThread was not
        // called earlier.
        postExitWorkThread();
        super.finalize();
    }
}
