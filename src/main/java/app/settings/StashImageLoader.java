package app.settings;

import android.content.Context;

import com.evletro.beaverbrowser.MainApplication;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StashImageLoader extends BaseImageDownloader
{

    public StashImageLoader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        
        if (imageUri.startsWith("db://FORIMAGE/")) {
			
		String imageId = imageUri.substring(14);
		byte[] byteImageArray=MainApplication.database.getImageThumbnail(Integer.parseInt(imageId));

                if( byteImageArray == null)
                {
				imageUri = "drawable://" + DrawableIds.imageMissing;
				return getStreamFromDrawable(imageUri, extra);
                }
                else
                {
                    return new ByteArrayInputStream(byteImageArray);
                }
        
        }
        else if (imageUri.startsWith("db://FORFOLDER/"))
        {
			String folderId = imageUri.substring(15);
			byte[] byteImageArray=MainApplication.database.getFolderThumbnail(folderId);
			
                if( byteImageArray == null)
                {
				imageUri = "drawable://" + DrawableIds.folderMissing;
				return getStreamFromDrawable(imageUri, extra);
                }
                else
                {
                    return new ByteArrayInputStream(byteImageArray);
                }
			
        }

        return super.getStreamFromOtherSource(imageUri, extra);
    }
}
