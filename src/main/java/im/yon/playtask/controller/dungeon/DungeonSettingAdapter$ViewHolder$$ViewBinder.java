/*
 * Binds one settings row into its ViewHolder. bind finds the name text, the detail text and the
 * switch by id in the row view and casts each into the holder's field, and unbind nulls all three
 * fields.
 */
package im.yon.playtask.controller.dungeon;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.yon.playtask.R;

public class DungeonSettingAdapter$ViewHolder$$ViewBinder<T extends DungeonSettingAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A row layout missing any of these ids fails here with an error that names the field.
    view = finder.findRequiredView(source, R.id.name, "field 'nameTextView'");
    target.nameTextView = finder.castView(view, R.id.name, "field 'nameTextView'");
    view = finder.findRequiredView(source, R.id.detail, "field 'detailTextView'");
    target.detailTextView = finder.castView(view, R.id.detail, "field 'detailTextView'");
    view = finder.findRequiredView(source, R.id.toggle, "field 'toggle'");
    target.toggle = finder.castView(view, R.id.toggle, "field 'toggle'");
  }

  @Override public void unbind(T target) {
    target.nameTextView = null;
    target.detailTextView = null;
    target.toggle = null;
  }
}
