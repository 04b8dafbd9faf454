/*
 * Filterable list adapter for the address bar's drop-down. The Filter builds a new row list on a
 * worker thread from the typed text, the cached bookmark list and a history query, then publishes
 * it on the UI thread by replacing rows. Each row is a two-element String array of title and
 * description, and convertResultToString picks the element the field gets when a row is chosen.
 */
package suggestions;

import app.settings.LayoutIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.ui.AddressBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down rows of the address bar: first a search row for the typed text (its description is
 * StringIds.searchSuggestionDescription), then the bookmarks and the history entries matching it,
 * each a title and its URL as description. The bookmarks are loaded by resume(), which MainActivity
 * calls once the vault is unlocked and after each bookmark change, and dropped by pause(); the
 * history query itself returns rows only while unlocked.
 */
public class SuggestionAdapter extends BaseAdapter implements Filterable {
    /**
     * Caps the bookmark rows, and is passed to the history query as its second argument.
     */
    private static final int LIMIT = 10;

    private final Context context;
    private final String searchDescription;
    /**
     * Replaced, never modified, by publishResults on the UI thread, where getCount, getItem and
     * getView read it.
     */
    private List<String[]> rows = new ArrayList<>();
    /**
     * Can be swapped while the filter's worker thread iterates it. volatile makes the new list
     * visible there, and a list is never changed after it is assigned.
     */
    private volatile List<String[]> bookmarks = new ArrayList<>();

    public SuggestionAdapter(Context context, AddressBarView addressBar) {
        this.context = context;
        this.searchDescription = context.getString(StringIds.searchSuggestionDescription);
    }

    public void pause() {
        bookmarks = new ArrayList<>();
    }

    public void resume() {
        List<String[]> loaded = new ArrayList<>();
        // With no database the bookmark list becomes empty.
        if (MainApplication.database != null) {
            Cursor cursor = MainApplication.database.getAllBookmarks();
            try {
                // Column 2 goes to row[0], shown as the title, and column 1 to row[1], shown as
                // the description.
                while (cursor.moveToNext()) {
                    loaded.add(new String[]{cursor.getString(2), cursor.getString(1)});
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }
        // Builds the list fully and assigns it once, so a running filter never sees half a list.
        bookmarks = loaded;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id means nothing across filter runs.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row view when the list offers one, and inflates a new one otherwise.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(LayoutIds.suggestionItem, parent, false);
        }
        String[] row = rows.get(position);
        ((TextView) view.findViewById(ViewIds.suggestionTitle)).setText(row[0]);
        ((TextView) view.findViewById(ViewIds.suggestionDescription)).setText(row[1]);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String[]> found = new ArrayList<>();
                // Null or empty text yields an empty list, with no search row.
                if (constraint != null && constraint.length() > 0) {
                    String text = constraint.toString();
                    // The search row always comes first, so typing "news" gives ["news",
                    // searchDescription] before any match.
                    found.add(new String[]{text, searchDescription});
                    String lower = text.toLowerCase();
                    // Captures the current list once, so a concurrent resume or pause does not
                    // affect this pass.
                    for (String[] bookmark : bookmarks) {
                        // Matches title and URL together, ignoring case, so "wiki" matches a title
                        // of "Wikipedia". The search row is already counted when the size is
                        // checked, so at most 10 bookmarks are added and the list reaches 11
                        // entries.
                        if (found.size() <= LIMIT && (bookmark[0] + " " + bookmark[1]).toLowerCase().contains(lower)) {
                            found.add(bookmark);
                        }
                    }
                    if (MainApplication.database != null) {
                        // History rows are added after the bookmarks, with no check for URLs
                        // already listed.
                        Cursor cursor = MainApplication.database.searchSuggestions(text, LIMIT);
                        try {
                            int title = cursor.getColumnIndex("title");
                            int url = cursor.getColumnIndex("url");
                            while (cursor.moveToNext()) {
                                found.add(new String[]{cursor.getString(title), cursor.getString(url)});
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, the same thread where getView reads rows.
                rows = (List<String[]>) results.values;
                // Invalidated for an empty list and changed otherwise, as BaseAdapter observers
                // expect.
                if (rows.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                String[] row = (String[]) resultValue;
                // A row counts as the search row when its description equals searchDescription.
                // That row gives its typed text; every other row gives its URL.
                return searchDescription.equals(row[1]) ? row[0] : row[1];
            }
        };
    }
}
