/*
 * Looks up the activity's list view by its id and stores it in the listView field on bind, and
 * sets that field back to null on unbind.
 */
package im.yon.playtask.controller.task;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class TaskAlarmActivity$$ViewBinder<T extends TaskAlarmActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
        target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    }

    @Override
    public void unbind(T target) {
        // After unbind the field is null, so the activity must not touch listView until it is
        // bound again.
        target.listView = null;
    }
}
