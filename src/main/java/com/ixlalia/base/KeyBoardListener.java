/*
 * Keeps a content view sized to the part of the window that is still visible, shrinking it when
 * the soft keyboard takes space and restoring it when the keyboard goes. init must be called once
 * with the view and its reference width and height. It registers a global layout listener, so
 * every layout pass runs possiblyResizeChildOfContent. That method compares the visible frame
 * height with the root view height, then has changeWidth rescale the width to the reference aspect
 * ratio, centered by a left margin.
 */
package com.ixlalia.base;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyBoardListener {

    /**
     * Static, so setting it false turns off resizing for every instance at once.
     */
    public static boolean ISChangeWidth = true;
    private static final String TAG = "KeyBoardListener";
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with a nonzero visible height always applies a size.
     */
    private int usableHeightPrevious;
    private float mWidth = 0;
    private float mHeight = 0;
    private FrameLayout.LayoutParams frameLayoutParams = null;

    public void init(View content, int width, int height) {
        mWidth = width;
        mHeight = height;
        mChildOfContent = content;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        // The view must sit in a FrameLayout, or this cast throws ClassCastException; the width
        // and leftMargin set later rely on FrameLayout params.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        if (ISChangeWidth) {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                // A gap larger than a quarter of the root height counts as the keyboard being
                // shown; e.g. root 1920 and visible 1000 give a gap of 920, above 480, so the view
                // height becomes 1000.
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    // keyboard probably just became visible

                    // 调整View的大小，往上调整一个heightDifference的距离
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                    changeWidth(frameLayoutParams.height);
                } else {
                    // keyboard probably just became hidden
                    // 复原View的大小
                    frameLayoutParams.height = usableHeightSansKeyboard;
                    changeWidth(frameLayoutParams.height);
                }
                mChildOfContent.requestLayout();
                usableHeightPrevious = usableHeightNow;
            }
        }

    }

    private void changeWidth(int height) {
        // An int divided by a float gives a float ratio; with a 1080x1920 reference and height
        // 1000, newWidth is 562.5, stored as 562, and leftMargin is 540 - 281.25, truncated to
        // 258.
        float newWidth = (height / mHeight) * mWidth;
        frameLayoutParams.width = (int) newWidth;
        frameLayoutParams.leftMargin = (int) ((mWidth / 2f) - (newWidth / 2f));
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // r.bottom是主窗口的可视区域底边坐标，r.top是根布局的顶边坐标。所以两者的差值就是当前主窗口的内容区域的高度。
        return (r.bottom - r.top);
    }
}
