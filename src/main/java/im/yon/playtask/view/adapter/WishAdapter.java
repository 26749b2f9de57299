/*
 * Shows wishes in a list, one row per wish, with its title, its satisfied count against its loop
 * limit, its cost as a negative score, and a drag handle that appears only in reorder mode. Rows
 * are recycled through a ViewHolder kept in each row's tag.
 */
package im.yon.playtask.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.yon.playtask.R;
import im.yon.playtask.model.task.Wish;

import java.util.ArrayList;
import java.util.List;

public class WishAdapter extends ArrayAdapter<Wish> {
	private Activity context;
	
	private boolean reorder = false;

	public WishAdapter(Activity context, List<Wish> wishes) {
		// The copy keeps clear and addAll in setWishes from changing the caller's list; the
		// resource id goes unused because getView inflates its own layout.
		super(context, -1, new ArrayList<>(wishes));
		this.context = context;
	}
	
	public void setReorder(boolean reorder) {
		// Only rows bound afterwards pick up the new mode, so rows already on screen change once
		// the list is redrawn.
		this.reorder = reorder;
	}
	
	public boolean isReorder() {
		return reorder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_item_wish, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.wishTitle = (TextView) rowView.findViewById(R.id.wish_title);
			viewHolder.wishLoop = (TextView) rowView.findViewById(R.id.wish_loop);
			viewHolder.dragReorder = (ImageView) rowView.findViewById(R.id.drag_reorder);
			viewHolder.wishScore = (TextView) rowView.findViewById(R.id.wish_score);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		Wish wish = getItem(position);
		// A loop of 0 means no limit and shows the unlimited string; otherwise 2 satisfied of a
		// loop of 5 reads "2/5".
		if (wish.getLoop() == 0) {
			holder.wishLoop.setText(wish.getSatisfiedTimes() + "/" + context.getString(R.string.unlimited));
		} else {
			holder.wishLoop.setText(wish.getSatisfiedTimes() + "/" + Integer.toString(wish.getLoop()));
		}
		holder.wishTitle.setText(wish.getTitle());
        // A score of 30 shows as "-30".
        holder.wishScore.setText("-" + wish.getScore());

		if (reorder) {
			holder.dragReorder.setVisibility(View.VISIBLE);
		} else {
			holder.dragReorder.setVisibility(View.GONE);
		}

		return rowView;
	}

	public void setWishes(List<Wish> wishes) {
		// Replaces the adapter's own copy; the list passed in is not kept.
		clear();
		addAll(wishes);
	}

	private static class ViewHolder {
		public TextView wishTitle;
		public TextView wishLoop;
		public ImageView dragReorder;
		public TextView wishScore;
	}
}
