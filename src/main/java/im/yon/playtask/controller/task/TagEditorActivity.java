/*
 * Edits one tag: its name and which tasks or wishes are linked to it. The tag id comes from the
 * intent, and the screen closes at once if the id is absent. Matching tasks or wishes load off the
 * main thread into TagEditorAdapter, and a header shows the tag's name and kind. Rows toggle
 * through the adapter, and the rename dialog only changes the tag in memory. The save button
 * writes the adapter and then the tag before closing.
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
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Taggable;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.model.task.Wish;
import im.yon.playtask.view.adapter.TagEditorAdapter;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TagEditorActivity extends AppCompatActivity {
    public static final String TAG_ID_EXTRA = "tag_id_extra";

    @Bind(R.id.list_view) ListView listView;

    Tag tag;

    /* Header View */
    TextView tagNameTextView;
    TextView taggableTypeTextView;

    TagEditorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);
        Intent intent = getIntent();
        long tagId = intent.getLongExtra(TAG_ID_EXTRA, -1);
        // -1 means no id was passed, so the activity finishes and returns before any view is
        // bound.
        if (tagId == -1) {
            finish();
            return;
        }
        tag = Tag.findById(Tag.class, tagId);
        // Binding must come before listView is used below, because ButterKnife sets that field.
        ButterKnife.bind(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View header = inflater.inflate(R.layout.list_header_tag_editor, listView, false);
        tagNameTextView = (TextView) header.findViewById(R.id.tag_name);
        taggableTypeTextView = (TextView) header.findViewById(R.id.taggable_type);
        listView.addHeaderView(header);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the header, so position 3 toggles adapter item 2.
            if(position == 0) return;
            adapter.toggle(position - 1);
        });
        // The click listener reads this field only when a row is tapped, so creating the adapter
        // after setting the listener is fine.
        adapter = new TagEditorAdapter(this, tag);
        listView.setAdapter(adapter);
        refresh();
    }

    public void changeTagName(View view) {
        AlertFragment inputFragment = new AlertFragment();
        EditText input = new EditText(this);
        input.setText(tag.getName());
        input.setHint(R.string.activity_tag_editor_hint);
        // Puts the cursor at the end of the prefilled name.
        input.setSelection(tag.getName().length());
        inputFragment.setInput(input);
        inputFragment.setTitle(getString(R.string.activity_tag_editor_name_title));
        inputFragment.setOnClickListener((dialog, which) -> {
            String name = input.getText().toString();
            // Empty input keeps the old name, but the dialog still closes and the header is
            // redrawn.
            if (!name.equals("")) {
                tag.setName(name);
            }
            update();
            dialog.dismiss();
        });
        inputFragment.show(getSupportFragmentManager(), "name");
    }

    void refresh() {
        Observable<List<Taggable>> observable;
        // TASK_TYPE loads tasks; any other value loads wishes.
        if (tag.getType() == Tag.TASK_TYPE) {
            observable = Task.getTaggable();
        } else {
            observable = Wish.getTaggable();
        }
        // The load runs on the io scheduler while onNext and onCompleted run on the main thread,
        // so the adapter is only changed on the UI thread.
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<List<Taggable>>() {
                    @Override
                    public void onCompleted() {
                        update();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<Taggable> taggables) {
                        // Each emission replaces the whole list rather than appending to it.
                        adapter.clear();
                        adapter.addAll(taggables);
                    }
                });
        // Fills the header at once, before the async load finishes.
        update();
    }

    void update() {
        adapter.notifyDataSetChanged();
        if (tag.getType() == Tag.TASK_TYPE) {
            taggableTypeTextView.setText(R.string.activity_tag_editor_task);
        } else {
            taggableTypeTextView.setText(R.string.activity_tag_editor_wish);
        }
        // Shows the in-memory name, so a rename appears here before it is saved.
        tagNameTextView.setText(tag.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yn_bar_button, menu);
        menu.findItem(R.id.bar_button).setTitle(R.string.activity_tag_editor_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.bar_button) {
            // Saving happens only from this button; the rename is written by tag.save.
            adapter.save();
            tag.save();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
