/*
 * A full-screen viewer for stored images. It pages through the image ids passed in the launching
 * intent, starting at a given position. Each image is rebuilt from a head blob in the database
 * plus a tail file in the app folder named by the id. GIFs go to the animated view and all other
 * images to the zoomable view. A timed slideshow can run over a copy of the ids, optionally
 * shuffled. Delete and rotate rewrite the stores and set RESULT_OK so the caller can refresh. The
 * screen closes itself when the database or the authenticated main screen is absent.
 */
package com.evletro.beaverbrowser;

import app.database.AppExitHelper;
import app.database.GifDetector;
import app.database.StorageHelper;
import app.filters.DecimalInputFilter;
import app.settings.AttrIds;
import app.settings.LayoutIds;
import app.settings.RawIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evletro.beaverbrowser.ui.FrostGifImageView;
import com.evletro.beaverbrowser.ui.TouchImageView;

import pl.droidsonroids.gif.GifDrawable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class ImageStashViewerActivity extends AppCompatActivity {
    /**
     * Ids in browsing order, from the intent's "idlist" extra; currentIndex points into this list,
     * or into shuffledIds while a slideshow runs.
     */
    private ArrayList<Integer> idList;
    /**
     * Copy of idList made by startSlideshow and shuffled only when shufflePref is set; it stays
     * null until the first slideshow starts.
     */
    private Integer[] shuffledIds;
    private int currentIndex;
    private FrostGifImageView gifView;
    /**
     * Replaced by a fresh Timer on every schedule, because a cancelled Timer accepts no new tasks.
     */
    private Timer slideTimer = new Timer();
    /**
     * Read on the timer thread as well as by taps and flings; flings are ignored while it is true.
     */
    private Boolean slideshowEnabled;
    private TouchImageView imageView;
    private ProgressDialog progressDialog;
    /**
     * Minimum time between slides, in milliseconds; startSlideshow recomputes it from the
     * preference in seconds, so 2.5 becomes 2500.
     */
    private int slideDelay = 3000;

    /**
     * Removes the current id's database row and tail file, then shows the image that takes its
     * place. For example, deleting index 4 of 5 ids leaves 4 ids, so the index drops to 3. The
     * screen closes when no ids remain.
     */
    private void deleteCurrentImage() {
        MainApplication.database.deleteImage(idList.get(currentIndex));
        new File(StorageHelper.getAppFolder(getApplicationContext()).getAbsolutePath() + "/" + idList.get(currentIndex)).delete();
        idList.remove(currentIndex);
        // Set before the emptiness check, so the caller sees the change even when the screen
        // closes.
        setResult(RESULT_OK);
        if (idList.size() > 0) {
            if (currentIndex >= idList.size()) {
                currentIndex--;
            }
            // Releases the old bitmap before the next image is decoded.
            imageView.setImageBitmap(null);
            showImage(idList.get(currentIndex));
            return;
        }
        finish();
    }

    // The database keeps the leading bytes of each image; the remainder is stored in a file.
    private BufferedInputStream openImageStream(int imageId, byte[] imageHead) {
        File imageFile = new File(StorageHelper.getAppFolder(getApplicationContext()).getAbsolutePath() + "/" + imageId);
        if (imageFile.exists()) {
            try {
                FileInputStream input = new FileInputStream(imageFile);

                // Chains the head bytes and the file into one stream, with a buffer sized to the
                // whole image (head length plus file length). The open file stream stays inside
                // the returned stream. Returns null when the file is missing or cannot be opened.
                return new BufferedInputStream(new SequenceInputStream(Collections.enumeration(Arrays.asList(new InputStream[]{new ByteArrayInputStream(imageHead), input}))), imageHead.length + ((int) imageFile.length()));
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds one array from the head followed by the whole tail file, read in 64 KiB chunks; for
     * example, a 10-byte head and a 5000-byte file give 5010 bytes. Returns null when the file is
     * absent or a read fails.
     */
    private byte[] readImageBytes(int imageId, byte[] imageHead) {
        File imageFile = new File(StorageHelper.getAppFolder(getApplicationContext()).getAbsolutePath() + "/" + imageId);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (imageFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(imageFile);
                byte[] chunk = new byte[65536];
                outputStream.write(imageHead, 0, imageHead.length);

                while (true) {
                    int bytesRead = inputStream.read(chunk);
                    if (bytesRead == -1) {
                        break;
                    }
                    outputStream.write(chunk, 0, bytesRead);
                }
                byte[] imageData = outputStream.toByteArray();

                outputStream.close();
                inputStream.close();

                return imageData;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the "image" column of the id's row, which holds only the head of the image. Without a
     * database it finishes the screen and returns null, so callers stop.
     */
    private byte[] loadImageBlob(int imageId) {
        Cursor imageCursor;
        if (MainApplication.database != null) {
            imageCursor = MainApplication.database.getImage(imageId);
        } else {
            finish();
            return null;
        }
        imageCursor.moveToFirst();
        byte[] imageBlob = imageCursor.getBlob(imageCursor.getColumnIndex("image"));
        imageCursor.close();
        return imageBlob;
    }

    private void hideActionBar(Boolean animate) {
        if (getSupportActionBar().isShowing()) {
            if (animate) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Clears the view, shows a spinner that cannot be cancelled, and runs the rotation in the
     * background with a signed angle in degrees. The task's completion dismisses the dialog and
     * reloads the image.
     */
    private void rotateImage(int degrees) {
        imageView.setImageBitmap(null);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(StringIds.rotatingTitle));
        progressDialog.setMessage(getString(StringIds.rotatingMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new RotateImageTask().execute(new Integer[]{Integer.valueOf(degrees)});
    }

    /**
     * GIF detection uses only the head from the database, so it happens before the file is read.
     * Without a database the screen has been closed and nothing is shown.
     */
    private void showImage(int imageId) {
        byte[] imageHead = loadImageBlob(imageId);
        if (imageHead == null) {
            return;
        }

        if (GifDetector.isGif(imageHead)) {
            imageView.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            BufferedInputStream imageInputStream = null;
            try {
                imageInputStream = openImageStream(imageId, imageHead);
                if (imageInputStream != null) {
                    // The decoder reads the joined head and tail stream.
                    GifDrawable gifDrawable = new GifDrawable(imageInputStream);

                    gifView.setImageDrawable(gifDrawable);
                    if (slideshowEnabled.booleanValue()) {
                        // The GIF's total duration is the requested delay, and scheduleSlide
                        // raises it to at least slideDelay. A 1200 ms GIF with a 3000 ms delay
                        // waits 3000 ms, while an 8000 ms GIF waits 8000 ms.
                        scheduleSlide((long) gifDrawable.getDuration());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(StringIds.error) + ": " + getString(StringIds.fileMissing), Toast.LENGTH_SHORT).show();
                }
            } catch (OutOfMemoryError e) {
                Toast.makeText(getApplicationContext(), getString(StringIds.error) + ": " + getString(StringIds.outOfMemory), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.GONE);
            // Still images are read fully into memory and handed to the zoomable view.
            byte[] imageBytes = readImageBytes(imageId, imageHead);
            if (imageBytes != null) {
                imageView.setImageByteArray(imageBytes);
                if (slideshowEnabled.booleanValue()) {
                    restartSlideTimer();
                    return;
                }
                return;
            }
            // Reached only when the tail file is missing or unreadable; no slide is scheduled, so
            // a running slideshow stays on this image.
            Toast.makeText(getApplicationContext(), getString(StringIds.error) + ": " + getString(StringIds.fileMissing), Toast.LENGTH_SHORT).show();
        }
    }

    private void showRotateDialog() {
        final CharSequence[] items = {getString(StringIds.rotateRight), getString(StringIds.rotateLeft), getString(StringIds.rotate180)};
        // -1 leaves no item preselected. The choice is matched by comparing the picked label with
        // the localized strings and mapped to 90, -90 or 180 degrees.
        new AlertDialog.Builder(this).setTitle(getString(StringIds.rotateTitle)).setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                dialogInterface.dismiss();
                if (items[item].equals(ImageStashViewerActivity.this.getString(StringIds.rotateRight))) {
                    ImageStashViewerActivity.this.rotateImage(90);
                } else if (items[item].equals(ImageStashViewerActivity.this.getString(StringIds.rotateLeft))) {
                    ImageStashViewerActivity.this.rotateImage(-90);
                } else if (items[item].equals(ImageStashViewerActivity.this.getString(StringIds.rotate180))) {
                    ImageStashViewerActivity.this.rotateImage(180);
                }
            }
        }).create().show();
    }

    /**
     * Both views share the same tap logic. A tap during a slideshow stops it; otherwise it toggles
     * the action bar. Before the bar is shown, the menu is invalidated so onPrepareOptionsMenu
     * sets the rotate item's visibility for the view currently on screen.
     */
    private void setTapListeners() {

        imageView.setOnTapListener(new TouchImageView.OnTapListener() {
            @Override
            public void onTap() {
                if (slideshowEnabled.booleanValue()) {
                    stopSlideshow();
                } else if (getSupportActionBar().isShowing()) {
                    hideActionBar(Boolean.valueOf(false));
                } else {
                    invalidateOptionsMenu();
                    showActionBar(Boolean.valueOf(false));
                }
            }
        });
        gifView.setOnTapListener(new FrostGifImageView.OnTapListener() {
            @Override
            public void onTap() {
                if (slideshowEnabled.booleanValue()) {
                    stopSlideshow();
                } else if (getSupportActionBar().isShowing()) {
                    hideActionBar(Boolean.valueOf(false));
                } else {
                    invalidateOptionsMenu();
                    showActionBar(Boolean.valueOf(false));
                }
            }
        });
    }

    private void showActionBar(Boolean animate) {
        if (!getSupportActionBar().isShowing()) {
            if (animate) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().show();
            }
        }
    }

    /**
     * Steps the index with wrap-around: forward from the last id goes to 0, and back from 0 goes
     * to the last. With 3 ids, forward from index 2 gives 0. It then plays the slide animation on
     * the container and loads the image.
     */
    public void showAdjacentImage(Boolean forward) {
        int animation;

        // Both views are nulled by finish, so a late timer post or fling returns here.
        if (imageView == null || gifView == null) {
            return;
        }
        if (forward) {
            animation = AttrIds.slideNext;
            if (currentIndex < idList.size() - 1) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
        } else {
            animation = AttrIds.slidePrevious;
            if (currentIndex > 0) {
                currentIndex--;
            } else {
                currentIndex = idList.size() - 1;
            }
        }
        imageView.setImageBitmap(null);
        gifView.setImageBitmap(null);
        Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), animation);

        findViewById(ViewIds.imageContainer).startAnimation(slide);
        // The shuffled order is used only while a slideshow runs; after stopSlideshow the index
        // refers to idList again.
        if (shuffledIds == null || !slideshowEnabled) {
            showImage(idList.get(currentIndex));
        } else {
            showImage(shuffledIds[currentIndex]);
        }
    }


    public void restartSlideTimer() {
        scheduleSlide((long) slideDelay);
    }

    /**
     * Raises the delay to at least slideDelay and replaces the timer, so only one slide is ever
     * pending. The TimerTask runs on the timer's own thread and posts the advance to a Handler
     * made here on the calling thread, so view work stays on that thread. If the slideshow has
     * stopped in the meantime, the task cancels itself.
     */
    public void scheduleSlide(long delay) {
        if (delay < ((long) slideDelay)) {
            delay = (long) slideDelay;
        }
        final long maxSlideDelay = delay;
        final Handler handler = new Handler();
        final Runnable advance = new Runnable() {
            @Override
            public void run() {
                advanceSlide();
            }
        };

        slideTimer.cancel();
        slideTimer.purge();
        slideTimer = new Timer();
        slideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (slideshowEnabled.booleanValue()) {
                    handler.post(advance);
                } else {
                    cancel();
                }
            }
        }, maxSlideDelay);
    }

    /**
     * Cancels the pending slide. When shufflePref is set, it also finds the shown id in idList so
     * browsing continues from the same image: with shuffled [7,3,9] at index 0 and idList [3,7,9],
     * the index becomes 1.
     */
    public void stopSlideshow() {
        slideTimer.cancel();
        slideshowEnabled = Boolean.valueOf(false);
        if (MainApplication.galleryPrefs.getBoolean("shufflePref", false)) {
            int i;
            int currentId = shuffledIds[currentIndex];
            for (i = 0; i < idList.size(); i++) {
                // Comparing an Integer with an int unboxes it, so the ids are compared by value.
                if (idList.get(i) == currentId) {
                    currentIndex = i;
                    break;
                }
            }
        }
        Toast.makeText(getApplicationContext(), getString(StringIds.slideshowStopped), Toast.LENGTH_SHORT).show();
    }

    public void advanceSlide() {
        showAdjacentImage(Boolean.valueOf(true));
    }

    /**
     * Keeps currentIndex, so the first slide is whatever id sits at that position in the copied,
     * and possibly shuffled, array.
     */
    public void startSlideshow() {
        shuffledIds = new Integer[idList.size()];
        System.arraycopy(idList.toArray(), 0, shuffledIds, 0, idList.size());
        if (MainApplication.galleryPrefs.getBoolean("shufflePref", false)) {
            // Arrays.asList is a view backed by the array, so shuffling it reorders shuffledIds
            // itself.
            Collections.shuffle(Arrays.asList(shuffledIds));
        }
        // The preference is in seconds: 3.0 gives 3000 ms.
        slideDelay = Math.round(MainApplication.galleryPrefs.getFloat("slideshowdelayfloatPref", 3.0f) * 1000.0f);
        showImage(shuffledIds[currentIndex]);
    }

    /**
     * Clears viewerScreenVisible so onStop does not treat the close as leaving the app. Nulling the
     * views also makes later slide callbacks return early.
     */
    @Override
    public void finish() {
        AppExitHelper.viewerScreenVisible = false;
        if (slideTimer != null) {
            slideTimer.cancel();
        }
        if (imageView != null) {
            imageView.setImageBitmap(null);
            imageView = null;
        }
        if (gifView != null) {
            gifView.setImageBitmap(null);
            gifView = null;
        }
        super.finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        imageView.setImageByteArray((byte[]) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView, as Android
        // requires. The action bar overlays the image and starts hidden, and the system bars are
        // hidden for full screen.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).hide(WindowInsetsCompat.Type.systemBars());
        setContentView(LayoutIds.imageViewerActivity);
        imageView = (TouchImageView) findViewById(ViewIds.touchImageView);
        gifView = (FrostGifImageView) findViewById(ViewIds.gifImageView);

        Bundle extras = getIntent().getExtras();

        // Expects the extras "position", "idlist" and "slideshow"; the position must be a valid
        // index into the list.
        currentIndex = extras.getInt("position");
        idList = extras.getIntegerArrayList("idlist");
        slideshowEnabled = Boolean.valueOf(extras.getBoolean("slideshow"));
        // The fling result is passed on as the forward flag; flings only page while no slideshow
        // runs.
        imageView.setOnFlingListener(new TouchImageView.OnFlingListener() {
            @Override
            public void onFling(Boolean result) {
                if (!slideshowEnabled.booleanValue()) {
                    hideActionBar(Boolean.valueOf(true));
                    showAdjacentImage(result);
                }
            }
        });
        gifView.setOnFlingListener(new FrostGifImageView.OnFlingListener() {
            @Override
            public void onFling(Boolean result) {
                if (!slideshowEnabled.booleanValue()) {
                    hideActionBar(Boolean.valueOf(true));
                    showAdjacentImage(result);
                }
            }
        });
        // Set before the first image, whose load closes the screen and drops both views when
        // there is no database.
        setTapListeners();
        if (slideshowEnabled.booleanValue()) {
            startSlideshow();
        } else {
            showImage(idList.get(currentIndex));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Turns the delete item's title red by spanning a color over its whole text.
        getMenuInflater().inflate(RawIds.imageViewerMenu, menu);
        MenuItem deleteMenuItem = menu.findItem(ViewIds.menuDelete);
        SpannableString spanString = new SpannableString(getString(StringIds.delete));
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF4444")), 0, getString(StringIds.delete).length(), 0);
        deleteMenuItem.setTitle(spanString);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the action bar when it is showing; otherwise it gets the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || !getSupportActionBar().isShowing()) {
            return super.onKeyDown(keyCode, event);
        }
        hideActionBar(Boolean.valueOf(true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menuDelete) {
            hideActionBar(Boolean.valueOf(true));
            deleteCurrentImage();
            return true;
        } else if (id == ViewIds.menuRotate) {
            hideActionBar(Boolean.valueOf(true));
            showRotateDialog();
            return true;
        } else if (id == ViewIds.menuSlideshow) {
            hideActionBar(Boolean.valueOf(true));
            // A slideshow is offered only for more than one image. The dialog is prefilled from
            // the saved preferences.
            if (idList.size() > 1) {
                LayoutInflater li = LayoutInflater.from(this);
                final View dialogView = li.inflate(LayoutIds.slideshowDialog,null);
                CheckBox cb = (CheckBox) dialogView.findViewById(ViewIds.shuffleCheckBox);
                cb.setChecked(MainApplication.galleryPrefs.getBoolean("shufflePref", false));
                final EditText editInput = (EditText) dialogView.findViewById(ViewIds.delayEditText);
                editInput.setText(Float.toString(MainApplication.galleryPrefs.getFloat("slideshowdelayfloatPref", 3.0f)));
                editInput.setFilters(new InputFilter[]{new DecimalInputFilter(2, 1)});
                // The positive button gets a null listener here and is rewired in onShow. This way
                // a click with an invalid delay does not dismiss the dialog, as the default button
                // handler would.
                AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).setTitle(StringIds.slideshowTitle).setPositiveButton(StringIds.start, null).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
                final AlertDialog finalDialog = dialog;
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The -1 start value makes unparsable text fail the check below,
                                // so "" or "0" keeps the dialog open.
                                float delay = -1.0f;

                                EditText eText = (EditText) finalDialog.findViewById(ViewIds.delayEditText);
                                CheckBox cb = (CheckBox) finalDialog.findViewById(ViewIds.shuffleCheckBox);
                                try {
                                    delay = Float.parseFloat(eText.getText().toString());
                                } catch (NumberFormatException e) {

                                }
                                if (delay > 0.0f) {
                                    MainApplication.galleryPrefs.edit().putFloat("slideshowdelayfloatPref", delay).apply();
                                    MainApplication.galleryPrefs.edit().putBoolean("shufflePref", cb.isChecked()).apply();
                                    // Set before startSlideshow so that showImage schedules the
                                    // first slide.
                                    slideshowEnabled = Boolean.valueOf(true);
                                    startSlideshow();
                                    finalDialog.dismiss();
                                }
                            }
                        });
                    }
                });
                dialog.show();
            }
            return true;
        } else if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            finish();
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rotate is offered only while a still image is shown, and not after the views are
        // released.
        MenuItem item = menu.findItem(ViewIds.menuRotate);
        if (gifView == null) {
            item.setVisible(false);
        } else if (gifView.isShown()) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to on, which sets FLAG_SECURE; the flag is reapplied on each resume so a
        // changed preference takes effect.
        if (MainApplication.browserPrefs.getBoolean("secureFlagPref", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {
        // Set before the check; if the main screen is gone or not authenticated, finish clears the
        // flag again.
        AppExitHelper.viewerScreenVisible = true;
        if (MainActivity.mainInstance == null || !MainActivity.authenticated) {
            finish();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passes AppExitHelper whether the viewer was still counted as visible (false after
        // finish) and the background-run preference.
        AppExitHelper.onHomeKey(AppExitHelper.viewerScreenVisible, getSharedPreferences("BrowserPreferences", MODE_PRIVATE).getBoolean("runBackgroundPref", false));
    }

    /**
     * Rotates both the thumbnail and the full image of the current id off the UI thread.
     */
    private class RotateImageTask extends AsyncTask<Integer, Void, Integer> {
        private RotateImageTask() {
        }

        /**
         * Returns 0 when the thumbnail, head and tail were all rewritten, and 1 when the stores
         * are left unchanged. Both bitmaps are re-encoded as JPEG at quality 100.
         */
        protected Integer processImage(Integer... params) {

            // currentIndex is read when the task runs, not when it was started.
            byte[] imageByte = MainApplication.database.getImageThumbnail(idList.get(currentIndex));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);
            Matrix matrix = new Matrix();
            matrix.postRotate((float) params[0].intValue());
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            bitmap.recycle();
            ByteArrayOutputStream imageOS = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOS);

            rotatedBitmap.recycle();
            try {
                imageOS.close();
            } catch (IOException e) {
            }

            // The head is read again from the database and joined with the current tail file.
            byte[] imageBytes = readImageBytes(idList.get(currentIndex), loadImageBlob(idList.get(currentIndex)));
            // A missing or unreadable file leaves the image and its thumbnail as they are.
            if (imageBytes == null) {
                return Integer.valueOf(1);
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inDither = true;
            options2.inPurgeable = true;
            Bitmap fullsizedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options2);
            Matrix matrix2 = new Matrix();
            matrix2.postRotate((float) params[0].intValue());
            Bitmap rotatedBitmap2 = Bitmap.createBitmap(fullsizedBitmap, 0, 0, fullsizedBitmap.getWidth(), fullsizedBitmap.getHeight(), matrix2, true);

            fullsizedBitmap.recycle();
            ByteArrayOutputStream enlargedImgStream = new ByteArrayOutputStream();
            rotatedBitmap2.compress(Bitmap.CompressFormat.JPEG, 100, enlargedImgStream);
            rotatedBitmap2.recycle();

            byte[] enlargedImgByte = enlargedImgStream.toByteArray();
            try {
                enlargedImgStream.close();
            } catch (IOException e) {
            }

            // The first 10 bytes go to the database, the rest to the image file.
            byte[] imageHead = new byte[10];
            System.arraycopy(enlargedImgByte, 0, imageHead, 0, 10);
            // The new tail is written beside the old file first. Only once it is whole does it
            // replace the old file and the database take the new head and thumbnail, so a folder
            // that is not writable or a failed write leaves the image as it was.
            File appFolder = StorageHelper.ensureAppFolder(getApplicationContext());
            File newTail = new File(appFolder, idList.get(currentIndex) + ".tmp");
            if (appFolder != null && appFolder.canWrite()) {
                try {
                    FileOutputStream output = new FileOutputStream(newTail);
                    try {
                        byte[] imageBufferCurr = new byte[(enlargedImgByte.length - 10)];
                        System.arraycopy(enlargedImgByte, 10, imageBufferCurr, 0, enlargedImgByte.length - 10);
                        output.write(imageBufferCurr);
                    } finally {
                        output.close();
                    }
                } catch (IOException e) {
                    // Removing a partial temp file makes the existence check below report the
                    // failure.
                    newTail.delete();
                }
            }
            if (!newTail.exists()) {
                return Integer.valueOf(1);
            }
            // The old tail is removed, then the temp file takes the plain id name that
            // openImageStream and readImageBytes look up.
            new File(StorageHelper.getAppFolder(getApplicationContext()).getAbsolutePath() + "/" + idList.get(currentIndex)).delete();
            if (!newTail.renameTo(new File(appFolder, "" + idList.get(currentIndex)))) {
                return Integer.valueOf(1);
            }
            // The rotated thumbnail is still readable here, because closing a
            // ByteArrayOutputStream has no effect on its contents.
            MainApplication.database.updateImageThumbnail(idList.get(currentIndex), imageOS.toByteArray());
            MainApplication.database.updateImageData(idList.get(currentIndex), imageHead);
            return Integer.valueOf(0);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return processImage(params);
        }

        /**
         * Runs on the UI thread. Redisplays the image from the stores, rewritten or, after a
         * failure, as they were, and on success marks the result so the caller can refresh.
         */
        protected void onRotateFinished(Integer errorCode) {
            progressDialog.dismiss();
            progressDialog = null;
            showImage(idList.get(currentIndex));
            if (errorCode.intValue() == 0) {
                setResult(RESULT_OK);
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            onRotateFinished(errorCode);
        }
    }
}
