package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evletro.beaverbrowser.MainApplication;

import P2.c_2;
import P2.d_2;

/**
 * Folder list rows show the name, image count, thumbnail and a mark for the download folder.
 */
public class FolderCursorAdapter extends SimpleCursorAdapter {

    private final String tag = "ImageStashFolderAdapter";
    protected d_2 imageLoader = d_2.g();
    private Context context;
    c_2 displayOptions;

    public FolderCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        displayOptions = new c_2.b_2()
                .A(DrawableIds.thumbLoading)
                .B(DrawableIds.imageMissing)
                .v(true).w(false).y(true).t(Bitmap.Config.RGB_565)
                .u();
    }

    public void clearCache() {
        imageLoader.b();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        FolderViewHolder folderViewHolder;

        // Row views are reused, and the holder kept in the tag saves repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds.folderItem, parent, false);

            folderViewHolder = new FolderViewHolder();
            folderViewHolder.titleView = (TextView) view.findViewById(IdRes.folderName);
            folderViewHolder.subtitleView = (TextView) view.findViewById(IdRes.folderImageCount);
            folderViewHolder.thumbView = (ImageView) view.findViewById(IdRes.folderThumb);
            folderViewHolder.markView = (ImageView) view.findViewById(IdRes.folderDefaultMark);
            view.setTag(folderViewHolder);

        } else {
            view = convertView;
            folderViewHolder = (FolderViewHolder) view.getTag();
        }

        // getItem returns the cursor moved to this row. The projection must include "_id" and
        // "description".
        Cursor folderCursor = (Cursor) getItem(position);

        // folder name
        String folderName = folderCursor.getString(folderCursor.getColumnIndex("description"));
        folderViewHolder.titleView.setText(folderName);

        String folderId = folderCursor.getString(folderCursor.getColumnIndex("_id"));

        // thumb view for folder
        String folderThumbUri = "db://FORFOLDER" + "/" + folderId;
        imageLoader.f(folderThumbUri, folderViewHolder.thumbView, displayOptions);

        // The folder whose id equals "downfolderPref" gets the mark. With the preference unset,
        // folder "1" is marked.
        if (MainApplication.galleryPrefs.getString("downfolderPref", "1").equals(folderId))
        {
            folderViewHolder.markView.setVisibility(View.VISIBLE);
        }
        else
        {
            folderViewHolder.markView.setVisibility(View.GONE);
        }

        // image count for folder
        int imageCount = MainApplication.database.countImagesInFolder(folderId);
        // The count is queried from the database on every bind, not read from the cursor.
        folderViewHolder.subtitleView.setText(Integer.toString(imageCount));

        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return super.newView(context, cursor, viewGroup);
    }

    static class FolderViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView thumbView;
        ImageView markView;
    }
}
