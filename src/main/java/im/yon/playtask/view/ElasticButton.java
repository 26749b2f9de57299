/*
 * A popup strip with like and comment buttons that passes taps to an ElasticListener. It inflates
 * its layout into itself, starts invisible, and slideIn and slideOut scale it horizontally around
 * its right edge. Every tap first sends a local END_EDITING broadcast. Each attached instance, the
 * tapped one included, hears it and slides out if it is visible, so a tap closes every open strip.
 * setMemorialLike decides whether the like button likes or cancels, and sets its label to match.
 */
package im.yon.playtask.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.yon.playtask.R;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.dungeon.MemorialLike;

public class ElasticButton extends LinearLayout {

    @Bind(R.id.like_text_view)
    TextView likeTextView;
    /**
     * When this is set, like() reports onCancelLike with it instead of onLike.
     */
    @Nullable
    MemorialLike memorialLike;
    /**
     * Slides this view out on END_EDITING. It only hears the broadcast while the view is attached
     * to a window.
     */
    BroadcastReceiver receiver;
    /**
     * inflate with a parent returns that parent, so this is the ElasticButton itself, and the
     * animations run on the whole view.
     */
    LinearLayout wrapper;
    /**
     * Must be set before any tap, because like() and comment() call it without a null check.
     */
    ElasticListener listener;

    public void setListener(ElasticListener listener) {
        this.listener = listener;
    }

    public interface ElasticListener {
        void onLike();

        void onCancelLike(MemorialLike memorialLike);

        void onComment();
    }

    public ElasticButton(Context context) {
        this(context, null);
    }

    public ElasticButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wrapper = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.elastic_button, this);
        ButterKnife.bind(this, this);
        // Stays hidden until slideIn is called.
        setVisibility(View.INVISIBLE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a visible strip animates out, so a strip that is already hidden does not
                // play the closing animation again.
                if (getVisibility() == View.VISIBLE) slideOut();
            }
        };
    }

    @OnClick(R.id.like_button)
    public void like() {
        // LocalBroadcastManager posts the broadcast to the main looper, so this view's own
        // slideOut runs after the listener call below has returned.
        endEditing();
        if (memorialLike != null) {
            listener.onCancelLike(memorialLike);
        } else {
            listener.onLike();
        }
    }

    @OnClick(R.id.comment_button)
    public void comment() {
        endEditing();
        listener.onComment();
    }

    public void slideIn() {
        // Scales X from 0 to 1 while Y stays at 1, pivoting on the right edge (1.0 of its own
        // width) and the vertical middle. The strip therefore grows leftward from its right edge
        // over 160 ms.
        ScaleAnimation animation = new ScaleAnimation(0, 1, 1, 1,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(160);
        setVisibility(View.VISIBLE);
        wrapper.startAnimation(animation);
    }

    public void slideOut() {
        // The reverse of slideIn: X shrinks from 1 to 0 toward the right edge, in 120 ms instead
        // of 160.
        ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 1,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(120);
        setVisibility(View.INVISIBLE);
        wrapper.startAnimation(animation);
    }

    // Registered on each attach and released in onDetachedFromWindow(), so a view that is attached
    // again still hears end_editing.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(receiver, new IntentFilter(Config.Broadcast.END_EDITING));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration made on attach, so a detached view stops receiving
        // END_EDITING.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    public void endEditing() {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Config.Broadcast.END_EDITING));
    }

    /**
     * The label follows the state: the cancel text when a like is given, the like text when it is
     * null.
     */
    public void setMemorialLike(@Nullable MemorialLike memorialLike) {
        this.memorialLike = memorialLike;

        if (this.memorialLike == null) {
            likeTextView.setText(R.string.elastic_button_like);
        } else {
            likeTextView.setText(R.string.elastic_button_cancel_like);
        }
    }
}
