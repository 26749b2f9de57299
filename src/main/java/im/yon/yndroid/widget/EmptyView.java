/*
 * Displays a centred title and description when a list has no items. The constructor inflates both
 * text views and hides them. setTitle and setDescription show a line only when it has non-empty
 * text. setListView moves the list, or the SwipeRefreshLayout around it, into a new FrameLayout in
 * the same parent slot and places this view beneath it.
 */
package im.yon.yndroid.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.yon.yndroid.R;

public class EmptyView extends LinearLayout {
    TextView titleTextView;
    TextView descriptionTextView;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.empty_view, this);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // These FrameLayout params match the frame that setListView builds, centring the view with
        // yn_space_xxxl margins on every side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.yn_space_xxxl);
        layoutParams.setMargins(margin, margin, margin, margin);
        setLayoutParams(layoutParams);

        titleTextView = (TextView) findViewById(R.id.title);
        descriptionTextView = (TextView) findViewById(R.id.description);

        // Both lines stay hidden until text is set, so an empty view shows nothing by default.
        titleTextView.setVisibility(GONE);
        descriptionTextView.setVisibility(GONE);
    }

    public EmptyView(Context context) {
        this(context, null);
    }

    public void setListView(ListView listView) {
        // Wrap the list (or its SwipeRefreshLayout) in a FrameLayout so this view can sit behind it
        ViewParent parent = listView.getParent();
        View target = listView;
        // When the list sits inside a SwipeRefreshLayout, the refresh layout is moved as a unit,
        // so the list stays inside it.
        if (parent instanceof SwipeRefreshLayout) {
            target = (View) parent;
            parent = target.getParent();
        }

        // The index is read before removal so the frame takes the target's exact position among
        // its siblings.
        int index = ((ViewGroup) parent).indexOfChild(target);

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(target.getLayoutParams());

        ((ViewGroup) parent).removeView(target);
        // The frame inherits the target's old layout params, and the target now fills the frame.
        target.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.addView(target);
        // Index 0 puts this view below the target in drawing order.
        frameLayout.addView(this, 0);
        ((ViewGroup)parent).addView(frameLayout, index);

        // The ListView now switches this view's visibility from its adapter's item count.
        listView.setEmptyView(this);
    }

    public EmptyView setTitle(CharSequence text) {
        // For null or empty text, the line is hidden so it takes no space.
        if (text != null && !text.equals("")) {
            titleTextView.setVisibility(VISIBLE);
        } else {
            titleTextView.setVisibility(GONE);
        }
        titleTextView.setText(text);
        return this;
    }

    public EmptyView setDescription(CharSequence text) {
        if (text != null && !text.equals("")) {
            descriptionTextView.setVisibility(VISIBLE);
        } else {
            descriptionTextView.setVisibility(GONE);
        }
        descriptionTextView.setText(text);
        return this;
    }
}
