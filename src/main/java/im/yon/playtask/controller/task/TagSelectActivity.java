/*
 * Lets the user check any number of tags of one type, starting from the ids the caller passed in,
 * and returns the checked ids as the activity result. finish() is overridden, so every exit that
 * goes through it, including back and the up button, sends RESULT_OK with the current selection.
 * The action-bar button creates a new tag of the same type and reloads the list.
 */
package im.yon.playtask.controller.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import im.yon.playtask.R;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.model.task.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagSelectActivity extends AppCompatActivity {
    TagSelectAdapter adapter;
    public static final String SELECTED_TAG_IDS_EXTRA = "selected_tag_ids_result_extra";
    public static final String TYPE_EXTRA = "type_extra";
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        type = intent.getIntExtra(TYPE_EXTRA, 0);
        // Unchecked cast; the extra is expected to be a serialized List<Long> of tag ids, and it
        // is handed to the adapter as it stands.
        List<Long> intentCheckedIds = (List<Long>) intent.getSerializableExtra(SELECTED_TAG_IDS_EXTRA);
        setContentView(R.layout.activity_tag_select);
        ListView listView = (ListView) findViewById(R.id.list_view);
        adapter = new TagSelectAdapter(this, intentCheckedIds);
        listView.setAdapter(adapter);
        // With no header, the list position is the adapter index.
        listView.setOnItemClickListener((parent, view, position, id) -> adapter.toggle(position));
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yn_bar_button, menu);
        menu.findItem(R.id.bar_button).setTitle(R.string.activity_tag_select_new);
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
                if (name.equals("")) {
                    dialog.dismiss();
                    return;
                }
                Tag tag = new Tag();
                tag.setName(name);
                tag.setType(type);
                tag.save();
                refresh();
                dialog.dismiss();
            });
            inputFragment.show(getSupportFragmentManager(), "new");
            return true;
        } else {
            // The up arrow closes the screen through finish(), which also sets the result.
            if (item.getItemId() == android.R.id.home)
                this.finish();
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        List<Long> selectedTags = adapter.getSelectedTagIds();
        Intent data = new Intent();
        // The cast to ArrayList makes the list Serializable for putExtra; it assumes
        // getSelectedTagIds returns an ArrayList.
        data.putExtra(SELECTED_TAG_IDS_EXTRA, (ArrayList) selectedTags);
        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * Reloads every tag of the current type, so a newly created tag shows up.
     */
    public void refresh() {
        List<Tag> list = Tag.getAll(type);
        adapter.clear();
        adapter.addAll(list);
        update();
    }

    public void update() {
        adapter.notifyDataSetChanged();
    }
}
