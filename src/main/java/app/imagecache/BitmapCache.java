/*
 * Contract for a string-keyed bitmap store supporting put, lookup, removal and clearing.
 */
package app.imagecache;

import android.graphics.Bitmap;

import java.util.Collection;

public interface BitmapCache
{
	boolean put(String key, Bitmap bitmap);

	Collection values();

	Bitmap removeBitmap(String key);

	Bitmap getBitmap(String key);

	void clear();
}
