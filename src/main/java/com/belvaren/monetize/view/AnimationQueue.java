/*
 * Plays queued animations on one view one after another: start() launches the first, and as each
 * ends, this queue's own onAnimationEnd starts the next, until the empty queue ends the chain.
 */
package com.belvaren.monetize.view;

import android.view.View;
import android.view.animation.Animation;

import java.util.LinkedList;

public class AnimationQueue implements Animation.AnimationListener {

    public interface OnCompleteListener {
        void onComplete(Animation animation, int position);
    }

    private View view;
    private LinkedList<Animation> queue;
    private OnCompleteListener onCompleteListener;

    public AnimationQueue(View view) {
        this.view = view;
        this.queue = new LinkedList<>();
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    public AnimationQueue add(Animation animation) {
        queue.add(animation);
        return this;
    }

    public void start() {
        onAnimationEnd(null);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * The listener hears of each end before the next starts, with the count still queued: with
     * three added it gets (null, 3) from start(), then 2, 1 and 0. Removing from the empty queue
     * throws, and catching that stops the chain.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (onCompleteListener != null)
            onCompleteListener.onComplete(animation, queue.size());
        try {
            Animation anim = queue.remove();
            anim.setAnimationListener(this);
            view.startAnimation(anim);
        } catch (Exception ex) {
            return;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
