package com.brinovio.epdriver.basic;

import android.os.Environment;

import java.io.File;

/**
 * 系统配置参数上下文文件
 */
public final class MyConfiguration {
	/** 用于定义是否处于调试状态 */
	public static final boolean ISDEBUG = true;
	/** 默认日志LOGTAG */
	public static final String DEFAULT_LOG_TAG = "zhiyang";
	/** APP根目录名 */
	public static final String APP_NAME = "zhiyang";
	/** 本地缓存根目录 */
	public static final String PATH_CACHE = Environment.getExternalStorageDirectory()
			+ File.separator + APP_NAME + File.separator;
	/** 本地崩溃日志目录 */
	public static final String PATH_CACHE_CRASHLOG = PATH_CACHE + "log" + File.separator;

	/** 本地图片缓存目录 */
	public static final String PATH_CACHE_IMAGE = PATH_CACHE + "image" + File.separator;

	/** 本地视频缓存的路径 */
	public static final String PATH_CACHE_VIDEO = PATH_CACHE + "video" + File.separator;
	/** cache缓存 */
	public static final String PATH_CACHE_CACHE = PATH_CACHE + "cache" + File.separator;
}
