package im.yon.playtask.view.adapter.dungeon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import im.yon.playtask.R;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.yndroid.drawable.PlaceholderDrawable;
import im.yon.yndroid.qiniu.QiniuImage;

import java.util.ArrayList;

/**
 * Rows of the dungeon list: cover, title, status, players and the cost of joining.
 */
public class DungeonListAdapter extends ArrayAdapter<Dungeon> {
    PlaceholderDrawable placeholder;

    public DungeonListAdapter(Context context) {
        super(context, -1, new ArrayList<>());
        placeholder = new PlaceholderDrawable(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_dungeon_list, parent, false);
            ViewHolder holder = new ViewHolder();
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Dungeon dungeon = getItem(position);

        Glide.with(getContext())
                .load(new QiniuImage(dungeon.getCover()))
                .placeholder(placeholder)
                .into(holder.coverImageView);
        holder.titleTextView.setText(dungeon.getTitle());
        holder.statusTextView.setText(dungeon.getStatusStr());

        // Without a limit only the current count is shown.
        if (dungeon.getMaxPlayer() != null) {
            holder.playerTextView.setText(getContext().getString(R.string.dungeon_list_adapter_players_of,
                    dungeon.getCurrentPlayer(), dungeon.getMaxPlayer()));
        } else {
            holder.playerTextView.setText(getContext().getString(R.string.dungeon_list_adapter_players,
                    dungeon.getCurrentPlayer()));
        }

        // Pledge, fee and manager fee together, in yuan.
        Double cashPledge = dungeon.getCashPledge();
        if (cashPledge != null) {
            holder.pledgeTextView.setVisibility(View.VISIBLE);
            holder.pledgeTextView.setText(getContext().getString(R.string.dungeon_list_adapter_pledge, cashPledge));
        } else {
            holder.pledgeTextView.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        @Bind(R.id.cover)
        ImageView coverImageView;
        @Bind(R.id.title)
        TextView titleTextView;
        @Bind(R.id.status_str)
        TextView statusTextView;
        @Bind(R.id.player_count)
        TextView playerTextView;
        @Bind(R.id.pledge)
        TextView pledgeTextView;
    }
}
