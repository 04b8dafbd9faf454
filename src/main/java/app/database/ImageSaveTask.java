/*
 * Saves a downloaded image into the app folder and registers it in the database together with a
 * JPEG thumbnail. Each saved image is split: its first 10 bytes are passed to the database record
 * and the rest go to a file named after the record id, and openCachedStream joins both halves
 * again when the image is read back. saveImageStream keeps the bytes as received and builds the
 * thumbnail from the first GIF frame, while saveScaledImage downsamples and re-encodes as JPEG
 * first. Both report progress to a ProgressDialog when one was given, otherwise to a notification.
 */
package app.database;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import app.settings.DimenIds;

import com.evletro.beaverbrowser.MainApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * AsyncTask base that saves an image stream to the app folder and records it in the database.
 *
 */
public abstract class ImageSaveTask extends AsyncTask {

    /**
     * Each constructor sets one reporting channel: the dialog, or the notification manager,
     * builder and id; the copy loops check the dialog first.
     */
    public ProgressDialog progressDialog;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public int notificationId;
    public Context context;

    public ImageSaveTask(ProgressDialog dialog, Context c) {
        this.progressDialog = dialog;
        this.context = c;

    }

    public ImageSaveTask(NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder, int id, Context c) {
        this.notificationManager = notificationManager;
        this.notificationBuilder = notificationBuilder;
        this.notificationId = id;
        this.context = c;
    }

    @Override
    public void onProgressUpdate(Object... values) {}


