/*
 * Binds bookmark-list rows from a cursor, reusing inflated rows through a holder kept in each
 * row's tag so recycled views skip the findViewById lookups. A row counts as a folder when its
 * folderID column is non-null. A folder row shows the folder icon and a normal-weight title, and
 * hides its second line. Any other row is a bookmark, shown with a light title and its URL
 * visible.
 */
package com.evletro.beaverbrowser;

import app.settings.LayoutIds;
import app.settings.ViewIds;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class BookmarkStashAdapter extends SimpleCursorAdapter {
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }

    private Context context;

    public BookmarkStashAdapter(Context context, int layout, Cursor c,
                                String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
    }

    /**
     * Cached child views of one row, stored as that row view's tag and read back when the view is
     * recycled.
     */
    static class ViewHolder {
        TextView title;
        TextView url;
		ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(LayoutIds.bookmarkStashItem, parent, false);
		
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(ViewIds.bookmarkTitle);
			holder.url = (TextView)convertView.findViewById(ViewIds.bookmarkUrl);
			holder.icon = (ImageView)convertView.findViewById(ViewIds.folderIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// getItem returns the adapter's cursor moved to this position, so the column reads below
		// are for this row.
		Cursor cursor = (Cursor) getItem(position);
		
		String fid = cursor.getString(cursor.getColumnIndex("folderID"));
				
		if (fid != null) {
			holder.icon.setVisibility(View.VISIBLE);
			// A folder's ID goes into the hidden URL view; the list's click handler reads it back
			// from there to open the folder.
			holder.url.setText(cursor.getString(cursor.getColumnIndex("folderID")));
			holder.title.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			holder.url.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.GONE);
			holder.url.setText(cursor.getString(cursor.getColumnIndex("url")));
			holder.title.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			holder.url.setVisibility(View.VISIBLE);
		}
		
		holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
		
		return convertView;
    }
}
