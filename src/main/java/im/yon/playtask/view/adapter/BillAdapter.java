/*
 * Lists bills under sticky day headers. The sticky-header list groups consecutive rows that share
 * a getHeaderId value and draws one header per group with getHeaderView. Each header shows the day
 * of the month and a weekday name. Each row shows the bill title, a score signed and coloured blue
 * or red, and the time of day. The adapter keeps its own copy of the bills, and setBills replaces
 * the contents of that copy.
 */
package im.yon.playtask.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.model.task.Bill;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BillAdapter extends ArrayAdapter<Bill> implements StickyListHeadersAdapter {

    private Activity context;
    /**
     * Indexed by the Joda day of week minus one: Monday (1) gives "一" and Sunday (7) gives "天".
     */
    static final String[] WEEK_DAY_NAMES = {"一", "二", "三", "四", "五", "六", "天"};

    static class HeaderViewHolder {
        @Bind(R.id.day_view)
        TextView dayTextView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // A new header is inflated and bound; a recycled one gets its holder back from the tag.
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
        DateTime dateTime = new DateTime(getItem(position).getBillTime());
        holder.dayTextView.setText(
                String.format(format,
                        dateTime.getDayOfMonth(), WEEK_DAY_NAMES[dateTime.getDayOfWeek() - 1]));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Bill bill = getItem(position);
        DateTime dateTime = new DateTime(bill.getBillTime());
        // The id is the day of the month alone. Bills on March 5 and April 5 both give 5, so if
        // they are next to each other they share one header.
        return dateTime.getDayOfMonth();
    }

    public BillAdapter(Activity context, List<Bill> bills) {
        // The list is copied, so clear() and addAll() in setBills never change the caller's list.
        // The -1 layout id is never used, because getView inflates rows itself.
        super(context, -1, new ArrayList<Bill>(bills));
        this.context = context;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.list_item_bill, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.billTitle = (TextView) rowView.findViewById(R.id.bill_title);
            viewHolder.billScore = (TextView) rowView.findViewById(R.id.bill_score);
            viewHolder.billTime = (TextView) rowView.findViewById(R.id.bill_time);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        Bill bill = getItem(position);

        holder.billTitle.setText(bill.getBillTitle());

        // Zero counts as a gain and shows as "+0" in blue. Negative scores already carry their
        // minus sign from valueOf.
        if (bill.getBillScore() >= 0) {
            holder.billScore.setText("+" + bill.getBillScore());
            holder.billScore.setTextColor(context.getResources().getColor(R.color.yn_blue));
        } else {
            holder.billScore.setText(String.valueOf(bill.getBillScore()));
            holder.billScore.setTextColor(context.getResources().getColor(R.color.yn_red));
        }

        // Time of day only, for example 09:05:30; the date is already shown in the header.
        DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
        holder.billTime.setText(timeFormatter.print(bill.getBillTime()));

        return rowView;
    }

    public void setBills(List<Bill> bills) {
        clear();
        addAll(bills);
    }

    private static class ViewHolder {
        TextView billTitle;
        TextView billScore;
        TextView billTime;
    }
}
