/*
 * Animator update listener whose per-frame callback does nothing.
 */
package com.galrodex.lock.pattern;

import android.animation.ValueAnimator;

class PatternAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    }
}
