/*
 * Wires WishFragment's score, bronze and tips text views: bind looks up each id in the source view
 * and casts the view into the target field, failing if a view is missing, and unbind nulls those
 * fields again.
 */
package im.yon.playtask;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class WishFragment$$ViewBinder<T extends im.yon.playtask.WishFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_score, "field 'userScore'");
    target.userScore = finder.castView(view, R.id.user_score, "field 'userScore'");
    view = finder.findRequiredView(source, R.id.user_bronze, "field 'userBronze'");
    target.userBronze = finder.castView(view, R.id.user_bronze, "field 'userBronze'");
    view = finder.findRequiredView(source, R.id.tips, "field 'tips'");
    target.tips = finder.castView(view, R.id.tips, "field 'tips'");
  }

  /**
   * Clearing the fields drops the fragment's hold on the views of a destroyed layout.
   */
  @Override public void unbind(T target) {
    target.userScore = null;
    target.userBronze = null;
    target.tips = null;
  }
}
