/*
 * Feeds a ListView of one dungeon's memorials. Position 0 is a header showing the dungeon's cover,
 * its title, the current user's avatar and an unread-notification alert; the last position is a
 * loading footer; each position between shows memorials.get(position - 1). Row views are inflated
 * only when none is recycled and are bound to a ButterKnife holder kept in the view's tag. They
 * are then refilled on every getView call, so each visible state of a row is set on every pass.
 * Taps start screens through the Context, open dialogs on DungeonActivity's fragment manager, and
 * send delete, report, like and unlike requests through API on an IO thread. The memorial list is
 * shared state: clear and addAll fill it, and deletes and likes change it or its memorials in
 * place before calling notifyDataSetChanged.
 */
package im.yon.playtask.view.adapter.dungeon;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.controller.PreviewActivity;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.controller.dungeon.DungeonAboutActivity;
import im.yon.playtask.controller.dungeon.DungeonActivity;
import im.yon.playtask.controller.dungeon.DungeonNotificationActivity;
import im.yon.playtask.model.Image;
import im.yon.playtask.model.User;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.model.dungeon.Memorial;
import im.yon.playtask.model.dungeon.MemorialComment;
import im.yon.playtask.model.dungeon.MemorialLike;
import im.yon.playtask.model.dungeon.MemorialReportCategory;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;
import im.yon.playtask.view.ElasticButton;
import im.yon.playtask.view.NicknameSpan;
import im.yon.yndroid.drawable.PlaceholderDrawable;
import im.yon.yndroid.qiniu.QiniuImage;
import im.yon.yndroid.qiniu.QiniuImageView;
import im.yon.yndroid.widget.ActivityIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The Context passed in must be a DungeonActivity for the row dialogs to show, because the delete
 * and report handlers cast it to that class.
 */
public class DungeonAdapter extends BaseAdapter {

    /**
     * View type ids returned by getItemViewType; an adapter's types must lie from 0 to
     * getViewTypeCount() - 1, which these three values do.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ROW = 1;
    public static final int TYPE_FOOTER = 2;
    /**
     * The dungeon this list belongs to. Its id scopes the notification badge and likes, and the
     * object itself is passed on to DungeonActivity and to each NicknameSpan.
     */
    private Dungeon dungeon;
    /**
     * Memorials in display order; list position p shows index p - 1. getMemorials hands out this
     * same list, so changes made through it show after the next notifyDataSetChanged.
     */
    List<Memorial> memorials;
    /**
     * Placeholder that Glide shows while the cover and avatar images load; one instance serves
     * every load.
     */
    ColorDrawable placeholder;

    OnCommentListener onCommentListener;
    Context context;

    /**
     * Footer progress indicator. It is captured only when the footer view is first inflated and
     * stays null until then, a case that setLoading and isLoading allow for.
     */
    ActivityIndicator loadingIndicator;

    /**
     * Optional handler for taps on the header avatar; while it is null, such taps do nothing.
     */
    View.OnClickListener onAvatarClickListener;

    /**
     * Returns the live backing list, so adding to or removing from it changes what the adapter
     * shows.
     */
    public List<Memorial> getMemorials() {
        return memorials;
    }

    public void setOnAvatarClickListener(View.OnClickListener onAvatarClickListener) {
        this.onAvatarClickListener = onAvatarClickListener;
    }

    public void setOnCommentListener(OnCommentListener onCommentListener) {
        this.onCommentListener = onCommentListener;
    }

