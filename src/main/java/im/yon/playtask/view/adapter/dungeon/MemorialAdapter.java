/*
 * Lists a memorial's comments, with each row showing avatar, nickname, content (written as a reply
 * when it targets someone) and creation time. List item clicks are turned off, and taps go to each
 * row's comment container instead. Tapping one's own comment asks for confirmation, then sends a
 * delete request and removes the comment from the memorial's comment list at once. Tapping anyone
 * else's comment passes the row position and comment to the registered OnCommentListener. The
 * delete dialog uses the hosting MemorialActivity's fragment manager, so the adapter's context
 * must be that activity.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.controller.dungeon.MemorialActivity;
import im.yon.playtask.model.User;
import im.yon.playtask.model.dungeon.Memorial;
import im.yon.playtask.model.dungeon.MemorialComment;
import im.yon.playtask.util.UserUtil;
import im.yon.yndroid.drawable.PlaceholderDrawable;
import im.yon.yndroid.qiniu.QiniuImage;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MemorialAdapter extends ArrayAdapter<MemorialComment> {
    /**
     * Its comment list is what a confirmed delete removes from.
     */
    private Memorial memorial;
    /**
     * Prints creation times with a 24-hour clock down to the second.
     */
    DateTimeFormatter dateTimeFormatter;

    public interface OnCommentListener {
        /**
         * This adapter always passes the tapped comment, never null.
         */
        void onComment(int position, @Nullable MemorialComment memorialComment);
    }

    /**
     * Called for taps on comments written by other users.
     */
    OnCommentListener onCommentListener;

    public void setOnCommentListener(OnCommentListener onCommentListener) {
        this.onCommentListener = onCommentListener;
    }

    public MemorialAdapter(Context context, Memorial memorial, List<MemorialComment> memorialComments) {
        // ArrayAdapter keeps the given list as its backing list, so later changes to it appear
        // after notifyDataSetChanged.
        super(context, -1, memorialComments);
        this.memorial = memorial;
        dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    }

    //忽略点击
    @Override
    public boolean isEnabled(int position) {
        // The ListView then ignores item clicks and selection for every row; the container's own
        // listener handles taps.
        return false;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // These helpers and the current user are fetched anew on every call, including for
        // recycled rows.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RequestManager glide = Glide.with(getContext());
        PlaceholderDrawable placeholder = new PlaceholderDrawable(getContext());
        User currentUser = UserUtil.getCurrentUser();

        MemorialComment comment = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_memorial_comment, parent, false);

            MemorialCommentHolder holder = new MemorialCommentHolder();
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }
        MemorialCommentHolder holder = (MemorialCommentHolder) convertView.getTag();

        // Only position 1 hides its divider, and every other position, including 0, shows it; the
        // else branch also resets recycled rows.
        if (position == 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        QiniuImage avatarImage = new QiniuImage(comment.getFromAvatarUrl());
        // Glide replaces any earlier load into the same ImageView, so a recycled row does not keep
        // the previous avatar.
        glide.load(avatarImage)
                .placeholder(placeholder)
                .into(holder.avatarImageView);

        holder.nicknameTextView.setText(comment.getFromNickname());

        // A reply fills the reply format with the target nickname and content, then renders it as
        // HTML; a plain comment sets its content as is.
        if (comment.getToNickname() != null) {
            holder.contentTextView.setText(
                    Html.fromHtml(
                            String.format(
                                    getContext().getString(R.string.activity_memorial_content_reply_format),
                                    comment.getToNickname(), comment.getContent())));
        } else {
            holder.contentTextView.setText(comment.getContent());
        }
        holder.timeTextView.setText(dateTimeFormatter.print(comment.getCreatedTime()));

        // Replaced on every bind, so the listener captures this row's current comment, position
        // and the user fetched above.
        holder.commentContainer.setOnClickListener(view -> {
            // The boxed sid is unboxed to compare against the author's id as a long.
            if (comment.getFromUserSid() == currentUser.getSid().longValue()) {
                AlertFragment alertFragment = new AlertFragment();
                alertFragment.setTitle(getContext().getString(R.string.activity_memorial_delete_memorial_comment_title));
                alertFragment.setMessage(getContext().getString(R.string.activity_memorial_delete_memorial_comment_message));
                alertFragment.setOnClickListener((dialog, which) -> {
                    // The row is removed locally and the dialog dismissed at once. A failed
                    // request is shown as a toast.
                    API.memorial.deleteMemorialComment(comment.getId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ApiSubscriber<Object>(getContext(), true) {
                                @Override
                                public void next(Object data) { }

                                @Override
                                public void error(Throwable e) { }

                                @Override
                                public void completed() { }
                            });
                    // List.remove(Object) removes the first comment equal to this one from the
                    // memorial's list; the redraw reflects it only if that list backs this
                    // adapter.
                    memorial.getComments().remove(comment);
                    notifyDataSetChanged();
                    dialog.dismiss();
                });
                // The cast requires the context to be a MemorialActivity, otherwise it throws
                // ClassCastException.
                alertFragment.show(((MemorialActivity) getContext()).getSupportFragmentManager(), "delete_comment");
            } else {
                onCommentListener.onComment(position, comment);
            }
        });

        return convertView;
    }

    /**
     * The binder fills every field; there is no per-row state beyond the views.
     */
    static class MemorialCommentHolder {
        @Bind(R.id.divider)
        View divider;
        @Bind(R.id.avatar)
        ImageView avatarImageView;
        @Bind(R.id.nickname)
        TextView nicknameTextView;
        @Bind(R.id.content)
        TextView contentTextView;
        @Bind(R.id.time)
        TextView timeTextView;
        @Bind(R.id.comment_container)
        ViewGroup commentContainer;
    }

}
