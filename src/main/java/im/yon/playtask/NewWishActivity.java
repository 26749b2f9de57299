/*
 * Screen for creating a wish or editing an existing one. onCreate binds the views, fills the tips
 * text from remote config, and loads on an I/O thread the wish whose id arrives in the
 * "wish_id_extra" intent extra. When a wish is found, it is stored in the wish field and its
 * values fill the form. done validates the form, saves a new Wish that replaces the loaded one if
 * there is one, and closes the screen.
 */
package im.yon.playtask;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.model.Wish;
import im.yon.playtask.util.ViewUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class NewWishActivity extends AppCompatActivity {

    @Bind(R.id.wish_title)
    EditText wishTitle;
    @Bind(R.id.wish_score)
    EditText wishScore;
    @Bind(R.id.wish_loop)
    Spinner wishLoop;
    @Bind(R.id.tips)
    TextView tips;

    /**
     * Non-null only after a stored wish was found, and done then treats the save as an edit.
     */
    Wish wish = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_wish);

        ButterKnife.bind(this);

        tips.setText(OnlineConfigAgent.getInstance().getConfigParams(this, "newWishGuide"));

        // With no extra the id is 0, and the result of the lookup decides whether the screen
        // enters edit mode.
        final long wishId = getIntent().getLongExtra("wish_id_extra", 0);
        // The flatMap defers the database lookup until subscription, so it runs on the io
        // scheduler rather than here on the main thread.
        Observable.just(null)
                .flatMap(new Func1<Object, Observable<Wish>>() {
                    @Override
                    public Observable<Wish> call(Object o) {
                        return Observable.just(Wish.findById(Wish.class, wishId));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Wish>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Wish wish) {
                        if (wish != null) {
                            setTitle(getString(R.string.modify_wish));
                            NewWishActivity.this.wish = wish;
                            wishTitle.setText(wish.getTitle());
                            wishScore.setText(String.valueOf(wish.getScore()));
                            // Spinner position and loop value map through abs(x - 1): a loop of 1
                            // selects position 0 and a loop of 0 selects position 1, and done
                            // applies the same mapping back.
                            wishLoop.setSelection(Math.abs(wish.getLoop() - 1));
                        }
                    }
                });
    }

    @OnClick(R.id.done)
    public void done() {
        String title = wishTitle.getText().toString();
        String score = wishScore.getText().toString();
        int position = wishLoop.getSelectedItemPosition();
        int loop = Math.abs(position - 1);

        // Title and score must both be non-empty, and each missing field gets its own toast with
        // nothing saved.
        if ("".equals(title)) {
            ViewUtil.toast(this, getString(R.string.alert_no_title));
        } else if ("".equals(score)) {
            ViewUtil.toast(this, getString(R.string.alert_no_score));
        } else {
            try {
                Wish w = new Wish(title, Integer.parseInt(score));
                w.setLoop(loop);
                if (wish != null) {
                    // An edit deletes the old record and saves a fresh one, so the old rank is
                    // copied over to keep it.
                    wish.delete();
                    w.setRank(wish.getRank());
                }
                w.save();
                finish();
            } catch (NumberFormatException e) {
                ViewUtil.toast(this, getString(R.string.alert_wrong_score));
            }
        }
    }
}
