package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageCursorAdapter extends SimpleCursorAdapter {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;
	DisplayImageOptions displayOptions;

    public ImageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
		// Uses the same options as the folder adapter: a placeholder while loading, the
		// missing-image drawable on failure, a memory-only cache, EXIF orientation and RGB_565
		// decoding.
		displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(DrawableIds.thumbLoading)
                    .showImageOnFail(DrawableIds.imageMissing)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
    }

    public void clearCache() {
        imageLoader.clearMemoryCache();
    }


    /**
     * Replaces the cursor adapter's binding, so only LayoutIds.imageItem is inflated and the
     * from/to mapping sets nothing.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final View view;
        ImageViewHolder imageViewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds.imageItem, parent, false);

            imageViewHolder = new ImageViewHolder();
            imageViewHolder.thumbView = (ImageView) view.findViewById(ViewIds.imageThumb);
			
            view.setTag(imageViewHolder);

        } else {
            view = convertView;
            imageViewHolder = (ImageViewHolder) view.getTag();
        }

        Cursor imageCursor =  (Cursor) getItem(position);

        // image uri
        int idx = imageCursor.getColumnIndex("_id");
        String imageUri = "db://FORIMAGE"+ "/" + imageCursor.getString(idx);

        // thumb view for image
        imageLoader.displayImage(imageUri, imageViewHolder.thumbView, displayOptions);

        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
    {
        return super.newView(context, cursor, viewGroup);
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    class ImageViewHolder {
        ImageView thumbView;
    }

}
