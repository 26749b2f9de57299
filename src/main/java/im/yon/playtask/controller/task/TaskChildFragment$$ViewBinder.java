/*
 * Binds the fragment's views from its inflated layout: each required view is looked up by id and
 * cast into the matching field, and three of them get click listeners that call the fragment's
 * handlers. bind must run before the fields are used, and unbind clears them all.
 */
package im.yon.playtask.controller.task;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mobeta.android.dslv.DragSortListView;

import im.yon.playtask.R;

public class TaskChildFragment$$ViewBinder<T extends im.yon.playtask.controller.task.TaskChildFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.task_switch, "field 'taskSwitch' and method 'switchTask'");
    target.taskSwitch = finder.castView(view, R.id.task_switch, "field 'taskSwitch'");
    // DebouncingOnClickListener routes clicks through doClick, which only forwards to the fragment
    // method, so a handler renamed in the fragment must be renamed here too.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.switchTask();
      }
    });
    view = finder.findRequiredView(source, R.id.user_score, "field 'userScore' and method 'viewBill'");
    target.userScore = finder.castView(view, R.id.user_score, "field 'userScore'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.viewBill();
      }
    });
    // The header text gets a field but no listener; findRequiredView fails with the given
    // description if the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.tag_header, "field 'tagHeaderTextView'");
    target.tagHeaderTextView = finder.castView(view, R.id.tag_header, "field 'tagHeaderTextView'");
    view = finder.findRequiredView(source, R.id.tag_wrapper, "field 'tagWrapper' and method 'changeTag'");
    target.tagWrapper = finder.castView(view, R.id.tag_wrapper, "field 'tagWrapper'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.changeTag();
      }
    });
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
  }

  /**
   * Clears every bound field so the fragment holds no views once its view is gone; the listeners
   * stay on the views themselves.
   */
  @Override
  public void unbind(T target) {
    target.taskSwitch = null;
    target.userScore = null;
    target.tagHeaderTextView = null;
    target.tagWrapper = null;
    target.listView = null;
  }
}
