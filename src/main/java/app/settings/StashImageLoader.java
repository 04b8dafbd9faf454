package app.settings;

import android.content.Context;

import com.evletro.beaverbrowser.MainApplication;

import U2.a_2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StashImageLoader extends a_2
{

    public StashImageLoader(Context context) {
        super(context);
    }

    @Override
    protected InputStream i(String imageUri, Object extra) {
        
        if (imageUri.startsWith("db://FORIMAGE/")) {
			
		String imageId = imageUri.substring(14);
		byte[] byteImageArray=MainApplication.database.getImageBytes(Integer.parseInt(imageId));

                if( byteImageArray == null)
                {
				imageUri = "drawable://" + DrawableIds.imageMissing;
				return f(imageUri, extra);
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
				return f(imageUri, extra);
                }
                else
                {
                    return new ByteArrayInputStream(byteImageArray);
                }
			
        }

        return super.i(imageUri, extra);
    }
}
