package im.yon.playtask.controller.task;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Tags with a checkmark on the selected ones. Selection is kept by the tags' local ids, so it
 * survives clear() and addAll() of a refresh.
 */
public class TagSelectAdapter extends ArrayAdapter<Tag> {
    ArrayList<Long> selectedTagIds = new ArrayList<>();

    public TagSelectAdapter(Context context, @Nullable List<Long> selectedTagIds) {
        super(context, -1);
        if (selectedTagIds != null) {
            this.selectedTagIds.addAll(selectedTagIds);
        }
    }

    /**
     * An ArrayList, since TagSelectActivity puts it in the result as one.
     */
    public List<Long> getSelectedTagIds() {
        return selectedTagIds;
    }

    public void toggle(int position) {
        Long id = getItem(position).getId();
        if (selectedTagIds.contains(id)) {
            selectedTagIds.remove(id);
        } else {
            selectedTagIds.add(id);
        }
        notifyDataSetChanged();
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

        Tag tag = getItem(position);
        holder.textView.setText(tag.getName());
        holder.checkmarkImageView.setVisibility(selectedTagIds.contains(tag.getId()) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    static class ViewHolder {
        @Bind(R.id.tag_item)
        TextView textView;

        @Bind(R.id.checkmark)
        ImageView checkmarkImageView;
    }
}
