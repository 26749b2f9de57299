package im.yon.yndroid.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import im.yon.yndroid.R;

/**
 * Small red count badge. It stays where its layout puts it, but is moved (by translation) so that
 * its top-right corner sits on the target view's top-right corner; draw order must put it above
 * the target. Empty text or "0" hides it.
 */
public class BadgeView extends TextView {
    View targetView;
    View.OnLayoutChangeListener targetLayoutListener = (v, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> align();

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int minSize = getResources().getDimensionPixelSize(R.dimen.yndroid_badge_min_size);
        int padding = getResources().getDimensionPixelSize(R.dimen.yndroid_badge_padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.yndroid_badge_background));
        background.setCornerRadius(minSize / 2f);
        setBackgroundDrawable(background);
        setTextColor(getResources().getColor(R.color.yndroid_badge_text));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.yndroid_badge_text_size));
        setGravity(Gravity.CENTER);
        setMinWidth(minSize);
        setMinHeight(minSize);
        setPadding(padding, 0, padding, 0);
        setSingleLine(true);
        setText(getText());
    }

    public void setTargetView(View targetView) {
        if (this.targetView != null) {
            this.targetView.removeOnLayoutChangeListener(targetLayoutListener);
        }
        this.targetView = targetView;
        targetView.addOnLayoutChangeListener(targetLayoutListener);
        align();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        boolean empty = text == null || text.length() == 0 || text.toString().equals("0");
        setVisibility(empty ? GONE : VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        align();
    }

    /**
     * Moves the badge onto the target's top-right corner, both measured in window coordinates.
     */
    void align() {
        if (targetView == null || getWidth() == 0) {
            return;
        }
        int[] target = new int[2];
        int[] badge = new int[2];
        targetView.getLocationInWindow(target);
        getLocationInWindow(badge);
        // The badge's location already includes its current translation; remove it to get where
        // the layout placed it.
        float baseX = badge[0] - getTranslationX();
        float baseY = badge[1] - getTranslationY();
        setTranslationX(target[0] + targetView.getWidth() - getWidth() - baseX);
        setTranslationY(target[1] - baseY);
    }
}
