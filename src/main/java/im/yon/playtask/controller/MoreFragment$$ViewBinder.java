/*
 * Looks up the required list view in the source and stores it in the fragment's listView field;
 * unbind clears that field to null so the fragment stops holding the view.
 */
package im.yon.playtask.controller;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class MoreFragment$$ViewBinder<T extends MoreFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when no view with this id exists; the quoted text names the field
        // in that failure.
        view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
        target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    }

    @Override
    public void unbind(T target) {
        target.listView = null;
    }
}
