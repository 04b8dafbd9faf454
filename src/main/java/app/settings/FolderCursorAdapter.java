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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FolderCursorAdapter extends SimpleCursorAdapter {

    /**
     * ImageLoader.getInstance() is a process-wide singleton, so clearCache empties the memory
     * cache for every user of it, not just this adapter.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;
    DisplayImageOptions displayOptions;

    public FolderCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        // Thumbnails are cached in memory only, with EXIF orientation applied, and decoded as
        // RGB_565, which takes two bytes per pixel, half of ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(DrawableIds.thumbLoading)
                .showImageOnFail(DrawableIds.imageMissing)
                .cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void clearCache() {
        imageLoader.clearMemoryCache();
    }

    /**
     * Replaces the cursor adapter's own binding: rows always inflate LayoutIds.folderItem and are
     * filled here, so the from/to mapping given to the constructor does not set the text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        FolderViewHolder folderViewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds.folderItem, parent, false);

            folderViewHolder = new FolderViewHolder();
            folderViewHolder.titleView = (TextView) view.findViewById(ViewIds.folderTitle);
            folderViewHolder.subtitleView = (TextView) view.findViewById(ViewIds.folderImageCount);
            folderViewHolder.thumbView = (ImageView) view.findViewById(ViewIds.folderThumb);
            folderViewHolder.markView = (ImageView) view.findViewById(ViewIds.folderDefaultMark);
            view.setTag(folderViewHolder);

        } else {
            view = convertView;
            folderViewHolder = (FolderViewHolder) view.getTag();
        }

        // getItem returns the adapter's cursor already moved to this position, so the column reads
        // below are for this row.
        Cursor folderCursor = (Cursor) getItem(position);

        // folder name
        String folderName = folderCursor.getString(folderCursor.getColumnIndex("description"));
        folderViewHolder.titleView.setText(folderName);

        String folderId = folderCursor.getString(folderCursor.getColumnIndex("_id"));

        // thumb view for folder
        String folderThumbUri = "db://FORFOLDER" + "/" + folderId;
        imageLoader.displayImage(folderThumbUri, folderViewHolder.thumbView, displayOptions);

        // With no saved preference, the default "1" is compared, so the folder whose _id is 1 gets
        // the mark.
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
        // The count comes from a database query that runs for each row every time it is bound, on
        // the thread calling getView.
        folderViewHolder.subtitleView.setText(Integer.toString(imageCount));

        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return super.newView(context, cursor, viewGroup);
    }

    /**
     * Holds the four child views of one inflated row and is stored as that row's tag.
     */
    static class FolderViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView thumbView;
        ImageView markView;
    }
}
