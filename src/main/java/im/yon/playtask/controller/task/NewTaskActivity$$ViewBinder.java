/*
 * Connects a NewTaskActivity to its layout. bind finds each required view by id and casts it into
 * the matching field, and wires the tags view to selectTag and the done button to done through
 * debouncing listeners. unbind clears the six view fields.
 */
package im.yon.playtask.controller.task;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

/** Binds the views and the click handler declared with ButterKnife annotations. **/
public class NewTaskActivity$$ViewBinder<T extends NewTaskActivity>
    implements ViewBinder<T> {
  @Override
  public void bind(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.task_title, "field 'taskTitle'");
    target.taskTitle = finder.castView(view, R.id.task_title, "field 'taskTitle'");
    view = finder.findRequiredView(source, R.id.task_score, "field 'taskScore'");
    target.taskScore = finder.castView(view, R.id.task_score, "field 'taskScore'");
    view = finder.findRequiredView(source, R.id.task_type, "field 'taskType'");
    target.taskType = finder.castView(view, R.id.task_type, "field 'taskType'");
    view = finder.findRequiredView(source, R.id.task_loop, "field 'taskLoop'");
    target.taskLoop = finder.castView(view, R.id.task_loop, "field 'taskLoop'");
    view = finder.findRequiredView(source, R.id.tips, "field 'tips'");
    target.tips = finder.castView(view, R.id.tips, "field 'tips'");
    // This view is both a field and a click target, so one lookup serves both and its description
    // names both.
    view = finder.findRequiredView(source, R.id.task_tags, "field 'tagsTextView' and method 'selectTag'");
    target.tagsTextView = finder.castView(view, R.id.task_tags, "field 'tagsTextView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectTag();
      }
    });
    // The done button gets only a listener and no field, which is why unbind leaves it alone.
    view = finder.findRequiredView(source, R.id.done, "method 'done'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done();
      }
    });
  }

  /**
   * Only the fields are nulled, and the listeners stay on the views.
   */
  @Override
  public void unbind(T target) {
    target.taskTitle = null;
    target.taskScore = null;
    target.taskType = null;
    target.taskLoop = null;
    target.tips = null;
    target.tagsTextView = null;
  }
}
