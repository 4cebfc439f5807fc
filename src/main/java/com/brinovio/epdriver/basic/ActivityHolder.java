/*
 * Static registry of live activities: the activity base classes push in onCreate and pop in
 * onDestroy, so the last element is the newest screen not yet destroyed.
 */
package com.brinovio.epdriver.basic;

import android.app.Activity;

import java.util.Stack;

public class ActivityHolder {
	public static Stack<Activity> mActivityStack;

	/**
	 * 始终保存currentActivity为最顶层的 activity;
	 * 
	 * @param currentActivity
	 */
	public static void pushActivity(Activity currentActivity) {
		if (mActivityStack == null) {
			mActivityStack = new Stack<Activity>();
		}
		mActivityStack.add(currentActivity);
	}

	public static void popActivity(Activity currentActivity) {
		if (currentActivity != null) {
			mActivityStack.remove(currentActivity);
		}
	}

	/**
	 * 获取当前activity
	 */
	public static Activity currentActivity() {
		Activity activity = null;
		if (mActivityStack != null && !mActivityStack.empty()) {
			activity = mActivityStack.lastElement();
		}
		return activity;
	}

	public static void popAllActivity() {
		for (;;) {
			Activity activity = currentActivity();
			if (activity == null) {
				return;
			}
			// Popped before finish so that currentActivity moves down one level; the later
			// onDestroy pop then finds nothing to remove.
			popActivity(activity);
			activity.finish();
		}
	}

	/**
	 * 删除除某个Activity外的所有的Activity
	 */
	public static void popAllActivityExceptOne(Class activityClass) {
		for (;;) {
			Activity activity = currentActivity();
			if (activity == null) {
				return;
			}
			// Matches the exact class only, so subclasses do not stop the loop; the matched
			// activity and all below it stay.
			if (activity.getClass() == activityClass) {
				return;
			}
			popActivity(activity);
			activity.finish();
		}
	}
}
