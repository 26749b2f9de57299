/*
 * Fills a MemorialViewHolder from a memorial row's layout. bind finds each of thirteen views by id
 * in the source view and casts it into the holder field for the same role, and unbind sets all
 * thirteen fields back to null. No listeners are attached here, because the adapter sets click
 * behaviour each time it binds a row. Each lookup is required, so a row layout lacking any of the
 * ids fails when bind runs. castView also fails when a view's class does not fit the field's type;
 * for example, the elastic_button view must be an ElasticButton.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.view.ElasticButton;
import im.yon.yndroid.qiniu.QiniuImageView;

public class DungeonAdapter$MemorialViewHolder$$ViewBinder<T extends DungeonAdapter.MemorialViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local view is reused for every lookup; each value is only a step between
    // findRequiredView and the cast into its field.
    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatarImageView'");
    target.avatarImageView = finder.castView(view, R.id.avatar, "field 'avatarImageView'");
    view = finder.findRequiredView(source, R.id.nickname, "field 'nicknameTextView'");
    target.nicknameTextView = finder.castView(view, R.id.nickname, "field 'nicknameTextView'");
    view = finder.findRequiredView(source, R.id.content, "field 'contentTextView'");
    target.contentTextView = finder.castView(view, R.id.content, "field 'contentTextView'");
    view = finder.findRequiredView(source, R.id.image, "field 'qiniuImageView'");
    // The image view lands in the holder's QiniuImageView, which the adapter later gives a
    // QiniuImage or null on each bind.
    target.qiniuImageView = finder.castView(view, R.id.image, "field 'qiniuImageView'");
    view = finder.findRequiredView(source, R.id.time, "field 'timeTextView'");
    target.timeTextView = finder.castView(view, R.id.time, "field 'timeTextView'");
    view = finder.findRequiredView(source, R.id.comments, "field 'commentsContainer'");
    target.commentsContainer = finder.castView(view, R.id.comments, "field 'commentsContainer'");
    view = finder.findRequiredView(source, R.id.delete, "field 'deleteButton'");
    target.deleteButton = finder.castView(view, R.id.delete, "field 'deleteButton'");
    view = finder.findRequiredView(source, R.id.report, "field 'reportButton'");
    target.reportButton = finder.castView(view, R.id.report, "field 'reportButton'");
    view = finder.findRequiredView(source, R.id.memorial_status, "field 'memorialStatusTextView'");
    target.memorialStatusTextView = finder.castView(view, R.id.memorial_status, "field 'memorialStatusTextView'");
    view = finder.findRequiredView(source, R.id.more_action, "field 'moreActionButton'");
    target.moreActionButton = finder.castView(view, R.id.more_action, "field 'moreActionButton'");
    view = finder.findRequiredView(source, R.id.elastic_button, "field 'elasticButton'");
    target.elasticButton = finder.castView(view, R.id.elastic_button, "field 'elasticButton'");
    view = finder.findRequiredView(source, R.id.likes_wrapper, "field 'likesWrapper'");
    target.likesWrapper = finder.castView(view, R.id.likes_wrapper, "field 'likesWrapper'");
    view = finder.findRequiredView(source, R.id.likes, "field 'likes'");
    target.likes = finder.castView(view, R.id.likes, "field 'likes'");
  }

  /**
   * Clearing the fields drops the holder's references to the row's views, so the holder must be
   * bound again before the adapter reads them.
   */
  @Override
  public void unbind(T target) {
    target.avatarImageView = null;
    target.nicknameTextView = null;
    target.contentTextView = null;
    target.qiniuImageView = null;
    target.timeTextView = null;
    target.commentsContainer = null;
    target.deleteButton = null;
    target.reportButton = null;
    target.memorialStatusTextView = null;
    target.moreActionButton = null;
    target.elasticButton = null;
    target.likesWrapper = null;
    target.likes = null;
  }
}
