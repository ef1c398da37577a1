/*
 * Gives a view press feedback: touch-down plays the reduce_size animator on the target, and
 * touch-up or cancel plays regain_size. onTouch always returns false, so the view's own touch
 * handling, including its click listener, still runs.
 */
package ru.caldebex.launcher.listeners;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import ru.caldebex.launcher.R;

public class TouchScaleListener implements View.OnTouchListener {
    private final Context context;
    private final View target;

    private final AnimatorSet shrinkAnimator;
    private final AnimatorSet growAnimator;

    public TouchScaleListener(Context context, View target) {
        this.context = context;
        // Both animators are loaded once per listener and retargeted before each start.
        this.shrinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.context, R.animator.reduce_size);
        this.growAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.context, R.animator.regain_size);
        this.target = target;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.shrinkAnimator.setTarget(this.target);
                this.shrinkAnimator.start();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.growAnimator.setTarget(this.target);
                this.growAnimator.start();
                break;
        }
        // Every action is logged at error level, moves included.
        Log.e("launcher_debug", "Action: " + motionEvent.getAction());
        return false;
    }
}
