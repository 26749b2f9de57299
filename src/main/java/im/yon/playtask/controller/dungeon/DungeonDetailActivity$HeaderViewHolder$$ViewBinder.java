/*
 * Binds the views of DungeonDetailActivity's list-header holder: `bind` looks up each required
 * view by id in `source`, casts it and stores it in the matching holder field. It also wires the
 * join button to the holder's `join` method. `unbind` clears the same seven fields again.
 */
package im.yon.playtask.controller.dungeon;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import im.yon.playtask.R;

public class DungeonDetailActivity$HeaderViewHolder$$ViewBinder<T extends DungeonDetailActivity.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover, "field 'coverView'");
    target.coverView = finder.castView(view, R.id.cover, "field 'coverView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.target_value, "field 'targetTextView'");
    target.targetTextView = finder.castView(view, R.id.target_value, "field 'targetTextView'");
    view = finder.findRequiredView(source, R.id.holiday_value, "field 'holidayTextView'");
    target.holidayTextView = finder.castView(view, R.id.holiday_value, "field 'holidayTextView'");
    view = finder.findRequiredView(source, R.id.pledge_value, "field 'pledgeTextView'");
    target.pledgeTextView = finder.castView(view, R.id.pledge_value, "field 'pledgeTextView'");
    view = finder.findRequiredView(source, R.id.extra_info, "field 'extraInfoTextView'");
    target.extraInfoTextView = finder.castView(view, R.id.extra_info, "field 'extraInfoTextView'");
    // The label names both the field and the click method, so a failed lookup reports that the
    // view serves both the `joinButton` field and the `join` method.
    view = finder.findRequiredView(source, R.id.join, "field 'joinButton' and method 'join'");
    target.joinButton = finder.castView(view, R.id.join, "field 'joinButton'");
    // The debouncing listener ignores rapid repeat taps, so one tap opens at most one payment
    // dialog through `join`.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.join();
      }
    });
  }

  /**
   * Each field bound above is set back to null here, so the holder keeps no references to views
   * after unbinding.
   */
  @Override public void unbind(T target) {
    target.coverView = null;
    target.titleTextView = null;
    target.targetTextView = null;
    target.holidayTextView = null;
    target.pledgeTextView = null;
    target.extraInfoTextView = null;
    target.joinButton = null;
  }
}
