/*
 * Connects PreviewActivity's image view, activity indicator and two buttons to its fields, and
 * sends taps on the buttons to onLeftButtonClicked and onRightButtonClicked; unbind clears the
 * same four fields.
 */
package im.yon.playtask.controller;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;
import im.yon.yndroid.widget.ActivityIndicator;

public class PreviewActivity$$ViewBinder<T extends im.yon.playtask.controller.PreviewActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is not in the layout, and the description string
        // names the missing field in that error.
        view = finder.findRequiredView(source, R.id.image_view, "field 'imageView'");
        target.imageView = finder.castView(view, R.id.image_view, "field 'imageView'");
        view = finder.findRequiredView(source, R.id.activity_indicator, "field 'activityIndicator'");
        target.activityIndicator =
                finder.castView(view, R.id.activity_indicator, "field 'activityIndicator'");
        // The same view is both stored in the field and given the click listener, so the field and
        // the click handler always refer to one button.
        view = finder.findRequiredView(source, R.id.left_button,
                "field 'leftButton' and method 'onLeftButtonClicked'");
        target.leftButton = finder.castView(view, R.id.left_button, "field 'leftButton'");
        // The debouncing listener drops a rapid repeat tap, so one burst of taps does not call
        // onLeftButtonClicked twice while the activity is finishing.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View view) {
                target.onLeftButtonClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.right_button,
                "field 'rightButton' and method 'onRightButtonClicked'");
        target.rightButton = finder.castView(view, R.id.right_button, "field 'rightButton'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View view) {
                target.onRightButtonClicked();
            }
        });
    }

    /**
     * Clears the fields so the activity no longer refers to its views; the click listeners stay on
     * the views themselves.
     */
    @Override
    public void unbind(T target) {
        target.imageView = null;
        target.activityIndicator = null;
        target.leftButton = null;
        target.rightButton = null;
    }
}
