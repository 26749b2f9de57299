/*
 * Shows one dungeon passed in through the launching Intent: a list header with cover, title,
 * totals and a join button, followed by a one-section list of about entries whose bodies fold and
 * unfold on tap. The activity is the delegate of `GroupedTableViewAdapter`, which calls
 * `numberOfSections`, `numberOfRowsInSection` and `configureCell` back, and it is also the list's
 * scroll listener, fading in the overlaid action bar. Joining opens a list dialog of payment
 * choices; the chosen path builds an Rx observable that runs on the io scheduler. Its result
 * updates the local dungeon, sets the activity result and redraws the header through `update`.
 */
package im.yon.playtask.controller.dungeon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiException;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.api.Response;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.model.User;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.model.dungeon.DungeonAbout;
import im.yon.playtask.model.dungeon.DungeonStatus;
import im.yon.playtask.model.pay.AlipayResult;
import im.yon.playtask.util.UserUtil;
import im.yon.yndroid.drawable.PlaceholderDrawable;
import im.yon.yndroid.ios.GroupedTableViewAdapter;
import im.yon.yndroid.ios.IndexPath;
import im.yon.yndroid.ios.StaticTableViewCell;
import im.yon.yndroid.qiniu.QiniuImage;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DungeonDetailActivity
        extends AppCompatActivity
        implements GroupedTableViewAdapter.Delegate, AbsListView.OnScrollListener
{
    /**
     * Intent extra key used both for the incoming Serializable dungeon and for the updated dungeon
     * returned with `RESULT_OK`.
     */
    public static final String DUNGEON_EXTRA = "dungeon";

    HeaderViewHolder headerViewHolder;

    /**
     * Holds the header's views; ButterKnife fills its fields against the inflated header in
     * `onCreate`, and the join click is forwarded to the outer activity's `join`.
     */
    class HeaderViewHolder
    {
        @Bind(R.id.cover) ImageView coverView;
        @Bind(R.id.title) TextView titleTextView;
        @Bind(R.id.target_value) TextView targetTextView;
        @Bind(R.id.holiday_value) TextView holidayTextView;
        @Bind(R.id.pledge_value) TextView pledgeTextView;
        @Bind(R.id.extra_info) TextView extraInfoTextView;
        @Bind(R.id.join) Button joinButton;

        @OnClick(R.id.join)
        public void join()
        {
            DungeonDetailActivity.this.join();
        }
    }

    /**
     * Set from the Intent in `onCreate` before the adapter is built, since every delegate callback
     * reads its about list; `join` and its subscriber change its status and player count in place.
     */
    Dungeon dungeon;
    GroupedTableViewAdapter groupedTableViewAdapter;

    @Override
    public int numberOfSections()
    {
        return 1;
    }

    @Override
    public int numberOfRowsInSection(int section)
    {
        // One row per about entry; an empty list gives a section with no rows.
        return dungeon.getAbout().size();
    }

    @Override
    public void configureCell(StaticTableViewCell cell, IndexPath indexPath)
    {
        DungeonAbout about = dungeon.getAbout().get(indexPath.row);

        cell.setTitle(about.getHeader());
        // Folded entries show only the header, so a body appears only after `onCellClicked` has
        // toggled the fold flag off.
        if (!about.isFold()) {
            cell.setDescription(about.getBody());
        }

        Resources r = getResources();
        int space = r.getDimensionPixelOffset(R.dimen.yn_space_l);

        // title text view
        LinearLayout.LayoutParams titleLP = (LinearLayout.LayoutParams) cell.getTitleTextView().getLayoutParams();
        // Keeps the existing side margins and replaces only the top and bottom spacing, so each
        // title sits a large space below the entry above it.
        titleLP.setMargins(titleLP.leftMargin,
                space,
                titleLP.rightMargin,
                r.getDimensionPixelSize(R.dimen.yn_space_xs));
        cell.getTitleTextView().setLayoutParams(titleLP);
        // The size unit is raw pixels because `getDimension` already converts the resource value
        // to pixels.
        cell.getTitleTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.yn_text_size_ll));

        // description text view
        TextView descView = cell.getDescriptionTextView();
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.yn_text_size_l));
        descView.setTextColor(r.getColor(R.color.yn_light_black));
        descView.setLineSpacing(r.getDimension(R.dimen.yn_space_s), 1.0f);

        LinearLayout.LayoutParams descLP = (LinearLayout.LayoutParams) descView.getLayoutParams();
        // Only the bottom margin changes, giving the same large gap after each body that the title
        // gets above it.
        descLP.setMargins(descLP.leftMargin,
                descLP.topMargin,
                descLP.rightMargin,
                space);
        descView.setLayoutParams(descLP);
    }

    @Override
    public boolean isCellEnabled(IndexPath indexPath)
    {
        return true;
    }

    @Override
    public String titleHeaderForSection(int section)
    {
        return null;
    }

    @Override
    public String titleFooterForSection(int section)
    {
        return null;
    }

    @Override
    public void onCellClicked(IndexPath indexPath)
    {
        DungeonAbout about = dungeon.getAbout().get(indexPath.row);
        // Flips the entry's state in the shared model; `notifyDataSetChanged` then makes the
        // adapter run `configureCell` again, so the body is added or left out.
        about.setFold(!about.isFold());

        groupedTableViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // fade in the action bar background while the list header scrolls away
        if (listView.getChildAt(0) != null) {
            // The offset is read only while the header is the first visible item, because child 0
            // is then the header and its negative top is the scrolled distance. For example, a top
            // of -32 gives 32/64 = 0.5, alpha 127; a top of -100 caps at 1, alpha 255; a top of 0
            // stays transparent. Once the header is off screen, the last drawable set stays.
            if (firstVisibleItem == 0) {
                Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.yn_blue));
                colorDrawable.setAlpha((int) (255 * Math.min(-listView.getChildAt(0).getTop() / 64.0, 1)));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android needs window features requested before `setContentView`; overlay mode lets the
        // list draw under the action bar, which is why its background starts transparent and fades
        // in on scroll.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.activity_dungeon_detail);
        ButterKnife.bind(this);

        dungeon = (Dungeon) getIntent().getSerializableExtra(DUNGEON_EXTRA);

        ListView listView = (ListView) findViewById(R.id.list_view);
        View listHeader = getLayoutInflater().inflate(R.layout.list_header_dungeon_detail, listView, false);

        headerViewHolder = new HeaderViewHolder();
        // The holder must be bound before `update` runs, because `update` writes straight into its
        // fields.
        ButterKnife.bind(headerViewHolder, listHeader);

        // The header becomes list position 0, which `onScroll` depends on when it reads child 0's
        // top.
        listView.addHeaderView(listHeader);

        groupedTableViewAdapter = new GroupedTableViewAdapter(this, this, listView);

        listView.setOnScrollListener(this);

        // update UI
        update();

        // start with a transparent action bar background
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

    }

    private void update()
    {
        QiniuImage cover = new QiniuImage(dungeon.getCover());
        Glide.with(this)
                .load(cover)
                .placeholder(new PlaceholderDrawable(this))
                .into(headerViewHolder.coverView);

        headerViewHolder.titleTextView.setText(dungeon.getTitle());
        // The target field shows target plus holiday, so target 21 with holiday 3 displays 24,
        // while the holiday field shows 3 alone.
        headerViewHolder.targetTextView.setText(String.valueOf(dungeon.getTarget() + dungeon.getHoliday()));
        headerViewHolder.holidayTextView.setText(String.valueOf(dungeon.getHoliday()));
        // The pledge is floored to a whole number, so 9.99 shows as 9.
        headerViewHolder.pledgeTextView.setText(String.valueOf((int) Math.floor(dungeon.getCashPledge())));
        headerViewHolder.extraInfoTextView.setText(dungeon.getExtraInfo());

        // Only the joined status changes the button; for other statuses it stays as laid out. A
        // call to `update` after a successful join therefore disables it and shows the joined
        // label.
        if (dungeon.getStatus() == DungeonStatus.Joined) {
            headerViewHolder.joinButton.setEnabled(false);
            headerViewHolder.joinButton.setText(getString(R.string.activity_dungeon_detail_button_joined));
        }
    }

    public void join()
    {
        final User user = UserUtil.getCurrentUser();

        ListAlertFragment alertFragment = new ListAlertFragment();
        alertFragment.setTitle(getString(R.string.activity_dungeon_detail_pledge_title));

        List<String> actions = new ArrayList<>();
        actions.add(getString(R.string.activity_dungeon_detail_alipay));
        // The balance is compared with the pledge scaled by 100. When the balance is not strictly
        // greater, the second row reads as not enough, yet tapping it still takes the balance-join
        // branch below.
        actions.add(user.getBalance() > dungeon.getCashPledge() * 100 ? getString(R.string.activity_dungeon_detail_balance_pay) : getString(R.string.activity_dungeon_detail_balance_not_enough));
        actions.add(getString(R.string.activity_dungeon_detail_pay_cancel));
        // Row order matters: the click handler maps index 0 to Alipay, 1 to the balance join, and
        // any other index, including the cancel row at 2, to the empty observable.
        alertFragment.setActions(actions.toArray(new String[actions.size()]));
        alertFragment.setOnClickListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                final TimeZone tz = TimeZone.getDefault();

                // The progress dialog is shown for every choice and dismissed only in the
                // subscriber's error and completed callbacks.
                final ProgressDialog progressDialog = new ProgressDialog(DungeonDetailActivity.this);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();

                // Stays empty for the cancel row, so the subscription receives no item and nothing
                // is joined.
                Observable<Response<Dungeon>> observable = Observable.empty();

                switch (which) {
                    case 0: {
                        // via ALIPAY
                        observable = API.order.createDungeonOrder(dungeon.getId(), tz.getID())
                                .map(new Func1<Object, Object>()
                                {
                                    @Override
                                    public Object call(Object o)
                                    {
                                        // Order creation replies with the order string in its
                                        // data. A failed reply is thrown as `ApiException`, so the
                                        // subscriber's error path runs and no payment is started.
                                        Response<String> response = (Response<String>) o;
                                        if (!response.isSuccess()) {
                                            throw new ApiException(response);
                                        }

                                        // init alipayTask pay
                                        PayTask alipay = new PayTask(DungeonDetailActivity.this);
                                        // pay alipay order
                                        return alipay.pay(response.getData(), true);
                                    }
                                })
                                .map(new Func1<Object, Response<Dungeon>>()
                                {
                                    @Override
                                    public Response<Dungeon> call(Object o)
                                    {
                                        String result = (String) o;
                                        // The raw string returned by the Alipay SDK is parsed into
                                        // success, canceled or processing states and turned into a
                                        // Response with the same shape the server calls return.
                                        AlipayResult alipayResult = new AlipayResult(result);

                                        Response<Dungeon> response = new Response<>();
                                        // On success the dungeon is marked joined and its player
                                        // count raised by one locally, since this path has no
                                        // server reply carrying the new state; the dungeon is sent
                                        // on as the data.
                                        if (alipayResult.isSuccess()) {
                                            dungeon.setStatus(DungeonStatus.Joined.ordinal());
                                            dungeon.setCurrentPlayer(dungeon.getCurrentPlayer() + 1);

                                            response.setStatus(0);
                                            response.setData(dungeon);
                                        } else if (alipayResult.isCanceled() || alipayResult.isProcessing()) {
                                            // Canceled or still-processing payments count as
                                            // status 0 but leave the data unset, so no dungeon is
                                            // applied and the header is only redrawn.
                                            response.setStatus(0);
                                        } else {
                                            // Any other payment outcome becomes status 100 with a
                                            // localized error message for the subscriber to
                                            // report.
                                            response.setStatus(100);
                                            response.setInfo(getString(R.string.activity_dungeon_detail_error_pay));
                                        }

                                        return response;
                                    }
                                });
                        break;
                    }

                    // Balance join sends the user's session id, the dungeon id and the device
                    // time-zone id; the response carries a Dungeon for the subscriber.
                    case 1: {
                        // join dungeon
                        observable = API.dungeon.joinDungeon(
                                user.getSid(), dungeon.getId(), tz.getID());
                        break;
                    }

                    default:
                        break;
                }

                // `subscribeOn` moves the network calls and the Alipay pay call off the main
                // thread; `observeOn` brings the callbacks back to it so they can touch views.
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiSubscriber<Dungeon>(DungeonDetailActivity.this, true)
                        {
                            @Override
                            public void next(Dungeon d)
                            {
                                // A null dungeon leaves everything unchanged. Otherwise, status
                                // and player count are copied into the shared instance, and the
                                // returned dungeon is handed to the caller as the `RESULT_OK`
                                // result.
                                if (d != null) {
                                    dungeon.setCurrentPlayer(d.getCurrentPlayer());
                                    dungeon.setStatus(d.getStatus().ordinal());

                                    Intent data = new Intent();
                                    data.putExtra(DUNGEON_EXTRA, d);
                                    setResult(Activity.RESULT_OK, data);
                                }
                            }


                            @Override
                            public void error(Throwable e)
                            {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void completed()
                            {
                                progressDialog.dismiss();
                                // Redraws the header from the possibly changed dungeon, which
                                // disables the join button once the status is joined.
                                update();
                            }
                        });
            }
        });

        alertFragment.show(getSupportFragmentManager(), "list");
    }

}
