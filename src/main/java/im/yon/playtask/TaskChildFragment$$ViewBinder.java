/*
 * Binds four views from the fragment's layout into its fields and sends clicks on the task switch
 * button to switchTask. unbind clears the same fields, and bind must run before any of them is
 * read.
 */
package im.yon.playtask;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class TaskChildFragment$$ViewBinder<T extends TaskChildFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.task_switch, "field 'taskSwitch' and method 'switchTask'");
    target.taskSwitch = finder.castView(view, R.id.task_switch, "field 'taskSwitch'");
    // The debouncing listener ignores repeat clicks until the current one has been handled, so one
    // tap toggles the done view once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.switchTask();
      }
    });
    view = finder.findRequiredView(source, R.id.user_score, "field 'userScore'");
    target.userScore = finder.castView(view, R.id.user_score, "field 'userScore'");
    view = finder.findRequiredView(source, R.id.tips, "field 'tips'");
    target.tips = finder.castView(view, R.id.tips, "field 'tips'");
    view = finder.findRequiredView(source, R.id.user_bronze, "field 'userBronze'");
    target.userBronze = finder.castView(view, R.id.user_bronze, "field 'userBronze'");
  }

  /**
   * Nulls every bound field so the fragment holds no views once its layout is gone.
   */
  @Override public void unbind(T target) {
    target.taskSwitch = null;
    target.userScore = null;
    target.tips = null;
    target.userBronze = null;
  }
}
