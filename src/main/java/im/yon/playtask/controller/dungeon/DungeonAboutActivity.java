/*
 * Shows a read-only list of header and body entries passed in through the intent. The activity is
 * the delegate of a grouped table adapter: it reports one section with a row per entry and fills
 * and styles each cell in configureCell. The list is read from the intent before the adapter is
 * built, since the delegate methods index into it. All rows are disabled, and the up button closes
 * the screen.
 */
package im.yon.playtask.controller.dungeon;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.yon.playtask.R;
import im.yon.playtask.model.dungeon.DungeonAbout;
import im.yon.yndroid.ios.GroupedTableViewAdapter;
import im.yon.yndroid.ios.IndexPath;
import im.yon.yndroid.ios.StaticTableViewCell;

import java.util.List;

public class DungeonAboutActivity extends AppCompatActivity implements GroupedTableViewAdapter.Delegate {
    public static final String ABOUT_EXTRA = "about_extra";
    GroupedTableViewAdapter groupedTableViewAdapter;
    List<DungeonAbout> about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers must put a serializable List of DungeonAbout under ABOUT_EXTRA.
        // numberOfRowsInSection and configureCell read this field with no null check.
        this.about = (List<DungeonAbout>) getIntent().getSerializableExtra(ABOUT_EXTRA);
        setContentView(R.layout.activity_dungeon_about);
        ListView listView = ((ListView) findViewById(R.id.list_view));
        groupedTableViewAdapter = new GroupedTableViewAdapter(this, this, listView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; other menu items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int numberOfSections() {
        // Everything sits in one section, so section is ignored below and the row count equals the
        // list size.
        return 1;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        return about.size();
    }

    @Override
    public void configureCell(StaticTableViewCell cell, IndexPath indexPath) {
        // indexPath.row indexes straight into about, so the list's order is the display order.
        DungeonAbout dungeonAbout = about.get(indexPath.row);
        cell.setTitle(dungeonAbout.getHeader());
        cell.setDescription(dungeonAbout.getBody());
        Resources resources = getResources();
        // cellPadding becomes the title's top margin and the description's bottom margin, giving
        // equal space above and below each entry. The side margins are kept from the existing
        // layout params.
        int cellPadding = resources.getDimensionPixelOffset(R.dimen.yn_space_l);
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) cell.getTitleTextView().getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, cellPadding,
                layoutParams.rightMargin, resources.getDimensionPixelSize(R.dimen.yn_space_xs));
        cell.getTitleTextView().setLayoutParams(layoutParams);
        // The size is given in pixels because getDimension already converts the resource to
        // pixels; giving it as sp would scale it a second time.
        cell.getTitleTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.yn_text_size_ll));
        TextView descriptionTextView = cell.getDescriptionTextView();
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.yn_text_size_l));
        descriptionTextView.setTextColor(resources.getColor(R.color.yn_light_black));
        // The first argument adds that many pixels between lines. A multiplier of 1 keeps the
        // normal line height under that addition.
        descriptionTextView.setLineSpacing(resources.getDimension(R.dimen.yn_space_s), 1);
        LinearLayout.LayoutParams descriptionParams =
                (LinearLayout.LayoutParams) descriptionTextView.getLayoutParams();
        descriptionParams.setMargins(descriptionParams.leftMargin, descriptionParams.topMargin, descriptionParams.rightMargin, cellPadding);
        descriptionTextView.setLayoutParams(descriptionParams);
    }

    @Override
    public boolean isCellEnabled(IndexPath indexPath) {
        // Returning false makes every row non-clickable, which leaves onCellClicked with nothing
        // to handle.
        return false;
    }

    @Override
    public String titleHeaderForSection(int section) {
        // A null header and a null footer mean the single section shows no titles.
        return null;
    }

    @Override
    public String titleFooterForSection(int section) {
        return null;
    }

    @Override
    public void onCellClicked(IndexPath indexPath) {
    }
}
