/*
 * Screen for creating a wish or editing a stored one; it is in edit mode when the wish id from the
 * launching intent loads a stored wish. onCreate binds the views, then refresh loads the wish off
 * the main thread. When that load completes, update fills the form from the wish and the current
 * tags. Tag picking goes through TagSelectActivity, and its result replaces the tags and refills
 * the form. done checks the input, saves a new wish in place of any old one, tags it and closes
 * the screen.
 */
package im.yon.playtask.controller.wish;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.R;
import im.yon.playtask.controller.task.TagSelectActivity;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Wish;
import im.yon.playtask.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewWishActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks to recognise the tag picker's reply.
     */
    public static final int TAG_REQUEST = 0;

    /**
     * Stays null when creating; refresh sets it when the id resolves to a stored wish, and done
     * then deletes it and carries over its rank.
     */
    @Nullable
    Wish wish = null;

    @Bind(R.id.wish_title)
    EditText wishTitle;
    @Bind(R.id.wish_score)
    EditText wishScore;
    @Bind(R.id.wish_loop)
    Spinner wishLoop;
    @Bind(R.id.tips)
    TextView tips;
    @Bind(R.id.wish_tags)
    TextView tagsTextView;
    /**
     * Tags shown on the form and applied on save; this starts empty and is replaced by the loaded
     * wish's tags or by the picker's result.
     */
    List<Tag> tags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_wish);
        // Binding must come before refresh, because update writes to the bound views.
        ButterKnife.bind(this);
        refresh();
    }

    @OnClick(R.id.wish_tags)
    public void selectTag() {
        Intent intent = new Intent(this, TagSelectActivity.class);
        // The current tag ids are sent so the picker can show them as already selected.
        ArrayList<Long> ids = new ArrayList<>();
        for (Tag tag : tags) {
            ids.add(tag.getId());
        }
        intent.putExtra(TagSelectActivity.TYPE_EXTRA, Tag.WISH_TYPE);
        intent.putExtra(TagSelectActivity.SELECTED_TAG_IDS_EXTRA, ids);
        startActivityForResult(intent, TAG_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or a reply to another request, leaves the tags unchanged.
        if (requestCode == TAG_REQUEST && resultCode == RESULT_OK) {
            List<Integer> tagIds = data
                    .getIntegerArrayListExtra(TagSelectActivity.SELECTED_TAG_IDS_EXTRA);
            tags = Tag.getTags(tagIds);
            update();
        }
    }

    public void refresh() {
        // A missing extra gives 0; if the lookup yields null, onNext leaves wish and tags alone
        // and the form stays blank for a new wish.
        long wishId = getIntent().getLongExtra(WishFragment.WISH_ID_EXTRA, 0);
        // The database lookup runs on the io scheduler and results arrive on the main thread, so
        // update can touch the views.
        Observable.just(null)
                .flatMap(o -> Observable.just(Wish.findById(Wish.class, wishId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Wish>() {
                    @Override
                    public void onCompleted() {
                        // This runs whether or not a wish was found, so the tips and tag text are
                        // filled in both modes.
                        update();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Wish wish) {
                        if (wish != null) {
                            NewWishActivity.this.wish = wish;
                            NewWishActivity.this.tags = wish.getTags();
                        }
                    }
                });
    }

    public void update() {
        tips.setText(OnlineConfigAgent.getInstance()
                .getConfigParams(this, "newWishGuide"));
        // Each Tag's toString is joined with commas; an empty list gives empty text.
        tagsTextView.setText(TextUtils.join(", ", tags));
        if (wish != null) {
            setTitle(getString(R.string.modify_wish));
            wishTitle.setText(wish.getTitle());
            wishScore.setText(String.valueOf(wish.getScore()));
            // This turns the stored loop into a spinner position: loop 1 gives position 0 and loop
            // 0 gives position 1, the reverse of the mapping in done.
            wishLoop.setSelection(Math.abs(wish.getLoop() - 1));
        }
    }

    @OnClick(R.id.done)
    public void done() {
        String title = wishTitle.getText().toString();
        String score = wishScore.getText().toString();
        // spinner position 0 maps to loop 1 and position 1 to loop 0
        int loop = wishLoop.getSelectedItemPosition();
        loop = Math.abs(loop - 1);

        // The title is checked before the score, so only the first missing field is reported.
        if (("").equals(title)) {
            ViewUtil.toast(this, getString(R.string.alert_no_title));
        } else if (("").equals(score)) {
            ViewUtil.toast(this, getString(R.string.alert_no_score));
        } else {
            try {
                // parseInt throws for input such as "12a" or a value beyond int range; this
                // happens before anything is deleted or saved.
                Wish w = new Wish(title, Integer.parseInt(score));
                w.setLoop(loop);
                if (wish != null) {
                    // An edit does not update the wish in place: the old record is deleted and a
                    // fresh one is saved with the old rank.
                    wish.delete();
                    w.setRank(wish.getRank());
                }
                w.save();
                // Tags are attached only after w has been saved.
                for (Tag tag : tags) {
                    w.tag(tag);
                }
                // The screen closes only on success; a failed check or a bad score leaves it open
                // with a toast.
                finish();
            } catch (NumberFormatException e) {
                ViewUtil.toast(this, getString(R.string.alert_wrong_score));
            }
        }
    }
}
