/*
 * Renders dungeon notifications as list rows: an avatar, a nickname, a time, a message text and,
 * when the notification refers to a memorial, a preview of that memorial's image or text. The load
 * delegate and list view go straight to LoadableArrayAdapter. Rows are recycled, with their views
 * found once through ButterKnife into a ViewHolder kept in the row's tag. Images are fetched by
 * Glide from QiniuImage wrappers of their URLs.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import im.yon.playtask.R;
import im.yon.playtask.model.dungeon.DungeonNotification;
import im.yon.playtask.model.dungeon.Memorial;
import im.yon.playtask.model.dungeon.MemorialComment;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.view.adapter.LoadableArrayAdapter;
import im.yon.yndroid.drawable.PlaceholderDrawable;
import im.yon.yndroid.qiniu.QiniuImage;

import org.joda.time.DateTime;

public class DungeonNotificationAdapter extends LoadableArrayAdapter<DungeonNotification> {

    public DungeonNotificationAdapter(Context context, LoadDelegate loadDelegate, ListView listView) {
        super(context, loadDelegate, listView);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows without a memorial cannot be clicked, matching the hidden preview in getView.
        return super.isEnabled(position) && getItem(position).getMemorial() != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_dungeon_notification, parent, false);
            final ViewHolder holder = new ViewHolder();
            // Fills the holder's @Bind fields from the new row.
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }

        final DungeonNotification dungeonNotification = getItem(position);
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // The avatar's placeholder; the preview gets its own, since a drawable draws in one view.
        final ColorDrawable placeholder = new PlaceholderDrawable(getContext());
        final QiniuImage avatarImage = new QiniuImage(dungeonNotification.getAvatarUrl());
        Glide.with(getContext())
                .load(avatarImage)
                .placeholder(placeholder)
                .into(holder.avatarImageView);

        holder.nicknameTextView.setText(dungeonNotification.getNickname());

        // The message text is chosen in order: a comment replying to someone uses the HTML reply
        // format filled with that nickname and the comment text; a plain comment shows its text;
        // otherwise the notification's own content is shown; otherwise nothing.
        if (dungeonNotification.getMemorialComment() != null) {
            MemorialComment comment = dungeonNotification.getMemorialComment();
            if (comment.getToNickname() != null) {
                holder.contentTextView.setText(
                        Html.fromHtml(
                                String.format(
                                        getContext().getString(R.string.acticity_dungeon_notification_content_reply_format),
                                        comment.getToNickname(),
                                        comment.getContent())));
            } else {
                holder.contentTextView.setText(dungeonNotification.getMemorialComment().getContent());
            }
        } else if (dungeonNotification.getContent() != null) {
            holder.contentTextView.setText(dungeonNotification.getContent());
        } else {
            // A recycled row would keep the previous notification's text.
            holder.contentTextView.setText(null);
        }

        // The creation time is wrapped in a DateTime because agoFormat takes one.
        holder.timeTextView.setText(DateUtil.agoFormat(getContext(), new DateTime(dungeonNotification.getCreatedTime())));

        if (dungeonNotification.getMemorial() == null) {
            // Hiding the container also keeps a recycled row from showing an earlier memorial.
            holder.previewContainer.setVisibility(View.GONE);
        } else {
            holder.previewContainer.setVisibility(View.VISIBLE);
            Memorial memorial = dungeonNotification.getMemorial();
            if (memorial.getImage() != null) {
                QiniuImage previewImage = new QiniuImage(memorial.getImage().getUrl());
                Glide.with(getContext())
                        .load(previewImage)
                        .placeholder(new PlaceholderDrawable(getContext()))
                        .into(holder.previewImageView);
                holder.previewImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the image's space in the preview layout while
                // the text preview is shown.
                holder.previewImageView.setVisibility(View.INVISIBLE);
                holder.previewTextView.setText(memorial.getContent());
            }
        }

        return convertView;
    }

    /**
     * Holds one row's views; the fields are package-private so the binder in this package can
     * assign them.
     */
    static class ViewHolder {

        @Bind(R.id.avatar)
        ImageView avatarImageView;
        @Bind(R.id.nickname)
        TextView nicknameTextView;
        @Bind(R.id.content)
        TextView contentTextView;
        @Bind(R.id.time)
        TextView timeTextView;
        @Bind(R.id.preview_container)
        ViewGroup previewContainer;
        @Bind(R.id.text_preview)
        TextView previewTextView;
        @Bind(R.id.image_preview)
        ImageView previewImageView;
    }
}
