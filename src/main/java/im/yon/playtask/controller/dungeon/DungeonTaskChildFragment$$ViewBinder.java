/*
 * Binds the task list fragment's views into a DungeonTaskChildFragment. bind finds the
 * swipe-refresh layout, the list view, the activity indicator, the score text and the task switch
 * button by id and casts each into the target field. It also sets a click listener on the switch
 * button that calls switchTask. unbind nulls the five fields.
 */
package im.yon.playtask.controller.dungeon;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;
import im.yon.yndroid.widget.ActivityIndicator;

public class DungeonTaskChildFragment$$ViewBinder<T extends DungeonTaskChildFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.activity_indicator, "field 'activityIndicator'");
    target.activityIndicator = finder.castView(view, R.id.activity_indicator, "field 'activityIndicator'");
    view = finder.findRequiredView(source, R.id.user_score, "field 'userScore'");
    target.userScore = finder.castView(view, R.id.user_score, "field 'userScore'");
    // This view is both a field and a click target, so the description names both and any error
    // points at the right member.
    view = finder.findRequiredView(source, R.id.task_switch, "field 'taskSwitch' and method 'switchTask'");
    target.taskSwitch = finder.castView(view, R.id.task_switch, "field 'taskSwitch'");
    // The debouncing listener ignores further clicks until the main thread has handled the current
    // one, so a double tap calls switchTask only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.switchTask();
      }
    });
  }

  /**
   * Only the fields are cleared here; the click listener set in bind remains on the view.
   */
  @Override public void unbind(T target) {
    target.swipeRefreshLayout = null;
    target.listView = null;
    target.activityIndicator = null;
    target.userScore = null;
    target.taskSwitch = null;
  }
}
