package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import P2.c_2;
import P2.d_2;

/**
 * Thumbnail grid for stored images; each row loads its picture through the image loader.
 */
public class ImageCursorAdapter extends SimpleCursorAdapter {

    protected d_2 imageLoader = d_2.g();
    private Context context;
	c_2 displayOptions;

    public ImageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
		displayOptions = new c_2.b_2()
                    .A(DrawableIds.thumbLoading)
                    .B(DrawableIds.imageMissing)
                    .v(true)
                    .w(false)
                    .y(true)
                    .t(Bitmap.Config.RGB_565)
                    .u();
    }

    public void clearCache() {
        imageLoader.b();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final View view;
        ImageViewHolder imageViewHolder;

        // Rows are reused, and the holder in the tag limits the thumb view lookup to one call per
        // view.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds.imageItem, parent, false);

            imageViewHolder = new ImageViewHolder();
            imageViewHolder.thumbView = (ImageView) view.findViewById(IdRes.imageThumb);
			
            view.setTag(imageViewHolder);

        } else {
            view = convertView;
            imageViewHolder = (ImageViewHolder) view.getTag();
        }

        Cursor imageCursor =  (Cursor) getItem(position);

        // image uri
        int idx = imageCursor.getColumnIndex("_id");
        String imageID = "db://FORIMAGE"+ "/" + imageCursor.getString(idx);

        // thumb view for image
        imageLoader.f(imageID, imageViewHolder.thumbView, displayOptions);

        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
    {
        return super.newView(context, cursor, viewGroup);
    }

    class ImageViewHolder {
        ImageView thumbView;
    }

}