    /**
     * Reads the stored image file from the app folder, prepends the header
     * bytes kept in the database and wraps the result in a BufferedInputStream.
     */
    private BufferedInputStream openCachedStream(int imageId, byte[] magicBytes) {
        // imageId is the record id returned by insertImage, which also names the saved file; a
        // missing file or an open failure returns null.
        String path = StorageHelper.getAppFolder(this.context).getAbsolutePath() + "/" + imageId;
        File f = new File(path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (f.exists()) {
            try {
                FileInputStream fis = new FileInputStream(f);
                bos.write(magicBytes, 0, magicBytes.length);
                SequenceInputStream sis = new SequenceInputStream(Collections.enumeration(Arrays.asList(new InputStream[]{new ByteArrayInputStream(magicBytes), fis})));
                // The buffer is sized to header plus file length so the whole image fits in it; 10
                // header bytes and a 50000-byte file give 50010.
                return new BufferedInputStream(sis, magicBytes.length + ((int) f.length()));
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }


    /**
     * Returns the blob in the image column of the record with this id, or null when no database is
     * open; the cursor is closed before returning.
     */
    private byte[] loadImageBlob(int id) {
        byte[] result = null;
        if (MainApplication.database != null) {
            Cursor imageById = MainApplication.database.getImage(id);
            imageById.moveToFirst();
            int imageColumn = imageById.getColumnIndex("image");
            result = imageById.getBlob(imageColumn);
            imageById.close();
        }
        return result;
    }

    /**
     * Save the image at its original resolution (used for GIFs).
     */
    public int saveImageStream(InputStream inputStream, String imageURL, int fileSize) throws IOException {
        int loaded = 0;
        byte[] buffer = new byte[1024];
        byte[] magicBytes = new byte[10];

        // read the first 10 bytes as header
        int bytesRead = inputStream.read(magicBytes);
        // read may return fewer than 10 bytes, leaving the rest of magicBytes zero; an empty
        // stream returns code 7 before any database record exists.
        if (bytesRead <= 0) {
            inputStream.close();
            return 7;
        }

        // create record in database to obtain ID/filename
        String imageFileName = MainApplication.database.insertImage(magicBytes, imageURL);

        // copy file to app folder
        if (bytesRead > 0) {

            // The record already exists at this point; the file receives only the bytes after the
            // header, since the first read consumed them.
            File directory = StorageHelper.ensureAppFolder(this.context);
            if (directory != null && directory.canWrite()) {
                File file = new File(directory, imageFileName);

                FileOutputStream outputStream = new FileOutputStream(file);

                try {
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) break;
                        loaded += read;
                        outputStream.write(buffer, 0, read);
                        ProgressDialog pDialog = this.progressDialog;
                        if (pDialog == null) {
                            NotificationCompat.Builder builder = this.notificationBuilder;
                            // Notification updates need a positive fileSize; 0 or a negative size
                            // skips them while the copy itself goes on.
                            if (builder != null && this.notificationManager != null && fileSize > 0 && this.context != null) {
                                builder.setProgress(fileSize, loaded, false);
                                StringBuilder contentText = new StringBuilder();
                                // Sizes are shown in whole thousands of bytes by integer division:
                                // 2500 of 10000 bytes reads "2 kB / 10 kB".
                                contentText.append((loaded / 1000));
                                contentText.append(" kB / ");
                                contentText.append((fileSize / 1000));
                                contentText.append(" kB");
                                builder.setContentText(contentText.toString());
                                this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
                            }
                        } else if (pDialog.isIndeterminate() == false) {
                            // The dialog progress is also in thousands of bytes; an indeterminate
                            // dialog gets no updates.
                            this.progressDialog.setProgress(loaded / 1000);
                        }
                    }
                } finally {
                    // Both streams are closed even when a read or write fails, and the exception
                    // still reaches the caller.
                    outputStream.close();
                    inputStream.close();
                }
            } else {
                inputStream.close();
            }
        }
        // create a JPEG preview from the first frame for the database
        pl.droidsonroids.gif.GifDrawableInit gifBuilder = new pl.droidsonroids.gif.GifDrawableBuilder();
        // Sample size 2 decodes the frame at half width and height, so 800x600 becomes 400x300.
        gifBuilder.sampleSize(2);

        // The GIF is rebuilt from the stored header plus the file, so this step depends on the
        // file write above.
        gifBuilder.from(openCachedStream(Integer.parseInt(imageFileName), loadImageBlob(Integer.parseInt(imageFileName))));
        pl.droidsonroids.gif.GifDrawable gifDrawable = gifBuilder.build();

        Bitmap firstFrame = gifDrawable.seekToFrameAndGet(0);
        gifDrawable.recycle();

        ByteArrayOutputStream previewStream = new ByteArrayOutputStream();
        // The first frame as quality 90 JPEG becomes the thumbnail blob of the same record.
        firstFrame.compress(Bitmap.CompressFormat.JPEG, 90, previewStream);
        byte[] thumbnail = previewStream.toByteArray();

        MainApplication.database.updateImageThumbnail(Integer.parseInt(imageFileName), thumbnail);
        return 0;
    }

    /**
     * Downsample the image if it is larger than 2048px, save it as JPEG to
     * the app folder and store a smaller thumbnail in the database for the
     * gallery.
     */
    public int saveScaledImage(InputStream is, String targetUrl, int length) throws IOException {
        int total = 0;
        int i;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole download is buffered in memory because BitmapFactory needs the complete bytes
        // twice, once for bounds and once for decoding.
        while (true) {
            i = is.read(buf);
            if (i <= 0) {
                break;
            }
            total += i;
            os.write(buf, 0, i);
            ProgressDialog progressDialog = this.progressDialog;
            if (progressDialog != null) {
                if (!progressDialog.isIndeterminate()) {
                    this.progressDialog.setProgress(total / 1000);
                }
            } else if (this.notificationBuilder != null && this.notificationManager != null && length > 0 && this.context != null) {
                this.notificationBuilder.setProgress(length, total, false);
                this.notificationBuilder.setContentText((total / 1000) + " kB / " + (length / 1000) + " kB");
                this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
            }
        }
        is.close();
        byte[] byteArrayBigImage = os.toByteArray();
        os.close();

        String imageNumber;
        if (byteArrayBigImage == null) {
            return 7;
        } else {

            //read image size
            BitmapFactory.Options optn = new BitmapFactory.Options();
            // Only width and height are read here; no pixels are allocated.
            optn.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(byteArrayBigImage, 0, byteArrayBigImage.length, optn);

            //calculate sampling
            int iSampling = 1;
            // samplingPow is log2 of longest edge over 2048, rounded: a 5000 px edge gives
            // log2(2.44)=1.29, rounded 1, sample 2, about 2500 px; 7000 px gives 1.77, rounded 2,
            // sample 4, 1750 px.
            if (optn.outHeight > 2048 || optn.outWidth > 2048) {
                // power-of-two sample size
                int samplingPow = (int) Math.round((Math.log(2048d / (Math.max(optn.outHeight, optn.outWidth))) / Math.log(0.5d)));

                iSampling = (int) Math.pow(2, samplingPow);
            }

            //decode image
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = iSampling;
            decodeOptions.inDither = true;
            decodeOptions.inPurgeable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArrayBigImage, 0, byteArrayBigImage.length, decodeOptions);
            byte[] byteArrayVeryBigImage = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // A failed decode or JPEG encode returns code 2 before anything is stored.
            if (bmp != null) {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
                    return 2;
                }
            } else {
                return 2;
            }

            // These are the dimensions after the first downsampling, which the re-encoded JPEG in
            // baos also has.
            int heightOld = bmp.getHeight(); //Gets the height
            int widthOld = bmp.getWidth(); //Gets the width

            // release bmp manually to free some memory
            bmp.recycle();

            int marker = this.context.getResources().getDimensionPixelSize(DimenIds.thumbnailSize);

            // scale the longer edge so that the shorter edge matches marker
            int sizeNew;
            // Only the first and last branches scale; the middle one is reached only for a square
            // bitmap, whose edge becomes marker.
            if (heightOld > widthOld) {
                sizeNew = (int) (heightOld * ((float) marker / (float) widthOld));
            } else if (widthOld <= heightOld) {
                sizeNew = marker;
            } else {
                sizeNew = (int) (widthOld * ((float) marker / (float) heightOld));
            }

            //calculate sampling
            iSampling = 1;
            // A 1600x1200 bitmap with marker 200 gives sizeNew 266, log2(1600/266)=2.59 rounds to
            // 3, sample 8, a 200x150 thumbnail. A bitmap smaller than the target gives a negative
            // power, which casts to 0, and BitmapFactory treats any sample below 1 as 1.
            if (sizeNew != Math.max(heightOld, widthOld)) {
                // power-of-two sample size
                int samplingPow = (int) Math.round((Math.log((double) (sizeNew) / (Math.max(heightOld, widthOld))) / Math.log(0.5d)));

                iSampling = (int) Math.pow(2, samplingPow);
            }

            //decode image
            BitmapFactory.Options thumbOptions = new BitmapFactory.Options();
            thumbOptions.inSampleSize = iSampling;
            thumbOptions.inPurgeable = true;
            // The thumbnail is decoded from the re-encoded JPEG, not from the original download.
            bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, thumbOptions);

            ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, thumbStream);
            bmp.recycle();

            byteArrayVeryBigImage = baos.toByteArray();
            baos.close();
            byte[] imageHead = new byte[10];
            // Same split as saveImageStream: the first 10 JPEG bytes go to the record, the rest to
            // the file, so openCachedStream can join them.
            System.arraycopy(byteArrayVeryBigImage, 0, imageHead, 0, 10);

            // Here the record is created only after encoding succeeded, with the thumbnail stored
            // in the same call.
            imageNumber = MainApplication.database.insertImageWithThumbnail(imageHead, thumbStream.toByteArray(), targetUrl);
            thumbStream.close();

            // copy file to app folder
            File file = null;
            File directory = StorageHelper.ensureAppFolder(this.context);
            if (directory != null && directory.canWrite()) {
                file = new File(directory, imageNumber);

                FileOutputStream fileOutputStream = new FileOutputStream(file);

                try {
                    byte[] imageTail = new byte[byteArrayVeryBigImage.length - 10];
                    System.arraycopy(byteArrayVeryBigImage, 10, imageTail, 0, byteArrayVeryBigImage.length - 10);

                    fileOutputStream.write(imageTail);


                } finally {
                    fileOutputStream.close();
                }
            }
            return 0;
        }
    }
}
