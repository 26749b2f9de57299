/*
 * Connects BillActivity's date label and its previous and next image buttons to its fields, and
 * sends taps on the buttons to previous() and next(); unbind clears the three fields.
 */
package im.yon.playtask.controller.bill;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class BillActivity$$ViewBinder<T extends im.yon.playtask.controller.bill.BillActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is absent from the layout, and the description string
        // appears in that error.
        view = finder.findRequiredView(source, R.id.date, "field 'dateView'");
        target.dateView = finder.castView(view, R.id.date, "field 'dateView'");
        view = finder.findRequiredView(source, R.id.previous,
                "field 'previousButton' and method 'previous'");
        target.previousButton = finder.castView(view, R.id.previous, "field 'previousButton'");
        // The debouncing listener drops a rapid repeat tap, so one burst of taps moves back only
        // one month.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View view) {
                target.previous();
            }
        });
        // Here the description names both the field and the click method, because a missing id
        // breaks both of them.
        view = finder.findRequiredView(source, R.id.next, "field 'nextButton' and method 'next'");
        target.nextButton = finder.castView(view, R.id.next, "field 'nextButton'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View view) {
                target.next();
            }
        });
    }

    /**
     * Clears the fields. The views keep their click listeners.
     */
    @Override
    public void unbind(T target) {
        target.dateView = null;
        target.previousButton = null;
        target.nextButton = null;
    }
}