    public DungeonAdapter(Context context, Dungeon dungeon) {
        this.context = context;
        this.dungeon = dungeon;
        memorials = new ArrayList<>();
        placeholder = new PlaceholderDrawable(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 memorials getCount is 5, so position 0 is the header, position 4 is the
        // footer, and positions 1 to 3 are rows. With no memorials, position 1 is already the
        // footer.
        return position == 0 ?
                TYPE_HEADER : position == getCount() - 1 ? TYPE_FOOTER : TYPE_ROW;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        // Two extra slots hold the header and the footer, so the count is never below 2.
        return memorials.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed; rows read memorials directly by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The current user fills the header avatar and badge. For each row, it also decides
        // between delete and report, finds this user's like, and picks which comments open a
        // delete dialog. It is used without a null check, so a signed-in user is required.
        final User currentUser = UserUtil.getCurrentUser();
        if (position == 0) {
            // A view is inflated only when the list has none to recycle; a recycled header already
            // carries its holder in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_dungeon_header, parent, false);
                HeaderViewHolder holder = new HeaderViewHolder();
                ButterKnife.bind(holder, convertView);
                convertView.setTag(holder);
            }
            HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
            QiniuImage coverImage = new QiniuImage(dungeon.getCover());
            Glide.with(context).load(coverImage).placeholder(placeholder).into(holder.coverImageView);
            holder.titleTextView.setText(dungeon.getTitle());
            QiniuImage avatarImage = new QiniuImage(currentUser.getAvatarUrl());
            Glide.with(context).load(avatarImage).placeholder(placeholder).into(holder.avatarImageView);

            // The listener field is read on each tap, so a listener set after the header was bound
            // still takes effect.
            holder.avatarImageView.setOnClickListener((v) -> {
                if (onAvatarClickListener != null) {
                    onAvatarClickListener.onClick(v);
                }
            });

            // Unread count for this dungeon. Above zero, the alert shows the count and opens the
            // notification screen for this dungeon. Otherwise the alert is hidden with INVISIBLE,
            // which keeps its space in the layout.
            int notificationCount = currentUser.getBadge().getBadgeOfDungeon(dungeon.getId());
            if (notificationCount > 0) {
                holder.notificationAlert.setText(String.format("您有%d条新消息", notificationCount));
                holder.notificationAlert.setOnClickListener((v) -> {
                    Intent intent = new Intent(context, DungeonNotificationActivity.class);
                    intent.putExtra(DungeonNotificationActivity.DUNGEON_ID_EXTRA, dungeon.getId());
                    context.startActivity(intent);
                });
                holder.notificationAlert.setVisibility(View.VISIBLE);
            } else {
                holder.notificationAlert.setVisibility(View.INVISIBLE);
            }
        } else if (position == getCount() - 1) {
            // The footer has no holder and no data to refill; the adapter keeps only a reference
            // to its indicator.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_load, parent, false);
                loadingIndicator = (ActivityIndicator) convertView.findViewById(R.id.activity_indicator);
            }
        } else {
            // Rows are offset by one for the header, so position 1 reads memorial 0.
            final Memorial memorial = memorials.get(position - 1);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_memorial, parent, false);
                MemorialViewHolder holder = new MemorialViewHolder();
                ButterKnife.bind(holder, convertView);
                convertView.setTag(holder);
            }
            MemorialViewHolder holder = (MemorialViewHolder) convertView.getTag();
            // One QiniuImage is made per bind. The avatar click fills its width and height from
            // the tapped view before passing it as the preview thumbnail.
            final QiniuImage avatarImage = new QiniuImage(memorial.getAvatarUrl());
            Glide.with(context).load(avatarImage).placeholder(placeholder).into(holder.avatarImageView);
            holder.avatarImageView.setOnClickListener((v) -> {
                avatarImage.width = v.getWidth();
                avatarImage.height = v.getHeight();
                Intent intent = new Intent(context, PreviewActivity.class);
                intent.putExtra(PreviewActivity.URL_EXTRA, avatarImage.url);
                intent.putExtra(PreviewActivity.QINIU_THUMB_EXTRA, avatarImage);
                context.startActivity(intent);
            });

            holder.nicknameTextView.setText(memorial.getNickname());
            holder.nicknameTextView.setOnClickListener((v) -> {
                Intent intent = new Intent(context, DungeonActivity.class);
                // Tapping one's own nickname opens the Myself scope; anyone else's opens the
                // Personal scope with their sid and nickname. The dungeon is passed along in both
                // cases.
                if (memorial.getUserSid() == currentUser.getSid()) {
                    intent.putExtra(DungeonActivity.SCOPE_EXTRA, DungeonActivity.Scope.Myself.name());
                } else {
                    intent.putExtra(DungeonActivity.SCOPE_EXTRA, DungeonActivity.Scope.Personal.name());
                    intent.putExtra(DungeonActivity.USER_SID_EXTRA, memorial.getUserSid());
                    intent.putExtra(DungeonActivity.USER_NICKNAME_EXTRA, memorial.getNickname());
                }
                intent.putExtra(DungeonActivity.DUNGEON_EXTRA, dungeon);
                context.startActivity(intent);
            });
            holder.contentTextView.setText(memorial.getContent());
            // Both null and empty content hide the text view with GONE so it takes no space.
            // Otherwise it is made visible again, since a recycled row may have hidden it.
            if (memorial.getContent() == null || memorial.getContent().equals("")) {
                holder.contentTextView.setVisibility(View.GONE);
            } else {
                holder.contentTextView.setVisibility(View.VISIBLE);
            }
            holder.timeTextView.setText(DateUtil.agoFormat(context,new DateTime(memorial.getCreatedTime())));

            final Image image = memorial.getImage();
            // Passing null clears an image left by a recycled row; the click listener below then
            // returns without opening a preview.
            if (image != null) {
                QiniuImage qiniuImage = new QiniuImage(image.getUrl(), image.getWidth(), image.getHeight());
                holder.qiniuImageView.setQiniuImage(qiniuImage);
            } else {
                holder.qiniuImageView.setQiniuImage(null);
            }
            holder.qiniuImageView.setOnClickListener((v) -> {
                if (image == null) {
                    return;
                }
                Intent intent = new Intent(context, PreviewActivity.class);
                intent.putExtra(PreviewActivity.URL_EXTRA, image.getUrl());
                // The preview gets the full image URL plus the thumbnail the view currently holds.
                intent.putExtra(PreviewActivity.QINIU_THUMB_EXTRA, holder.qiniuImageView.getQiniuThumb());
                context.startActivity(intent);
            });

            // Exactly one of delete and report is shown: delete for the memorial's author, report
            // for everyone else. Both visibilities are set on every bind because views are
            // recycled.
            if (currentUser.getSid() == memorial.getUserSid()) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.reportButton.setVisibility(View.GONE);
                holder.deleteButton.setOnClickListener((v) -> {
                    AlertFragment alertFragment = new AlertFragment();
                    alertFragment.setTitle(context.getString(R.string.activity_dungeon_delete_memorial_title));
                    alertFragment.setMessage(context.getString(R.string.activity_dungeon_delete_memorial_message));
                    // Runs when the confirmation dialog's button is pressed; the same dialog is
                    // dismissed once the row is gone.
                    alertFragment.setOnClickListener((dialog, which) -> {
                        // The row is removed locally straight after the request starts; a
                        // failure is shown as a toast.
                        API.memorial.deleteMemorial(memorial.getId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ApiSubscriber<Object>(context, true) {
                                    @Override
                                    public void next(Object data) {
                                    }

                                    @Override
                                    public void error(Throwable e) {

                                    }

                                    @Override
                                    public void completed() {

                                    }
                                });
                        memorials.remove(memorial);
                        notifyDataSetChanged();
                        dialog.dismiss();
                    });
                    // The fragment manager comes from casting the context, so this only works when
                    // the adapter was built with a DungeonActivity.
                    alertFragment.show(((DungeonActivity) context).getSupportFragmentManager(), "delete_memorial");
                });
            } else {
                holder.deleteButton.setVisibility(View.GONE);
                holder.reportButton.setVisibility(View.VISIBLE);
                holder.reportButton.setOnClickListener((v) -> {
                    // Report flow: a wait dialog shows while report categories load, then the
                    // categories appear as a list with a text box, and choosing one sends the
                    // report.
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    // The subscription is kept so that the wait dialog's cancel listener, set
                    // below, can stop the category request.
                    Subscription subscription = API.memorial.getReportCategories()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ApiSubscriber<List<MemorialReportCategory>>(context, true) {
                                @Override
                                public void next(List<MemorialReportCategory> data) {
                                    final ListAlertFragment listAlertFragment = new ListAlertFragment();
                                    // Names are added in the same order as data, so the index
                                    // passed as which maps straight back through data.get(which).
                                    List<String> actions = new ArrayList<String>();
                                    for (MemorialReportCategory category : data) {
                                        actions.add(category.getName());
                                    }
                                    // This EditText becomes the list dialog's input; its text at
                                    // the moment a category is chosen is sent with the report.
                                    final EditText editText = new EditText(context);
                                    editText.setHint(R.string.activity_dungeon_report_hint);
                                    listAlertFragment.setActions(actions.toArray(new String[actions.size()]));
                                    listAlertFragment.setOnClickListener((dialog, which) -> {
                                        MemorialReportCategory category = data.get(which);
                                        listAlertFragment.dismiss();
                                        // Sends the memorial id, the chosen category's value and
                                        // the typed text; a toast confirms success once the
                                        // request completes.
                                        API.memorial.report(memorial.getId(), category.getValue(), editText.getText().toString())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(new ApiSubscriber<Object>(context, true) {
                                                    @Override
                                                    public void next(Object data) {

                                                    }

                                                    @Override
                                                    public void error(Throwable e) {

                                                    }

                                                    @Override
                                                    public void completed() {
                                                        ViewUtil.toast(context, context.getString(R.string.activity_dungeon_report_success));
                                                    }
                                                });
                                    });
                                    listAlertFragment.setInput(editText);
                                    listAlertFragment.show(((DungeonActivity) context).getSupportFragmentManager(), "report");
                                }

                                @Override
                                public void error(Throwable e) {
                                    // The wait dialog closes whether the category request fails or
                                    // completes.
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void completed() {
                                    progressDialog.dismiss();
                                }
                            });

                    progressDialog.setMessage(context.getString(R.string.activity_dungeon_wait));
                    // Cancelling the wait dialog unsubscribes, so the category list no longer
                    // opens after the request returns.
                    progressDialog.setOnCancelListener((dialog) -> {
                        subscription.unsubscribe();
                    });
                    progressDialog.show();
                });
            }

            // Toggles the elastic button panel: it slides out if visible and slides in otherwise.
            holder.moreActionButton.setOnClickListener((v) -> {
                if (holder.elasticButton.getVisibility() == View.VISIBLE) {
                    holder.elasticButton.slideOut();
                } else {
                    holder.elasticButton.slideIn();
                }
            });
            // A new listener is set on every bind, so it always acts on the memorial now shown in
            // this row.
            holder.elasticButton.setListener(new ElasticButton.ElasticListener() {
                @Override
                public void onLike() {
                    // The like returned by the server is added to the memorial, and the list
                    // refreshes when the request completes. The next bind then finds the like and
                    // hands it to the elastic button.
                    API.memorial.likeMemorial(memorial.getId(), dungeon.getId())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new ApiSubscriber<MemorialLike>(context, true) {
                                @Override
                                public void next(MemorialLike data) {
                                    memorial.getLikes().add(data);
                                }

                                @Override
                                public void error(Throwable e) {

                                }

                                @Override
                                public void completed() {
                                    notifyDataSetChanged();
                                }
                            });
                }

                @Override
                public void onCancelLike(MemorialLike memorialLike) {
                    // Unlike removes the like locally and refreshes at once, then sends the cancel
                    // request; nothing here waits on its result.
                    memorial.getLikes().remove(memorialLike);
                    notifyDataSetChanged();
                    API.memorial.cancelLike(memorialLike.getId())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new ApiSubscriber<Object>(context, false) {
                                @Override
                                public void next(Object data) {

                                }

                                @Override
                                public void error(Throwable e) {

                                }

                                @Override
                                public void completed() {

                                }
                            });
                }

                @Override
                public void onComment() {
                    // Requires setOnCommentListener to have been called. A null comment means a
                    // new comment on the memorial, not a reply.
                    onCommentListener.onComment(position, memorial, null);
                }
            });
            // Tapping elsewhere in the row ends any editing in the elastic button.
            convertView.setOnClickListener(((v) -> {
                holder.elasticButton.endEditing();
            }));

            holder.memorialStatusTextView.setText(memorial.getStatusStr());

            // Reset first so a recycled row does not keep another memorial's like; the loop below
            // sets it again if the current user has liked this memorial.
            holder.elasticButton.setMemorialLike(null);
            if (memorial.getLikes().size() > 0) {
                holder.likesWrapper.setVisibility(View.VISIBLE);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // Builds a comma-separated list of likers, with each name covered by its own
                // NicknameSpan. Example: likes from Ann then Bo give "Ann, Bo", with spans over 0
                // to 3 and 5 to 7.
                for (Iterator<MemorialLike> itr = memorial.getLikes().iterator(); itr.hasNext(); ) {
                    MemorialLike like = itr.next();
                    if (like.getUserId() == UserUtil.getCurrentUser().getSid()) {
                        holder.elasticButton.setMemorialLike(like);
                    }
                    String nickname = like.getNickname();
                    ssb.append(nickname);
                    // The span runs from the start of the nickname just appended to the current
                    // end of the builder.
                    ssb.setSpan(new NicknameSpan(context, dungeon, nickname, like.getUserId()), ssb.length() - nickname.length(), ssb.length(), 0);
                    if (itr.hasNext()) {
                        ssb.append(", ");
                    }
                }
                // Indents only the first line by 20dp; later lines start at the left edge.
                ssb.setSpan(new LeadingMarginSpan.Standard(ViewUtil.dp2px(context, 20), 0), 0, ssb.length(), 0);
                // LinkMovementMethod lets clickable spans in the text receive taps.
                holder.likes.setMovementMethod(LinkMovementMethod.getInstance());
                holder.likes.setText(ssb);
            } else {
                holder.likesWrapper.setVisibility(View.GONE);
            }
            // Old comment views from a recycled row are removed before the current comments are
            // added.
            holder.commentsContainer.removeAllViews();
            if (memorial.getComments().size() == 0)
                holder.commentsContainer.setVisibility(View.GONE);
            else
                holder.commentsContainer.setVisibility(View.VISIBLE);

            // These dimensions come back in pixels, which is why setTextSize below uses
            // COMPLEX_UNIT_PX.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.yn_space_s);
            int textSize = context.getResources().getDimensionPixelSize(R.dimen.yn_text_size_m);
            for (MemorialComment comment : memorial.getComments()) {
                TextView textView = new TextView(context);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // A comment with no target user reads "from: content". With a target, it reads the
                // sender, then the reply string, then the target user, each nickname spanned to
                // its own user sid.
                if (comment.getToUserSid() == null) {
                    String nickname = comment.getFromNickname();
                    ssb.append(nickname);
                    ssb.setSpan(new NicknameSpan(context, dungeon, nickname, comment.getFromUserSid()), ssb.length() - nickname.length(), ssb.length(), 0);
                } else {
                    String nickname = comment.getFromNickname();
                    ssb.append(nickname);
                    ssb.setSpan(new NicknameSpan(context, dungeon, nickname, comment.getFromUserSid()), ssb.length() - nickname.length(), ssb.length(), 0);

                    ssb.append(context.getString(R.string.dungeon_adapter_memorial_reply));

                    nickname = comment.getToNickname();
                    ssb.append(nickname);
                    ssb.setSpan(new NicknameSpan(context, dungeon, nickname, comment.getToUserSid()), ssb.length() - nickname.length(), ssb.length(), 0);
                }
                ssb.append(": ").append(comment.getContent());
                textView.setText(ssb);
                textView.setMovementMethod(LinkMovementMethod.getInstance());

                // Tapping one's own comment opens a delete confirmation. Tapping anyone else's
                // starts a reply through onCommentListener, passing the tapped comment.
                if (comment.getFromUserSid() == currentUser.getSid()) {
                    textView.setOnClickListener(((v) -> {
                        AlertFragment alertFragment = new AlertFragment();
                        alertFragment.setTitle(context.getString(R.string.activity_dungeon_delete_memorial_comment_title));
                        alertFragment.setMessage(context.getString(R.string.activity_dungeon_delete_memorial_comment_message));
                        alertFragment.setOnClickListener((dialog, which) -> {
                            API.memorial.deleteMemorialComment(comment.getId())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ApiSubscriber<Object>(context, true) {

                                        @Override
                                        public void next(Object data) {

                                        }

                                        @Override
                                        public void error(Throwable e) {

                                        }

                                        @Override
                                        public void completed() {

                                        }
                                    });
                            // Removed locally straight after the request starts; a failure is
                            // shown as a toast.
                            memorial.getComments().remove(comment);
                            // The refresh rebuilds this row's comment views without the removed
                            // comment.
                            notifyDataSetChanged();
                            dialog.dismiss();
                        });
                        alertFragment.show(((DungeonActivity) context).getSupportFragmentManager(), "delete_comment");
                    }));
                } else {
                    textView.setOnClickListener(((v) -> {
                        onCommentListener.onComment(position, memorial, comment);
                    }));
                }
                // Each comment line gets the comment background, horizontal padding only, and the
                // full width of the container.
                textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.memorial_comment_background));
                textView.setPadding(padding, 0, padding, 0);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                holder.commentsContainer.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // No position is enabled, so the list itself handles no item clicks or selection. All
        // interaction goes through the listeners set in getView.
        return false;
    }

    /**
     * Does not refresh the list; notifyDataSetChanged must follow for the change to show.
     */
    public void clear() {
        memorials.clear();
    }

    /**
     * Appends in the given order and returns List.addAll's result; like clear, it does not notify
     * the list.
     */
    public boolean addAll(Collection<Memorial> memorials) {
        return this.memorials.addAll(memorials);
    }

    /**
     * Starts or finishes the footer indicator; before the footer has been inflated, the call does
     * nothing.
     */
    public void setLoading(boolean loading) {
        if (loadingIndicator != null) {
            if (loading) {
                loadingIndicator.start();
            } else {
                loadingIndicator.finish();
            }
        }
    }

    public boolean isLoading() {
        // Reports false until the footer exists, then mirrors whether the indicator is animating.
        return loadingIndicator == null ? false : loadingIndicator.isAnimating();
    }

    /**
     * Callback for starting a comment on a memorial row. position is the list position with the
     * header counted, so the memorial's index is position - 1.
     */
    public interface OnCommentListener {
        /**
         * @param comment  可以为空
         */
        public void onComment(int position, Memorial memorial, @Nullable MemorialComment comment);
    }

    /**
     * Inner rather than static so that viewInfo can read the adapter's context and dungeon.
     */
    public class HeaderViewHolder {
        @Bind(R.id.cover)
        ImageView coverImageView;
        @Bind(R.id.title)
        TextView titleTextView;
        @Bind(R.id.avatar)
        ImageView avatarImageView;

        @Bind(R.id.notification)
        TextView notificationAlert;

        /**
         * Bound to clicks on the info view. It opens the about screen with the dungeon's about
         * data, cast to Serializable for the intent extra.
         */
        @OnClick(R.id.info)
        public void viewInfo() {
            Intent intent = new Intent(context, DungeonAboutActivity.class);
            intent.putExtra(DungeonAboutActivity.ABOUT_EXTRA, (Serializable) dungeon.getAbout());
            context.startActivity(intent);
        }
    }

    /**
     * Static holder for a memorial row. ButterKnife.bind in getView fills its fields, and each
     * later bind of the recycled view reads them.
     */
    public static class MemorialViewHolder {
        @Bind(R.id.avatar)
        ImageView avatarImageView;
        @Bind(R.id.nickname)
        TextView nicknameTextView;
        @Bind(R.id.content)
        TextView contentTextView;
        @Bind(R.id.image)
        QiniuImageView qiniuImageView;
        @Bind(R.id.time)
        TextView timeTextView;
        @Bind(R.id.comments)
        LinearLayout commentsContainer;
        @Bind(R.id.delete)
        Button deleteButton;
        @Bind(R.id.report)
        Button reportButton;
        @Bind(R.id.memorial_status)
        TextView memorialStatusTextView;
        @Bind(R.id.more_action)
        ImageButton moreActionButton;
        @Bind(R.id.elastic_button)
        ElasticButton elasticButton;
        @Bind(R.id.likes_wrapper)
        ViewGroup likesWrapper;
        @Bind(R.id.likes)
        TextView likes;

        public MemorialViewHolder() {
        }
    }
}
