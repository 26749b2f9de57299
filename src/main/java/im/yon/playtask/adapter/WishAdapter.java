/*
 * Renders Wish rows with title, cost shown with a minus sign, satisfied count against the loop
 * limit, and a drag handle in reorder mode. It holds its own copy of the given list, which
 * setWishes replaces. Rows here have no click handling. Changing reorder does not redraw, so
 * visible rows update only on the next notifyDataSetChanged.
 */
package im.yon.playtask.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.yon.playtask.R;
import im.yon.playtask.model.Wish;

import java.util.ArrayList;
import java.util.List;

public class WishAdapter extends ArrayAdapter<Wish> {
    private final Activity context;
    private boolean reorder = false;

    public WishAdapter(Activity context, List<Wish> wishes) {
        // The -1 resource id is never used, because getView inflates list_item_wish itself. The
        // list is copied, so setWishes leaves the caller's list untouched.
        super(context, -1, new ArrayList<>(wishes));

        this.context = context;
    }

    public void setReorder(boolean reorder) {
        this.reorder = reorder;
    }

    public boolean isReorder() {
        return reorder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A row is inflated only when no recycled view is offered; the tagged ViewHolder saves
        // repeat lookups.
        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.list_item_wish, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.wishTitle = (TextView) rowView.findViewById(R.id.wish_title);
            viewHolder.wishLoop = (TextView) rowView.findViewById(R.id.wish_loop);
            viewHolder.wishScore = (TextView) rowView.findViewById(R.id.wish_score);
            viewHolder.dragReorder = (ImageView) rowView.findViewById(R.id.drag_reorder);

            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        Wish wish = getItem(position);

        // A loop of 0 means no cap and shows the unlimited string. Otherwise, for example, 1
        // satisfaction with loop 4 shows "1/4".
        if (wish.getLoop() == 0) {
            holder.wishLoop.setText(wish.getSatisfiedTimes() + "/" + context.getString(R.string.unlimited));
        } else {
            holder.wishLoop.setText(wish.getSatisfiedTimes() + "/" + wish.getLoop());
        }

        holder.wishTitle.setText(wish.getTitle());
        // Costs show with a minus sign, so a score of 20 reads "-20", the opposite sign from task
        // rows.
        holder.wishScore.setText("-" + wish.getScore());

        // Visibility is set in both branches because a recycled row may still carry the other
        // state.
        if (reorder) {
            holder.dragReorder.setVisibility(View.VISIBLE);
        } else {
            holder.dragReorder.setVisibility(View.GONE);
        }

        return rowView;
    }

    private static class ViewHolder {
        public TextView wishTitle;
        public TextView wishScore;
        public TextView wishLoop;
        public ImageView dragReorder;
    }

    /**
     * ArrayAdapter's clear and addAll notify by default, so the list redraws with the new wishes.
     */
    public void setWishes(List<Wish> wishes) {
        clear();
        addAll(wishes);
    }
}
