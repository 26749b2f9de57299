/*
 * Shows balance history entries as rows that cannot be clicked, in the list that
 * LoadableArrayAdapter pages as the user scrolls. Each row shows a title, the creation date as
 * yyyy-MM-dd, a signed amount and a status label whose colour depends on the status. Recycled rows
 * keep their ViewHolder in the view tag, so the views are bound only when a row is first inflated.
 */
package im.yon.playtask.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.model.BalanceDetail;
import im.yon.playtask.util.FormatUtil;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BalanceDetailAdapter extends LoadableArrayAdapter<BalanceDetail> {

    /**
     * Joda formatters are immutable, so one instance serves every row.
     */
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    class ViewHolder {
        @Bind(R.id.balance_title) TextView titleTextView;
        @Bind(R.id.balance_date) TextView dateTextView;
        @Bind(R.id.balance_amount) TextView amountTextView;
        @Bind(R.id.balance_status) TextView statusTextView;
    }

    public BalanceDetailAdapter(Context context,
                                LoadDelegate loadDelegate, ListView listView) {
        super(context, loadDelegate, listView);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position is disabled, so no row can be selected or clicked.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Only a new row is inflated and bound. A recycled row already carries its holder in the
        // tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_balance_detail, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder();
            ButterKnife.bind(viewHolder, view);
            view.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        BalanceDetail balanceDetail = getItem(position);
        viewHolder.titleTextView.setText(balanceDetail.getTitle());
        viewHolder.dateTextView.setText(dateTimeFormatter.print(balanceDetail.getCreatedTime()));
        // The sign is chosen here and the magnitude comes from toAbsMoney. Zero counts as
        // positive, so an amount of 0 shows as "+" plus its formatted value.
        viewHolder.amountTextView.setText((balanceDetail.getAmount() >= 0 ? "+" : "-")
                + FormatUtil.toAbsMoney(balanceDetail.getAmount()));
        // The status is made visible again on every bind, because a recycled row may have been
        // hidden by the default branch for an earlier item.
        viewHolder.statusTextView.setVisibility(View.VISIBLE);
        Resources resources = getContext().getResources();
        switch (balanceDetail.getStatus()) {
            case BalanceDetail.PROCESSING:
                viewHolder.statusTextView.setTextColor(resources.getColor(R.color.yn_orange));
                viewHolder.statusTextView.setText(R.string.balance_status_processing);
                break;
            case BalanceDetail.FAILED:
                viewHolder.statusTextView.setTextColor(resources.getColor(R.color.yn_red));
                viewHolder.statusTextView.setText(R.string.balance_status_failed);
                break;
            case BalanceDetail.SUCCESS:
                viewHolder.statusTextView.setTextColor(resources.getColor(R.color.yn_blue));
                viewHolder.statusTextView.setText(R.string.balance_status_success);
                break;
            // A status outside the three known values hides the label instead of showing stale
            // text.
            default:
                viewHolder.statusTextView.setVisibility(View.GONE);
                break;
        }
        return view;
    }
}
