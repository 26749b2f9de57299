/*
 * Finds the pager and tab strip in an inflated layout and stores them in a TaskFragment's fields,
 * then clears both fields on unbind.
 */
package im.yon.playtask.controller.task;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import im.yon.playtask.R;

public class TaskFragment$$ViewBinder<T extends TaskFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Both views are required; binding throws if the layout lacks the pager or tabs.
    view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
    // The view is cast to the field's declared type.
    target.viewPager = finder.castView(view, R.id.pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.tabs = finder.castView(view, R.id.tabs, "field 'tabs'");
  }

  @Override public void unbind(T target) {
    // After unbind both fields are null until bind runs again.
    target.viewPager = null;
    target.tabs = null;
  }
}
