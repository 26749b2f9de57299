/*
 * Binds the view with id R.id.pager to a MainActivity's viewPager field and fails if that view is
 * missing. Unbinding clears the field again.
 */
package im.yon.playtask.controller;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.pager, "field 'viewPager'");
  }

  @Override public void unbind(T target) {
    target.viewPager = null;
  }
}
