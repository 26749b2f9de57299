/*
 * Renders each DungeonSetting as a row with a name, an optional detail line and a switch, and
 * sends every switch change to the server for the current user. Rows are recycled through a
 * ViewHolder kept in the view's tag, so views are inflated and bound only once. Each bind resets
 * the row's text, the detail visibility, the switch state and its listener from the setting at
 * that position.
 */
package im.yon.playtask.controller.dungeon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.model.DungeonSetting;
import im.yon.playtask.util.UserUtil;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class DungeonSettingAdapter extends ArrayAdapter<DungeonSetting> {

    public DungeonSettingAdapter(Context context) {
        // No layout resource is passed because getView inflates its own row layout, so
        // ArrayAdapter's default row creation is never used.
        super(context, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a brand-new row is inflated and bound. A recycled row already carries its holder in
        // the tag, which is read back below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_dungeon_setting, parent, false);

            ViewHolder holder = new ViewHolder();

            ButterKnife.bind(holder, convertView);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        DungeonSetting setting = getItem(position);
        holder.nameTextView.setText(setting.getName());

        String detail = setting.getDetail();
        // A null detail hides the line with GONE so it takes no space. The else branch must make
        // it visible again, because a recycled row may have been hidden for an earlier setting.
        if (detail == null) {
            holder.detailTextView.setVisibility(View.GONE);
        } else {
            holder.detailTextView.setVisibility(View.VISIBLE);
            holder.detailTextView.setText(detail);
        }

        // Cleared first, or setChecked would fire the listener of the setting this row showed before.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(setting.isValue());

        // The listener is replaced on every bind, so it always captures this position's setting.
        // The setting keeps the new value for the next bind; all server results are ignored, so
        // the switch stays where the user left it.
        holder.toggle.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked)->{
            setting.setValue(isChecked);
            // The update carries one entry, this setting's key mapped to the new state. Switching
            // a setting on sends {key: true}.
            Map<String, Boolean> fields = new HashMap<>();
            fields.put(setting.getKey(), isChecked);

            API.user.updateSettings(UserUtil.getCurrentUser().getSid(), fields)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ApiSubscriber<Object>(getContext(), false) {
                @Override
                public void next(Object data) {
                }

                @Override
                public void error(Throwable e) {

                }

                @Override
                public void completed() {

                }
            });
        });

        return convertView;
    }

    /**
     * Holds one row's views so getView can skip looking them up by id on every bind.
     */
    static class ViewHolder {
        @Bind(R.id.name) TextView nameTextView;
        @Bind(R.id.detail) TextView detailTextView;
        @Bind(R.id.toggle) Switch toggle;
    }
}
