/*
 * Shows one memorial as a list header above its comments and lets the user comment, reply, like,
 * preview the image and delete their own memorial. onCreate reads the memorial and dungeon id from
 * the intent, binds the views, fills the header through MemorialViewHolder and hands the
 * memorial's comment list to MemorialAdapter. The adapter calls onComment to pick a reply target,
 * kept in lastTargetComment, which sendComment reads when posting. A posted comment is appended to
 * that same list before the adapter is refreshed.
 */
package im.yon.playtask.controller.dungeon;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.controller.PreviewActivity;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.model.Image;
import im.yon.playtask.model.User;
import im.yon.playtask.model.dungeon.Memorial;
import im.yon.playtask.model.dungeon.MemorialComment;
import im.yon.playtask.model.dungeon.MemorialLike;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;
import im.yon.playtask.view.ElasticButton;
import im.yon.playtask.view.adapter.dungeon.MemorialAdapter;
import im.yon.yndroid.drawable.PlaceholderDrawable;
import im.yon.yndroid.qiniu.QiniuImage;
import im.yon.yndroid.qiniu.QiniuImageView;
import im.yon.yndroid.widget.ActivityIndicator;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MemorialActivity extends AppCompatActivity implements MemorialAdapter.OnCommentListener {

    /**
     * MEMORIAL_EXTRA must carry a Serializable Memorial, because onCreate uses it without a null
     * check; a missing DUNGEON_ID_EXTRA yields -1.
     */
    public static final String DUNGEON_ID_EXTRA = "dungeon_id_extra";
    public static final String MEMORIAL_EXTRA = "memorial_extra";

    @Bind(R.id.list_view) ListView listView;
    @Bind(R.id.comment_content) EditText commentEditText;
    @Bind(R.id.comment_send) Button commentButton;
    @Bind(R.id.comment_activity_indicator) ActivityIndicator commentActivityIndicator;

    /**
     * Created eagerly so onCreate can bind the header views into it; its view fields stay null
     * until then.
     */
    MemorialViewHolder holder = new MemorialViewHolder();
    MemorialAdapter memorialAdapter;

    Memorial memorial;
    int dungeonId;

    /**
     * Comment being replied to, or null for a top-level comment; it is kept between taps so a
     * draft survives repeated taps on the same target.
     */
    MemorialComment lastTargetComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        memorial = (Memorial) intent.getSerializableExtra(MEMORIAL_EXTRA);
        dungeonId = intent.getIntExtra(DUNGEON_ID_EXTRA, -1);

        // The layout must be set before ButterKnife.bind, which looks the annotated views up in
        // it.
        setContentView(R.layout.activity_memorial);
        ButterKnife.bind(this);

        // Inflating with listView as parent but attachToRoot false gives the header the list's
        // layout params without attaching it; it is added before setAdapter, which older ListView
        // versions require.
        View headerView = LayoutInflater.from(this).inflate(R.layout.list_header_memorial, listView, false);
        ButterKnife.bind(holder, headerView);
        listView.addHeaderView(headerView);

        // init uses the holder's bound views, so it has to run after the header binding.
        holder.init(this, memorial, dungeonId);
        memorialAdapter = new MemorialAdapter(this, memorial, memorial.getComments());
        memorialAdapter.setOnCommentListener(this);
        listView.setAdapter(memorialAdapter);

        // Touching the list closes the like menu and takes focus from the comment box; returning
        // false leaves the touch to the list, so scrolling and item taps still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                holder.elasticButton.endEditing();
                commentEditText.clearFocus();
                // A non-empty draft keeps its reply target, so a half-written reply is not
                // retargeted by scrolling; only an empty box falls back to the plain comment hint.
                if (commentEditText.getText().toString().equals("")) {
                    lastTargetComment = null;
                    commentEditText.setHint(R.string.activity_memorial_hint_comment);
                }
                return false;
            }
        });
    }

    /**
     * Adapter callback: position is the list row to scroll to, and targetComment is the comment
     * being replied to, or null for a new top-level comment.
     */
    @Override
    public void onComment(final int position, @Nullable MemorialComment targetComment) {
        // The reference comparison clears the draft whenever the target switches, e.g. from
        // replying to comment A to replying to B, or from B back to a plain comment, so text meant
        // for one target is not sent to another.
        if (lastTargetComment != targetComment) {
            commentEditText.setText(null);
            lastTargetComment = targetComment;
        }

        if (targetComment == null) {
            commentEditText.setHint(R.string.activity_memorial_hint_comment);
        } else {
            commentEditText.setHint(String.format(getString(R.string.activity_memorial_hint_reply), targetComment.getFromNickname()));
        }

        if (commentEditText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        }

        // scroll to the commented item after a short delay
        Observable.timer(600, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // Observable.timer emits on an RxJava background scheduler, which is why
                        // the observeOn to the main thread comes before this ListView call.
                        listView.smoothScrollToPosition(position);
                    }
                });
    }

    /**
     * Posts the draft as a comment, or as a reply when lastTargetComment is set; only the exact
     * empty string is rejected with a toast, so whitespace-only text is sent.
     */
    @OnClick(R.id.comment_send)
    public void sendComment() {
        String content = commentEditText.getText().toString();
        if ("".equals(content)) {
            ViewUtil.toast(this, getString(R.string.activity_dungeon_error_empty_comment));
        } else {
            Integer targetCommentId = null;
            if (lastTargetComment != null) {
                targetCommentId = lastTargetComment.getId();
            }

            // The send button is hidden while the request runs so it cannot be pressed again; both
            // error and completed make it visible again.
            commentActivityIndicator.start();
            commentButton.setVisibility(View.INVISIBLE);
            API.memorial.comment(memorial.getId(),
                    dungeonId,
                    UserUtil.getCurrentUser().getSid(),
                    targetCommentId,
                    content)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<MemorialComment>(this, true) {
                        @Override
                        public void next(MemorialComment data) {
                            // This is the same list given to MemorialAdapter in onCreate, so
                            // adding to it here is what makes the new comment appear once
                            // completed calls notifyDataSetChanged.
                            memorial.getComments().add(data);
                        }

                        @Override
                        public void error(Throwable e) {
                            // On failure the draft text and hint are left as they were, so the
                            // user can press send again.
                            commentActivityIndicator.finish();
                            commentButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void completed() {
                            // After a successful send the box returns to the plain comment state
                            // before the list is refreshed.
                            commentEditText.setText(null);
                            commentEditText.clearFocus();
                            commentEditText.setHint(R.string.activity_memorial_hint_comment);
                            commentActivityIndicator.finish();
                            commentButton.setVisibility(View.VISIBLE);
                            memorialAdapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    static class MemorialViewHolder {
        @Bind(R.id.avatar) ImageView avatarImageView;
        @Bind(R.id.nickname) TextView nicknameTextView;
        @Bind(R.id.content) TextView contentTextView;
        @Bind(R.id.image) QiniuImageView qiniuImageView;
        @Bind(R.id.time) TextView timeTextView;
        @Bind(R.id.delete) Button deleteButton;
        @Bind(R.id.elastic_button) ElasticButton elasticButton;
        @Bind(R.id.likes_grid) GridView likesView;
        @Bind(R.id.likes_wrapper) ViewGroup likesWrapper;

        /**
         * Grid adapter over the memorial's like list; it is assigned near the end of init, so
         * update and the like callbacks can only run after init.
         */
        LikesAdapter adapter;

        /**
         * Toggles the like and comment menu: a visible ElasticButton slides out, and any other
         * visibility makes it slide in.
         */
        @OnClick(R.id.more_action)
        public void showMoreAction() {
            if (elasticButton.getVisibility() == View.VISIBLE) {
                elasticButton.slideOut();
            } else {
                elasticButton.slideIn();
            }
        }

        /**
         * Fills every header view from memorial and installs the click and like handlers;
         * dungeonId is used only by the like request. Must run once after binding.
         */
        public void init(final MemorialActivity context, final Memorial memorial, final int dungeonId) {
            // common info
            RequestManager glide = Glide.with(context);

            final PlaceholderDrawable placeholder = new PlaceholderDrawable(context);
            QiniuImage avatarImage = new QiniuImage(memorial.getAvatarUrl());
            glide.load(avatarImage)
                    .placeholder(placeholder)
                    .into(avatarImageView);

            nicknameTextView.setText(memorial.getNickname());
            contentTextView.setText(memorial.getContent());
            // Null and empty content both hide the text view with GONE, so it takes no space in
            // the header.
            if (memorial.getContent() == null || memorial.getContent().equals("")) {
                contentTextView.setVisibility(View.GONE);
            } else {
                contentTextView.setVisibility(View.VISIBLE);
            }
            timeTextView.setText(DateUtil.agoFormat(context, new DateTime(memorial.getCreatedTime())));

            final Image image = memorial.getImage();
            // With no image the view gets a null QiniuImage, and the click handler below returns
            // early, so tapping it does nothing.
            if (image != null) {
                QiniuImage qiniuImage = new QiniuImage(image.getUrl(), image.getWidth(), image.getHeight());
                qiniuImageView.setQiniuImage(qiniuImage);
            } else {
                qiniuImageView.setQiniuImage(null);
            }
            qiniuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (image == null) {
                        return;
                    }
                    Intent intent = new Intent(context, PreviewActivity.class);
                    intent.putExtra(PreviewActivity.URL_EXTRA, image.getUrl());
                    intent.putExtra(PreviewActivity.QINIU_THUMB_EXTRA, qiniuImageView.getQiniuThumb());
                    context.startActivity(intent);
                }
            });

            elasticButton.setListener(new ElasticButton.ElasticListener() {
                @Override
                public void onLike() {
                    // subscribeOn takes effect wherever it sits in the chain, so the request still
                    // runs on the io scheduler while next and completed run on the main thread.
                    API.memorial.likeMemorial(memorial.getId(), dungeonId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new ApiSubscriber<MemorialLike>(context, false) {
                                @Override
                                public void next(MemorialLike data) {
                                    // The like is added to memorial's own list, the list the grid
                                    // adapter was built from; update then shows the grid's
                                    // container and marks this like as the current user's.
                                    memorial.getLikes().add(data);
                                    update(memorial);
                                }

                                @Override
                                public void error(Throwable e) {

                                }

                                @Override
                                public void completed() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                }

                @Override
                public void onCancelLike(final MemorialLike memorialLike) {
                    // The like is removed from the grid before the server call is made. A
                    // failure is shown as a toast.
                    adapter.remove(memorialLike);
                    update(memorial);
                    API.memorial.cancelLike(memorialLike.getId())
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

                                }

                            });
                }

                @Override
                public void onComment() {
                    // Focuses the comment box without touching lastTargetComment, so the current
                    // hint and any reply target stay as they are.
                    if (context.commentEditText.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(context.commentEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            User currentUser = UserUtil.getCurrentUser();
            // Only the memorial's author sees the delete button; the sid is unboxed to a long to
            // compare with getUserSid.
            if (currentUser.getSid().longValue() == memorial.getUserSid()) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Deletion asks for confirmation first; the handler set on the dialog
                        // sends the request.
                        AlertFragment alertFragment = new AlertFragment();
                        alertFragment.setTitle(context.getString(R.string.activity_memorial_delete_memorial_title));
                        alertFragment.setMessage(context.getString(R.string.activity_memorial_delete_memorial_message));
                        alertFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The activity finishes right away rather than waiting for the
                                // delete response; a failure is still shown as a toast.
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
                                context.finish();
                                dialogInterface.dismiss();
                            }
                        });
                        alertFragment.show(context.getSupportFragmentManager(), "delete_memorial");
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the header has the same
                // layout for authors and other users.
                deleteButton.setVisibility(View.INVISIBLE);
            }

            adapter = new LikesAdapter(context, memorial.getLikes());
            likesView.setAdapter(adapter);
            update(memorial);
        }

        /**
         * Recomputes the like-dependent parts of the header: the grid's container is GONE when
         * there are no likes, and the elastic button holds the current user's like or null.
         */
        void update(Memorial memorial) {
            if (memorial.getLikes().size() == 0) {
                likesWrapper.setVisibility(View.GONE);
            } else {
                likesWrapper.setVisibility(View.VISIBLE);
            }
            // Resetting first means the button ends up with no like when the current user has
            // none; the loop takes the first like whose user id equals the current user's sid,
            // e.g. likes by users 3 and 7 with current user 7 select the second.
            elasticButton.setMemorialLike(null);
            for (MemorialLike like : memorial.getLikes()) {
                if (like.getUserId() == UserUtil.getCurrentUser().getSid().longValue()) {
                    elasticButton.setMemorialLike(like);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }

    }
}
