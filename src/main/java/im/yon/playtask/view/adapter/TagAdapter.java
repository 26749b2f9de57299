/*
 * Lists tags for choosing one, with a leading all-tags row, and marks the current choice with a
 * checkmark. getCount adds one row to the stored tags so that entry fits in front, and getView
 * shifts every later position down by one to read its tag. A null currentTagId means the all-tags
 * row is the one selected.
 */
package im.yon.playtask.view.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.model.task.Tag;

public class TagAdapter extends ArrayAdapter<Tag> {
    /**
     * Id of the selected tag, or null when all tags are selected.
     */
    @Nullable Long currentTagId;

    public TagAdapter(Context context, @Nullable Long currentTagId) {
        super(context, -1);
        this.currentTagId = currentTagId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tag, parent, false);
            ViewHolder holder = new ViewHolder();
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Position 0 is the "all tags" entry; the real tags follow it
        if (position == 0) {
            holder.textView.setText(R.string.tag_all);
            if (currentTagId == null) {
                holder.checkmarkImageView.setVisibility(View.VISIBLE);
            } else {
                holder.checkmarkImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Row 1 shows stored tag 0, row 2 shows tag 1, and so on.
            Tag tag = getItem(position - 1);
            // Both ids are boxed Longs, so they are compared with equals and not by reference.
            if (currentTagId != null && tag.getId().equals(currentTagId)) {
                holder.checkmarkImageView.setVisibility(View.VISIBLE);
            } else {
                holder.checkmarkImageView.setVisibility(View.INVISIBLE);
            }
            // Shows the name followed by the count in parentheses; a tag named work with 3 items
            // reads "work (3)".
            holder.textView.setText(String.format("%s (%d)", tag.getName(), tag.getCount()));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // Two stored tags give three rows: the all-tags row plus one row for each tag.
        return super.getCount() + 1;
    }

    static class ViewHolder {
        @Bind(R.id.tag_item)
        TextView textView;

        @Bind(R.id.checkmark)
        ImageView checkmarkImageView;
    }
}
