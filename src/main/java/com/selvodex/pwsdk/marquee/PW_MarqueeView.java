/*
 * Single-line TextView that scrolls its joined items as an endless marquee. setData fills it and
 * starts scrolling, and stopScroll halts the scroll but keeps the text.
 */
package com.selvodex.pwsdk.marquee;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * 跑马灯文字：setData 显示并滚动，stopScroll 停止
 */
public class PW_MarqueeView extends TextView {

    public PW_MarqueeView(Context context) {
        super(context);
        initView();
    }

    public PW_MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee forever. TextView runs a marquee only while the view is selected
        // or focused, which is why setData and stopScroll toggle selection.
        setMarqueeRepeatLimit(-1);
    }

    /**
     * The items are shown one after another on one line; selection starts the scroll.
     */
    public void setData(List<String> data) {
        // Four spaces separate the items, so ["a","b"] becomes "a    b".
        setText(TextUtils.join("    ", data));
        setSelected(true);
    }

    public void stopScroll() {
        setSelected(false);
    }
}
