/*
 * Binds the fragment's list view: bind looks up the required view with id list_view in the source
 * and casts it into the target's listView field, and unbind clears that field again.
 */
package im.yon.playtask.controller.bill;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class StatisticChildFragment$$ViewBinder<T extends im.yon.playtask.controller.bill.StatisticChildFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
        target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    }

    @Override
    public void unbind(T target) {
        target.listView = null;
    }
}
