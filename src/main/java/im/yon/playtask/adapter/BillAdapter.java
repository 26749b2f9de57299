/*
 * Lists bills under sticky day headers. Each row shows a bill's title, its time of day, and either
 * a bronze icon or a signed, coloured score. getHeaderId maps every bill to the start of its day,
 * so rows from the same day share one header, which getHeaderView labels with the day of month and
 * weekday. The list is copied on construction and replaced through setBills.
 */
package im.yon.playtask.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.model.Bill;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BillAdapter extends ArrayAdapter<Bill> implements StickyListHeadersAdapter {
    private Activity context;
    /**
     * Indexed by the Joda day of week minus one: days 1 (Monday) to 7 (Sunday) select entries 0 to
     * 6, so Wednesday, day 3, picks index 2.
     */
    static String[] WeekDayMap = {"一", "二", "三", "四", "五", "六", "天"};
    static class HeaderViewHolder {
        @Bind(R.id.day_view) TextView dayTextView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // A new header view gets its holder bound once and stored as the tag; recycled headers
        // reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_header_bill, parent, false);
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        String format = context.getString(R.string.bill_header_format);
        DateTime billTime = new DateTime(getItem(position).getBillTime());
        holder.dayTextView.setText(String.format(format, billTime.getDayOfMonth(), WeekDayMap[billTime.getDayOfWeek() - 1]));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Bill b = getItem(position);
        DateTime billTime = new DateTime(b.getBillTime());
        // Uses midnight of the bill's day in the default time zone, so bills at 08:00 and 23:59 of
        // the same day get the same id and share a header.
        return billTime.withTimeAtStartOfDay().getMillis();
    }

    public BillAdapter(Activity context, List<Bill> bills) {
        // Resource -1 is never inflated, because getView builds the rows itself. Copying the list
        // keeps the clear and addAll in setBills off the caller's list.
        super(context, -1, new ArrayList<>(bills));
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.list_item_bill, null);
            viewHolder = new ViewHolder();
            viewHolder.billTitle = (TextView) rowView.findViewById(R.id.bill_title);
            viewHolder.billScore = (TextView) rowView.findViewById(R.id.bill_score);
            viewHolder.billTime = (TextView) rowView.findViewById(R.id.bill_time);
            viewHolder.billBronze = (ImageView) rowView.findViewById(R.id.bill_bronze);

            rowView.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) rowView.getTag();
        Bill b = getItem(position);
        viewHolder.billTitle.setText(b.getBillTitle());

        // A bill with bronze above zero shows only the bronze icon. Otherwise the score shows: 5
        // appears as a blue +5, 0 as a blue +0, and -3 as a red -3.
        if (b.getBillBronze() > 0) {
            viewHolder.billBronze.setVisibility(View.VISIBLE);
            viewHolder.billScore.setVisibility(View.GONE);
        } else {
            viewHolder.billBronze.setVisibility(View.GONE);
            viewHolder.billScore.setVisibility(View.VISIBLE);
            if (b.getBillScore() >= 0) {
                viewHolder.billScore.setText("+" + b.getBillScore());
                viewHolder.billScore.setTextColor(context.getResources().getColor(R.color.blue));
            } else {
                viewHolder.billScore.setText(String.valueOf(b.getBillScore()));
                viewHolder.billScore.setTextColor(context.getResources().getColor(R.color.red));
            }
        }

        // Only the time of day is printed, because the day itself is shown in the header.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm:ss");
        viewHolder.billTime.setText(dtf.print(b.getBillTime()));

        return rowView;
    }

    public void setBills(List<Bill> bills) {
        // ArrayAdapter's clear and addAll notify the list by default, so no separate notify is
        // needed.
        clear();
        addAll(bills);
    }

    private static class ViewHolder {
        TextView billTitle;
        TextView billTime;
        TextView billScore;
        ImageView billBronze;
    }
}
