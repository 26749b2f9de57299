/*
 * Connects a NewWishActivity to its layout. bind looks up each required view by id, casts it into
 * the matching field, and makes the done button call target.done() through a debouncing listener,
 * while unbind clears the four view fields.
 */
package im.yon.playtask;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

/** Binds the views and the click handler declared with ButterKnife annotations. **/
public class NewWishActivity$$ViewBinder<T extends NewWishActivity>
    implements ViewBinder<T> {
  @Override
  public void bind(Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the field in the error reported when the view is absent from
    // source.
    view = finder.findRequiredView(source, R.id.wish_title, "field 'wishTitle'");
    target.wishTitle = finder.castView(view, R.id.wish_title, "field 'wishTitle'");
    view = finder.findRequiredView(source, R.id.wish_score, "field 'wishScore'");
    target.wishScore = finder.castView(view, R.id.wish_score, "field 'wishScore'");
    view = finder.findRequiredView(source, R.id.wish_loop, "field 'wishLoop'");
    target.wishLoop = finder.castView(view, R.id.wish_loop, "field 'wishLoop'");
    view = finder.findRequiredView(source, R.id.tips, "field 'tips'");
    target.tips = finder.castView(view, R.id.tips, "field 'tips'");
    // This view only gets a click listener and no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.done, "method 'done'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.wishTitle = null;
    target.wishScore = null;
    target.wishLoop = null;
    target.tips = null;
  }
}
