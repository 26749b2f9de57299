/*
 * Connects StatisticActivity's view pager and tab strip to its fields and clears both in unbind.
 * Both views are required, so binding fails if the layout lacks either id.
 */
package im.yon.playtask.controller.bill;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import im.yon.playtask.R;

public class StatisticActivity$$ViewBinder<T extends im.yon.playtask.controller.bill.StatisticActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names the missing field in the error raised when the id is
        // absent.
        view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
        target.viewPager = finder.castView(view, R.id.pager, "field 'viewPager'");
        view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
        target.tabs = finder.castView(view, R.id.tabs, "field 'tabs'");
    }

    /**
     * Only the references are cleared.
     */
    @Override
    public void unbind(T target) {
        target.viewPager = null;
        target.tabs = null;
    }
}
