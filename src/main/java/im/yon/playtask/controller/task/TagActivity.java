/*
 * Lists the tags of one type under a header row and returns the user's choice to the calling
 * screen through the activity result. A tap on the row below the header returns no tag id, and a
 * tap on any later row returns that tag's id. A long press offers edit, which opens
 * TagEditorActivity, or delete, which removes the tag from storage and from the list. The
 * action-bar button creates a tag of the same type. refresh() reloads from Tag.getAll on every
 * onResume, so the list picks up changes made in the editor.
 */
package im.yon.playtask.controller.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import im.yon.playtask.R;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.view.adapter.TagAdapter;

import java.util.List;

public class TagActivity extends AppCompatActivity {
    public static final String TYPE_EXTRA = "type_extra";
    public static final String CURRENT_TAG_EXTRA = "current_tag_extra";

    TagAdapter tagAdapter;
    int type;
    Long currentTagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getIntExtra(TYPE_EXTRA, 0);
        // -1 is the marker for a missing extra and becomes null, so the adapter gets null when the
        // caller passed no current tag.
        currentTagId = intent.getLongExtra(CURRENT_TAG_EXTRA, -1);
        if (currentTagId == -1) currentTagId = null;
        setContentView(R.layout.activity_tag);
        ListView listView = (ListView) findViewById(R.id.list_view);

        View header = LayoutInflater.from(this).inflate(
                R.layout.list_header_tag_activity, listView, false);
        listView.addHeaderView(header);

        // The adapter is built here and first filled by onResume, which runs after onCreate.
        tagAdapter = new TagAdapter(this, currentTagId);
        listView.setAdapter(tagAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the header view and ignores taps.
            if (position == 0) return;
            // Position 1 finishes with RESULT_OK but no data, so the caller receives no
            // CURRENT_TAG_EXTRA.
            if (position == 1) {
                setResult(RESULT_OK);
                finish();
                return;
            }

            // Tags start at position 2, so position 4 maps to tagAdapter.getItem(2).
            Tag selectedTag = tagAdapter.getItem(position - 2);

            Intent data = new Intent();
            data.putExtra(CURRENT_TAG_EXTRA, selectedTag.getId());
            setResult(RESULT_OK, data);
            finish();
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning false for the header and the row below it leaves those long presses
            // unhandled, so no dialog opens.
            if (position == 0 || position == 1) return false;
            ListAlertFragment listAlertFragment = new ListAlertFragment();
            listAlertFragment.setActions(new String[]{
                    getString(R.string.activity_tag_edit),
                    getString(R.string.activity_tag_delete),});
            listAlertFragment.setOnClickListener((dialog, which) -> {
                Tag tag = tagAdapter.getItem(position - 2);
                // Action 0 is edit and any other index is delete, following the order of the array
                // above.
                if (which == 0) {
                    Intent editorIntent = new Intent(this, TagEditorActivity.class);
                    editorIntent.putExtra(TagEditorActivity.TAG_ID_EXTRA, tag.getId());
                    startActivity(editorIntent);
                } else {
                    // The tag is deleted from storage and then removed from the adapter, so the
                    // list updates without a reload.
                    tag.delete();
                    tagAdapter.remove(tag);
                }
            });
            listAlertFragment.show(getSupportFragmentManager(), "extra");
            return true;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yn_bar_button, menu);
        menu.findItem(R.id.bar_button).setTitle(R.string.activity_tag_create);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.bar_button) {
            AlertFragment inputFragment = new AlertFragment();
            final EditText input = new EditText(this);
            input.setHint(R.string.activity_tag_new_hint);
            inputFragment.setTitle(getString(R.string.activity_tag_new_title));
            inputFragment.setInput(input);
            inputFragment.setOnClickListener((dialog, which) -> {
                String name = input.getText().toString();
                // An empty name closes the dialog without creating a tag.
                if (name.equals("")) {
                    dialog.dismiss();
                    return;
                }
                Tag tag = new Tag();
                tag.setName(name);
                // The new tag takes this screen's type, so refresh() lists it.
                tag.setType(type);
                tag.save();
                refresh();
                dialog.dismiss();
            });
            inputFragment.show(getSupportFragmentManager(), "new");
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the adapter contents with every tag of the current type, then redraws the list.
     */
    void refresh() {
        List<Tag> list = Tag.getAll(type);
        tagAdapter.clear();
        tagAdapter.addAll(list);
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    void update() {
        tagAdapter.notifyDataSetChanged();
    }
}
