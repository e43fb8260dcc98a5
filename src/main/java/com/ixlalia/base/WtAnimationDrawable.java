/*
 * Frame animation that calls a listener once, the first time its last frame is selected, by
 * hooking selectDrawable.
 */
package com.ixlalia.base;

import android.graphics.drawable.AnimationDrawable;

public class WtAnimationDrawable extends AnimationDrawable {

    public interface IAnimationFinishListener {
        void onAnimationFinished();
    }

    private boolean finished = false;
    private IAnimationFinishListener animationFinishListener;

    public IAnimationFinishListener getAnimationFinishListener() {
        return animationFinishListener;
    }

    public void setAnimationFinishListener(IAnimationFinishListener animationFinishListener) {
        this.animationFinishListener = animationFinishListener;
    }

    @Override
    public boolean selectDrawable(int idx) {
        boolean selected = super.selectDrawable(idx);
        int lastIdx = getNumberOfFrames() - 1;

        // The idx != 0 test means a single-frame animation, whose last index is 0, never reports
        // finishing. finished is never reset, so a looping or restarted animation reports only
        // once per instance.
        if (idx != 0 && idx == lastIdx && !finished) {
            finished = true;
            if (animationFinishListener != null) {
                animationFinishListener.onAnimationFinished();
            }
        }
        return selected;
    }
}
