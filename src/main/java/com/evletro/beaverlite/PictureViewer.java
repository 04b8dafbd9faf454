/*
 * Shows one picture at a time, full screen, from a list of database ids passed in the launching
 * intent. It offers previous/next navigation, an action bar that slides in and out, zoom buttons,
 * rotate and delete actions, and a timed slideshow. Each picture's bytes come from loadImageBytes,
 * which joins a database blob with a file on external storage, and are handed to TouchImageView at
 * the display's pixel size. position indexes idList while browsing and shuffledIds while a
 * slideshow runs; stopSlideshow maps it back. finish cancels the timer and drops the image view.
 */
package com.evletro.beaverlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.evletro.frost.ui.touchimageview.TouchImageView;
import com.evletro.frost.util.ActivityState;
import com.evletro.frost.util.ViewAnimationListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class PictureViewer extends Activity {

	TouchImageView imageView;
	/**
	 * Database ids of the pictures in browse order, taken from the "idlist" extra; this class only
	 * reads the list.
	 */
	ArrayList<Integer> idList;
	/**
	 * Copy of idList made by startSlideshow, reordered in place when shufflePref is set; it stays
	 * null until the first slideshow starts.
	 */
	private Integer[] shuffledIds;
	/**
	 * Index into idList, or into shuffledIds while slideshow is true; changePicture wraps it at
	 * both ends.
	 */
	int position;
	private SharedPreferences prefs;
	private Timer slideshowTimer;
	/**
	 * Boxed flag that is unboxed by the if tests, so onCreate must set it before anything reads
	 * it.
	 */
	Boolean slideshow;

	ProgressDialog progressDialog;

	View actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pictureviewer);

		imageView = (TouchImageView) findViewById(R.id.myimageview);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		prefs = getSharedPreferences("GalleryPreferences", MODE_PRIVATE);

		// toggleZoomButtons flips the buttons' current visibility, so this shows them only if the
		// layout starts them hidden.
		if (prefs.getBoolean("zoomPref", false)) {
			toggleZoomButtons();
		}

		// The intent must carry position, idlist and slideshow extras; getExtras returns null when
		// there are none, and the next line would then throw.
		Bundle extras = getIntent().getExtras();
		position = extras.getInt("position");
		idList = extras.getIntegerArrayList("idlist");
		slideshow = extras.getBoolean("slideshow");

		imageView.setZoomListener(new ZoomStateListener(this));

		// startSlideshow copies idList, so it has to run after the extras are read.
		if (slideshow) {
			startSlideshow();
		} else {
			loadPicture(idList.get(position));
		}

		actionBar = findViewById(R.id.viewerActionBar);

		imageView.setMatrixChangeListener(new ImageSizeListener(this));

		findViewById(R.id.viewerActionBar_delete).setOnClickListener(
				new DeleteClickListener2(this));
		findViewById(R.id.viewerActionBar_rotate).setOnClickListener(
				new RotateClickListener(this));
		findViewById(R.id.viewerActionBar_togglezoom).setOnClickListener(
				new ToggleZoomClickListener(this));
		findViewById(R.id.viewerActionBar_slideshow).setOnClickListener(
				new SlideshowClickListener2(this));

	}

	void showActionBar(Boolean instant) {

		// Does nothing if the bar is already shown, so repeated calls never restart the animation.
		if (!actionBar.isShown()) {

			if (instant) {
				actionBar.setVisibility(View.VISIBLE);
			} else {

				// Cancels any slide still running, so the new slide starts from a clean state; the
				// view is made visible before the slide-in so the animation can be seen.
				actionBar.clearAnimation();
				actionBar.setVisibility(View.VISIBLE);

				Animation slideAnim = AnimationUtils.loadAnimation(this,
						R.anim.slide_from_top);
				slideAnim
						.setAnimationListener(new ViewAnimationListener(
								actionBar, false));
				actionBar.startAnimation(slideAnim);

			}
		}

	}

	private void hideActionBar(Boolean instant) {

		// The instant path sets GONE at once and is the one the Back key uses.
		if (actionBar.isShown()) {

			if (instant) {
				actionBar.setVisibility(View.GONE);
			} else {

				actionBar.clearAnimation();

				Animation slideAnim = AnimationUtils.loadAnimation(this,
						R.anim.slide_to_top);
				slideAnim
						.setAnimationListener(new ViewAnimationListener(
								actionBar, true));
				actionBar.startAnimation(slideAnim);
		
			}
		}

	}

	void confirmDelete() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.warning))
				.setMessage(getString(R.string.imgviewdelconfirm))
				.setPositiveButton(R.string.ok, new DeleteConfirmListener(this))
				.setNegativeButton(R.string.cancel,
						new DeleteCancelListener(this)).create().show();
	}

	void showRotateDialog() {

		CharSequence[] options = { getString(R.string.clockwise),
				getString(R.string.cclockwise), getString(R.string.flipimg) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.rotateimg));
		// -1 means no item is preselected; the options array goes to the listener so it can map
		// the chosen index back to its label.
		builder.setSingleChoiceItems(options, -1,
				new RotateChoiceListener(this, options)).create().show();

	}

	public final void startSlideshow() {

		imageView.setOnTouchListener(new ImageTouchListener(this));

		shuffledIds = new Integer[idList.size()];
		// toArray gives an Object[], and arraycopy can fill the Integer[] because every element is
		// an Integer.
		System.arraycopy(idList.toArray(), 0, shuffledIds, 0, idList.size());

		if (prefs.getBoolean("shufflePref", false)) {
			// Arrays.asList is backed by the array, so shuffling the list reorders shuffledIds
			// itself.
			List arrayList = Arrays.asList(shuffledIds);
			Collections.shuffle(arrayList);
		}

		final Handler uiHandler = new Handler();

		final SlideshowAdvancer slideshowAdvancer = new SlideshowAdvancer(this);

		// The delay is stored as a string of milliseconds; a non-numeric value makes parseInt
		// throw NumberFormatException.
		int timerSpeed = Integer.parseInt(prefs.getString("slidedelayPref",
				"3000"));

		slideshowTimer = new Timer();

		// The first tick comes after 200 ms and then one every timerSpeed ms at a fixed rate; the
		// task gets a Handler created on this thread, so it has a way to post work to the UI
		// thread.
		slideshowTimer.scheduleAtFixedRate(new SlideshowTimerTask(this,
				uiHandler, slideshowAdvancer), 200, timerSpeed);

	}

	public final void showNextPicture() {
		changePicture(true);
	}

	public final void stopSlideshow() {
		// Assumes startSlideshow has already created the timer.
		slideshowTimer.cancel();
		slideshow = false;
		// Puts back the TouchImageView's own touch listener, which startSlideshow replaced.
		imageView.setOnTouchListener(imageView.touchListener);
		// While shuffled, position indexes shuffledIds, so the same id is looked up in idList and
		// browsing continues from the current picture. For example, idList [5,7,9], shuffled
		// [9,5,7] and position 0 give id 9, so position becomes 2.
		if (prefs.getBoolean("shufflePref", false)) {
			int currentId = shuffledIds[position];
			for (int i = 0; i < idList.size(); i++) {
				// The Integer from idList is unboxed against the int, so the values are compared,
				// not the references.
				if (idList.get(i) == currentId) {
					position = i;
					break;
				}
			}
		}
		Toast.makeText(getApplicationContext(), getString(R.string.slidecancel),
				Toast.LENGTH_SHORT).show();
	}
	
	public final void changePicture(Boolean next) {

		int animResId = R.anim.left_slide_in;

		// Next wraps the last index to 0 and previous wraps 0 to the last; for example, with 3
		// ids, position 2 goes to 0 on next.
		if (next) {
			if (position < idList.size() - 1) {
				position++;
			} else {
				position = 0;
			}
			animResId = R.anim.right_slide_in;
		} else {
			if (position > 0) {
				position--;
			} else {
				position = idList.size() - 1;
			}
		}

		imageView.setImageBitmap(null);

		Animation slideAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), animResId);
		findViewById(R.id.rel_pictureviewer_whole).startAnimation(slideAnim);

		// shuffledIds is used only while the slideshow runs; after stopSlideshow the remapped
		// position indexes idList.
		if ((shuffledIds != null) && (slideshow)) {
			loadPicture(shuffledIds[position]);
		} else {
			loadPicture(idList.get(position));
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Passes the new display dimensions with no new image bytes.
		imageView.loadImage(null, metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		// The first Back with the bar shown hides it at once and consumes the key; a later Back
		// gets the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && actionBar.isShown()) {
			hideActionBar(true);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

	@Override
	protected void onStart() {
		ActivityState.pictureViewerVisible = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Reads BrowserPreferences, not the GalleryPreferences file used for the viewer settings.
		SharedPreferences prefs = getSharedPreferences("BrowserPreferences",
				MODE_PRIVATE);
		Boolean keepAlive = prefs.getBoolean("runBackgroundPref", false);
		ActivityState.onActivityStop(ActivityState.pictureViewerVisible, keepAlive);

	}

	@Override
	public void finish() {

		// Cleared here so that the onStop after finish reports the viewer as not visible.
		ActivityState.pictureViewerVisible = false;

		if (slideshowTimer != null) {
			slideshowTimer.cancel();
		}

		if (imageView != null) {
			imageView.setImageBitmap(null);
			// Any later method that uses imageView would throw after this.
			imageView = null;
		}

		super.finish();
	}

	public final void toggleZoomButtons() {

		View zoomIn = findViewById(R.id.btnZoomIn);
		View zoomOut = findViewById(R.id.btnZoomOut);

		// Both buttons follow zoomIn's state, so they are always shown or hidden together.
		if (zoomIn.getVisibility() == View.GONE) {
			zoomIn.setVisibility(View.VISIBLE);
			zoomOut.setVisibility(View.VISIBLE);
		} else {
			zoomIn.setVisibility(View.GONE);
			zoomOut.setVisibility(View.GONE);
		}

	}

	/**
	 * Takes a View so it can be bound as a click handler.
	 */
	public void clickZoomIn(View v) {
		imageView.zoomIn();
	}

	public void clickZoomOut(View v) {
		imageView.zoomOut();
	}

	private void loadPicture(int id) {
		DisplayMetrics metrics = new DisplayMetrics();
		// The picture is loaded at the current display's size in pixels.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		imageView.loadImage(loadImageBytes(id), metrics.widthPixels,
				metrics.heightPixels);
	}

	private byte[] loadImageBytes(int id) {

		byte thumbBlob[];

		// Without a session store the viewer finishes and returns null.
		if (TabManager.sessionStore != null) {

			Cursor c = TabManager.sessionStore.getImage(id);
			// Assumes the row exists; the result of moveToFirst is not checked.
			c.moveToFirst();
			thumbBlob = c.getBlob(c.getColumnIndex("image"));
			c.close();

			// Path is <external storage>/Android/data/<package name>/<id>.
			File imgFile = new File(Environment.getExternalStorageDirectory()
					+ "/Android/data/" + getPackageName() + "/" + id);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// The result is non-null only when the file exists and reads without error; otherwise
			// the blob already read is dropped as well.
			if (imgFile.exists()) {
				// The stored blob comes first, followed by the file's contents
				try (FileInputStream fis = new FileInputStream(imgFile)) {
					baos.write(thumbBlob, 0, thumbBlob.length);
					byte[] buf = new byte[65536];
					int n;
					while (-1 != (n = fis.read(buf))) {
						baos.write(buf, 0, n);
					}
					thumbBlob = baos.toByteArray();
					baos.close();
				} catch (IOException e) {
					thumbBlob = null;
				}
			} else {
				thumbBlob = null;
			}

		} else {
			thumbBlob = null;
			finish();
		}

		return thumbBlob;

	}

	void rotateImage(int rotation) {

		imageView.setImageBitmap(null);

		// Kept in a field rather than a local, so it stays reachable after this method returns.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.rotatingimg));
		progressDialog.setMessage(getString(R.string.dontclose));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The rotation runs as an AsyncTask, and the spinner cannot be cancelled meanwhile.
		new RotateImageTask(this).execute(new Integer[] { rotation });

	}

}
