/*
 * Butter Knife binder that, on bind, finds the required list_view and assigns it to the target's
 * listView field, and on unbind sets that field back to null.
 */
package im.yon.playtask.controller.task;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class TagEditorActivity$$ViewBinder<T extends TagEditorActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
