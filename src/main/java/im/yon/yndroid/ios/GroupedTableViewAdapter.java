package im.yon.yndroid.ios;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import im.yon.yndroid.R;

/**
 * iOS-style grouped table on a ListView. The delegate tells the sections, their rows, their header
 * and footer titles, and fills a fresh StaticTableViewCell for every row. A null title leaves the
 * header or footer out, an empty one leaves a plain gap, any other text is shown in the gap.
 * The constructor installs the adapter and the row click on the list view.
 */
public class GroupedTableViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    static final int TYPE_HEADER = 0;
    static final int TYPE_CELL = 1;
    static final int TYPE_FOOTER = 2;

    public interface Delegate {
        int numberOfSections();

        int numberOfRowsInSection(int section);

        void configureCell(StaticTableViewCell cell, IndexPath indexPath);

        boolean isCellEnabled(IndexPath indexPath);

        String titleHeaderForSection(int section);

        String titleFooterForSection(int section);

        void onCellClicked(IndexPath indexPath);
    }

    /**
     * One list position: a header, a cell or a footer of a section.
     */
    static class Item {
        final int type;
        final IndexPath indexPath;
        final String title;

        Item(int type, IndexPath indexPath, String title) {
            this.type = type;
            this.indexPath = indexPath;
            this.title = title;
        }
    }

    Context context;
    Delegate delegate;
    ListView listView;
    List<Item> items = new ArrayList<>();

    public GroupedTableViewAdapter(Context context, Delegate delegate, ListView listView) {
        this.context = context;
        this.delegate = delegate;
        this.listView = listView;

        build();
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Flattens the delegate's sections into list positions.
     */
    void build() {
        items.clear();
        int sections = delegate.numberOfSections();
        for (int section = 0; section < sections; section++) {
            String header = delegate.titleHeaderForSection(section);
            if (header != null) {
                items.add(new Item(TYPE_HEADER, null, header));
            }
            int rows = delegate.numberOfRowsInSection(section);
            for (int row = 0; row < rows; row++) {
                items.add(new Item(TYPE_CELL, new IndexPath(section, row), null));
            }
            String footer = delegate.titleFooterForSection(section);
            if (footer != null) {
                items.add(new Item(TYPE_FOOTER, null, footer));
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The delegate's counts and titles may have changed, so the positions are rebuilt first.
        build();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        Item item = items.get(position);
        return item.type == TYPE_CELL ? item.indexPath : item.title;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Item item = items.get(position);
        return item.type == TYPE_CELL && delegate.isCellEnabled(item.indexPath);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        if (item.type == TYPE_CELL) {
            // A fresh cell every time: delegates add views and listeners to the cell they get.
            StaticTableViewCell cell = new StaticTableViewCell(context);
            delegate.configureCell(cell, item.indexPath);
            return cell;
        }

        Resources resources = context.getResources();
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(context);
            textView.setTextColor(resources.getColor(R.color.yndroid_section_text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.yndroid_section_text_size));
        }
        // An empty title is a plain gap, a header one taller than a footer one; other titles are
        // shown inside the gap.
        int padding = resources.getDimensionPixelSize(R.dimen.yndroid_cell_padding);
        int space = item.title.equals("") ? 0 : resources.getDimensionPixelSize(R.dimen.yndroid_cell_spacing);
        textView.setPadding(padding, space, padding, space);
        textView.setMinHeight(resources.getDimensionPixelSize(item.type == TYPE_HEADER ?
                R.dimen.yndroid_section_header_space : R.dimen.yndroid_section_footer_space));
        textView.setText(item.title);
        return textView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the list's own header views first (DungeonDetailActivity adds one).
        int index = position - listView.getHeaderViewsCount();
        if (index < 0 || index >= items.size()) {
            return;
        }
        Item item = items.get(index);
        if (item.type == TYPE_CELL && delegate.isCellEnabled(item.indexPath)) {
            delegate.onCellClicked(item.indexPath);
        }
    }
}
