package com.ralvivik.pinnedheader;

import android.graphics.Rect;

/**
 * 固定头部装饰类接口
 */
public interface IPinnedHeaderDecoration {

    /**
     * 获取固定在顶部的item的位置
     *
     * @return 位置
     */
    int getPinnedHeaderPosition();

    /**
     * 获取头部的矩形大小
     *
     * @return 头部矩形
     */
    Rect getPinnedHeaderRect();
}
