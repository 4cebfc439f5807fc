/*
 * Application subclass that, at process start, publishes itself as the static mContext used across
 * the app, creates the shared Volley queue, configures the global ImageLoader with a disk cache
 * under MyConfiguration.PATH_CACHE_CACHE, and records screen metrics. It also offers dp/px
 * conversions based on the current display density.
 */
package com.brinovio.epdriver.basic;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brinovio.epdriver.util.AppHelper2;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class MyApplication extends Application {
	/** 全局Context */
	public static Context mContext;
	/** 请求队列 */
	public static RequestQueue mRequestQueue;
	/** 屏幕大小信息 */
	public static DisplayMetrics mDisplayMetrics = new DisplayMetrics();

	/** 根据手机的分辨率从 dp 的单位 转成为 px(像素) */
	public static int dip2px(float dip) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds the result: 13 dp at density 1.5 is 19.5, plus 0.5
		// gives 20 px.
		return (int) (dip * scale + 0.5f);
	}

	/** 根据手机的分辨率从 px(像素) 的单位 转成为 dp */
	public static int px2dip(float px) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 31 px at density 1.5 is about 20.7, and adding 0.5 truncates
		// to 21 dp.
		return (int) (px / scale + 0.5f);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//保存Application 
		mContext = this;

		//网络请求队列
		mRequestQueue = Volley.newRequestQueue(this);

		//创建文件夹文件
		AppHelper2.initDir();

		// Half of the app's available memory goes to the image memory cache; the disk cache is
		// capped at 500 MiB (524,288,000 bytes) and 10000 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCacheSizePercentage(50)
				// 设置硬盘缓存路径
				.diskCache(
						new UnlimitedDiskCache(new File(MyConfiguration.PATH_CACHE_CACHE), null,
								new HashCodeFileNameGenerator() {
									@Override
									public String generate(String imageUri) {
										// Delegates unchanged, so file names are the base class's
										// hash-code names.
										return super.generate(imageUri);
									}
								}))
				// 硬盘缓存的最大值
				.diskCacheSize(500 * 1024 * 1024)
				// 硬盘缓存文件的最大个数
				.diskCacheFileCount(10000)
				.writeDebugLogs()
				// 设置图片显示的选项
				.defaultDisplayImageOptions(
						new DisplayImageOptions.Builder().cacheInMemory(true) // 默认就是false
								.cacheOnDisk(true) // 默认就是false
								.build())
				.build();
		ImageLoader.getInstance().init(config);

		//用于获取屏幕宽高信息
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
				mDisplayMetrics);

	}
}
