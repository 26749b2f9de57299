/*
 * Binds MainActivity's viewPager field to the pager view in the inflated layout, and clears the
 * field again on unbind; a layout without the pager id fails at bind time.
 */
package im.yon.playtask;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.pager, "field 'viewPager'");
  }

  @Override public void unbind(T target) {
    target.viewPager = null;
  }
}
