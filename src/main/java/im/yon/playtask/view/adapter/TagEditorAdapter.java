/*
 * Shows items that can carry one tag and lets the user check or uncheck each one, applying the
 * changes only when save is called. addAll records each item's current tagged state by position in
 * tagStatus, and toggle flips one position and redraws. save then compares each pending state with
 * the item's live state and tags or untags only where they differ. Items must be loaded through
 * addAll before getView or toggle reaches a position, because tagStatus has no entry for a
 * position until then.
 */
package im.yon.playtask.view.adapter;

import android.content.Context;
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
import im.yon.playtask.model.task.Taggable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TagEditorAdapter extends ArrayAdapter<Taggable> {
    Tag currentTag;
    /**
     * Pending checked state keyed by list position; each entry starts as the item's tagged state
     * when it was loaded.
     */
    Map<Integer, Boolean> tagStatus;
    /**
     * Copy of the loaded items, walked by save in the same order as the positions in tagStatus.
     */
    Collection<? extends Taggable> taggableList;

    public TagEditorAdapter(Context context, Tag currentTag) {
        super(context, -1);
        this.currentTag = currentTag;
        tagStatus = new HashMap<>();
        taggableList = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_taggable, parent, false);
            ViewHolder holder = new ViewHolder();
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Taggable taggable = getItem(position);
        holder.taggableNameTextView.setText(taggable.getTaggableName());
        // Shows the pending state, not the saved one, so a toggled row looks changed before save
        // runs.
        if (tagStatus.get(position)) {
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            holder.checkmark.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public void addAll(Collection<? extends Taggable> collection) {
        super.addAll(collection);
        // Positions count from 0, which lines up with getItem only when the adapter was empty
        // before this call, as it is after clear.
        int position = 0;
        for (Taggable taggable : collection) {
            tagStatus.put(position++, taggable.isTagged(currentTag));
        }
        // save() walks a copy of this collection in the same order, so its iteration order must
        // match the positions recorded above.
        taggableList = new ArrayList<>(collection);
    }

    @Override
    public void clear() {
        super.clear();
        // This empties the adapter's copies; the collection that was passed to addAll is kept.
        taggableList.clear();
        tagStatus.clear();
    }

    public void toggle(int position) {
        // Only the pending map changes here; nothing is written to the item until save.
        tagStatus.put(position, !tagStatus.get(position));
        notifyDataSetChanged();
    }

    // Applies only the tag changes that differ from the current state
    public void save() {
        int position = 0;
        // An item tagged at load and still checked is skipped. One that was untagged at load and
        // is now checked gets tag(currentTag). One that was tagged and is now unchecked gets
        // untag.
        for (Taggable taggable : taggableList) {
            boolean status = tagStatus.get(position++);
            if (status == taggable.isTagged(currentTag)) {
                continue;
            }
            if (status) {
                taggable.tag(currentTag);
            } else {
                taggable.untag(currentTag);
            }
        }
    }

    static class ViewHolder {
        @Bind(R.id.taggable_name)
        TextView taggableNameTextView;

        @Bind(R.id.checkmark)
        ImageView checkmark;
    }
}
