package im.yon.playtask.view.adapter.dungeon;

import android.view.View;

import butterknife.ButterKnife;

import im.yon.playtask.R;

/**
 * Fills a dungeon list row's holder from the row view by id.
 */
public class DungeonListAdapter$ViewHolder$$ViewBinder<T extends im.yon.playtask.view.adapter.dungeon.DungeonListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover, "field 'coverImageView'");
    target.coverImageView = finder.castView(view, R.id.cover, "field 'coverImageView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.status_str, "field 'statusTextView'");
    target.statusTextView = finder.castView(view, R.id.status_str, "field 'statusTextView'");
    view = finder.findRequiredView(source, R.id.player_count, "field 'playerTextView'");
    target.playerTextView = finder.castView(view, R.id.player_count, "field 'playerTextView'");
    view = finder.findRequiredView(source, R.id.pledge, "field 'pledgeTextView'");
    target.pledgeTextView = finder.castView(view, R.id.pledge, "field 'pledgeTextView'");
  }

  @Override public void unbind(T target) {
    target.coverImageView = null;
    target.titleTextView = null;
    target.statusTextView = null;
    target.playerTextView = null;
    target.pledgeTextView = null;
  }
}
