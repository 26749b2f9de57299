/*
 * Shows an image that spins a full turn every 2.4 seconds while running and stays invisible
 * otherwise. start() makes it visible and loops the rotation forever, finish() cancels it and
 * hides the view, and isAnimating() reports the flag those two set.
 */
package im.yon.yndroid.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import im.yon.yndroid.R;

public class ActivityIndicator extends ImageView {
    boolean animating;
    ValueAnimator animator;

    public ActivityIndicator(Context context) {
        this(context, null);
    }

    public ActivityIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageResource(R.drawable.activity_indicator);

        // Animates the view's rotation property from 0 to 360 degrees, and the linear interpolator
        // keeps the speed constant so each restart joins smoothly.
        animator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
        animator.setDuration(2400);
        animator.setInterpolator(new LinearInterpolator());

        setVisibility(View.INVISIBLE);
    }

    public void start() {
        animating = true;
        setVisibility(View.VISIBLE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    public void finish() {
        animating = false;
        // Cancelling stops the loop where it is, so the next start() begins again from 0 degrees.
        animator.cancel();
        setVisibility(View.INVISIBLE);
    }

    public boolean isAnimating() {
        return animating;
    }
}
