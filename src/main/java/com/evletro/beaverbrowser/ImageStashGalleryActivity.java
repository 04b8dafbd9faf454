/*
 * Shows the images of one folder in a grid fragment and lets the user pick a sort order or start a
 * slideshow. onCreate reads the folder id and name from the intent extras and adds a
 * GalleryFragment tagged "gridviewFrag", which the sort dialog later finds by that tag to restart
 * its loader. The slideshow dialog collects the folder's image ids into slideshowIntent, and
 * openViewer either launches it at once or shows an interstitial first, with onInterstitialHidden
 * launching it afterwards. AppExitHelper.galleryScreenVisible is set true in onStart, cleared
 * before every in-app exit, and read in onStop.
 */
package com.evletro.beaverbrowser;

import app.ads.AdHelper;
import app.ads.InterstitialAdWrapper;
import app.ads.InterstitialError;
import app.database.AppExitHelper;
import app.filters.DecimalInputFilter;
import app.settings.ViewIds;
import app.settings.LayoutIds;
import app.settings.RawIds;
import app.settings.StringIds;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class ImageStashGalleryActivity extends AppCompatActivity implements InterstitialAdWrapper.InterstitialListener {

	//Gridwidth
	public float widthDp;
	public float heightDp;
	
	public String folderId;
	public String folderName;
	
	public Intent slideshowIntent;
	
	/**
	 * Converts the screen width from pixels to dp and allows one column per full 120 dp, also
	 * refreshing widthDp as a side effect.
	 */
	public int getColumnCount() {
	    Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    float density  = getResources().getDisplayMetrics().density;
	    float dpWidth  = outMetrics.widthPixels / density;
	    widthDp = dpWidth;
	    // For example, 1080 px at density 2.625 gives about 411.4 dp, and floor(411.4 / 120)
	    // yields 3 columns.
	    int columns = (int) Math.floor(dpWidth/120);
	    return columns;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// close if the main activity is not running
		if (MainActivity.mainInstance==null) {
			// Passing zero to overridePendingTransition suppresses the closing animation, so no
			// transition is shown when the activity is finished this way.
			finish();
			overridePendingTransition(0, 0);
		}
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
        
		// get intent string
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // folderId is the key passed to the database when counting and listing this folder's
        // images for the slideshow.
        folderId = extras.getString("folderid");
        folderName = extras.getString("foldername");

        //Determine screen size in dp
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpHeight  = outMetrics.heightPixels / density;
	    heightDp = dpHeight;
        float dpWidth  = outMetrics.widthPixels / density;
	    widthDp = dpWidth;
        
        getSupportActionBar().setTitle(folderName);
        interstitialAd = AdHelper.createInterstitial(this);
        interstitialAd.setListener(this);
	    FragmentManager fm = getSupportFragmentManager();
	    // The fragment is added only when none is present, so a recreated activity keeps its
	    // restored fragment instead of stacking a second one.
	    Fragment gridviewFragment = fm.findFragmentById(android.R.id.content);
	    if(gridviewFragment == null) {
	    	gridviewFragment = new GalleryFragment();
	    	fm.beginTransaction().add(android.R.id.content, gridviewFragment, "gridviewFrag").commit();
	    }
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(RawIds.galleryMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		if (interstitialAd != null)
			interstitialAd.destroy();
		super.onDestroy();
	}

	void showSortDialog() {
		// The position of each option in this array is the value stored in imggallerysortPref, so
		// 0 is the first option and 1 the second, which is also the default selection.
		final CharSequence[] items = {getString(StringIds.sortOptionFirst), getString(StringIds.sortOptionSecond)};
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(StringIds.sortDialogTitle)
				.setSingleChoiceItems(items, MainApplication.galleryPrefs.getInt("imggallerysortPref", 1), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
						if (items[i].equals(getString(StringIds.sortOptionFirst))) {
							MainApplication.galleryPrefs.edit().putInt("imggallerysortPref", 0).apply();
							
						} 
						else if (items[i].equals(getString(StringIds.sortOptionSecond))) {
							MainApplication.galleryPrefs.edit().putInt("imggallerysortPref", 1).apply();
						}
						GalleryFragment gridviewFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag("gridviewFrag");
						// Restarting loader 5 with the fragment as its callbacks reruns the
						// fragment's load after the preference has been written.
						gridviewFragment.getLoaderManager().restartLoader(5, null, gridviewFragment);
					}
				}).create();
		alertDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == ViewIds.sortItem) {
			showSortDialog();
			return true;
		}
		if (id == ViewIds.slideshowItem) {

			// do slideshow
			int numResults = MainApplication.database.countImagesInFolder(folderId);
			// The slideshow dialog appears only for two or more images; with zero or one image the
			// item still returns true but does nothing.
			if (numResults>1) {
				LayoutInflater inflater = LayoutInflater.from(this);
				View v = inflater.inflate(LayoutIds.slideshowDialog, null);
				CheckBox shuffle = (CheckBox) v.findViewById(ViewIds.shuffleCheckBox);
				shuffle.setChecked(MainApplication.galleryPrefs.getBoolean("shufflePref", false));
				EditText delay = (EditText) v.findViewById(ViewIds.delayEditText);
				delay.setText(Float.toString(MainApplication.galleryPrefs.getFloat("slideshowdelayfloatPref", 3)));
				InputFilter[] filterArray = new InputFilter[1];
				// This filter replaces any existing filters on the delay field.
				filterArray[0] = new DecimalInputFilter(2, 1);
				delay.setFilters(filterArray);
				// The positive button gets no listener here; its handler is attached in onShow
				// instead, so the dialog is not dismissed automatically and stays open when the
				// entered delay is rejected.
				final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setView(v)
					.setTitle(StringIds.slideshowTitle)
					.setPositiveButton(StringIds.startSlideshow, null)
					.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {

						Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								EditText delay = (EditText) alertDialog.findViewById(ViewIds.delayEditText);
								CheckBox shuffle = (CheckBox) alertDialog.findViewById(ViewIds.shuffleCheckBox);
								// -1 acts as a sentinel: empty or unparsable text keeps it, and a
								// value of 0 or below also fails the check, so nothing is saved
								// and the dialog stays open.
								float delayPref = -1f;
								try {
									delayPref = Float.parseFloat(delay.getText().toString());
								} catch (NumberFormatException nfe) {

								}
								if (delayPref>0) {
									MainApplication.galleryPrefs.edit().putFloat("slideshowdelayfloatPref", delayPref).apply();
									MainApplication.galleryPrefs.edit().putBoolean("shufflePref", shuffle.isChecked()).apply();

									// If the cursor is empty, isAfterLast is already true after
									// moveToFirst, and the list stays empty.
									Cursor results = MainApplication.database.getImagesInFolder(folderId);
									//Collect the image ids of the folder for the viewer
									ArrayList<Integer> slideshowIdList = new ArrayList<Integer>();
									results.moveToFirst();
									while (!results.isAfterLast()) {
										slideshowIdList.add(results.getInt(results.getColumnIndex("_id")));
										results.moveToNext();
									}
									results.close();

									slideshowIntent = new Intent(getBaseContext(), ImageStashViewerActivity.class);
									// The ids are sent as a serializable ArrayList under "idlist",
									// together with the "slideshow" flag that decides how the
									// viewer is started.
									slideshowIntent.putExtra("idlist", slideshowIdList);
									slideshowIntent.putExtra("slideshow", true);
									// slideshowIntent must already be set at this point, because
									// both the direct launch and onInterstitialHidden read it.
									openViewer();

									alertDialog.dismiss();
								}
							}
						});
					}
				});

				alertDialog.show();
			}
			return true;
		}
		else if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private InterstitialAdWrapper interstitialAd;

	/**
	 * When an interstitial is shown, the viewer is not started here; that happens in
	 * onInterstitialHidden once the ad closes.
	 */
	void openViewer() {
		if (interstitialAd != null && interstitialAd.isReady() && AdHelper.shouldShowInterstitial()) {
			interstitialAd.show(this);
		} else if (slideshowIntent != null) {
			// galleryScreenVisible is cleared before leaving, as finish does. onStop then passes false to
			// AppExitHelper.onHomeKey for this in-app navigation.
			AppExitHelper.galleryScreenVisible=false;
			// A slideshow is started without expecting a result; any other intent is started for a
			// result with request code 43857.
			if (slideshowIntent.getBooleanExtra("slideshow", false)) {
				startActivity(slideshowIntent);
			} else {
				startActivityForResult(slideshowIntent, 43857);
			}
		}
	}

	@Override
	public void onInterstitialLoaded(InterstitialAdWrapper ad) {}

	@Override
	public void onInterstitialFailed(InterstitialAdWrapper ad, InterstitialError error) {}

	@Override
	public void onInterstitialDisplayed(InterstitialAdWrapper ad) {
		AdHelper.markInterstitialShown();
		// The flag is cleared because the ad covers this screen, so the resulting onStop does not
		// count as the user leaving the gallery.
		AppExitHelper.galleryScreenVisible = false;
	}

	@Override
	public void onInterstitialClicked(InterstitialAdWrapper ad) {
		AdHelper.startInterstitialCooldown();
	}

	@Override
	public void onInterstitialHidden(InterstitialAdWrapper ad) {
		// After the ad closes, the viewer is launched in the same two ways that openViewer uses.
		AppExitHelper.galleryScreenVisible=false;
		if (slideshowIntent.getBooleanExtra("slideshow", false)) {
			startActivity(slideshowIntent);
		} else {
			startActivityForResult(slideshowIntent, 43857);
		}
	}

	@Override
	public void onResume() {
		// The ad is loaded on each resume while showing is allowed, so it can be ready by the time
		// openViewer checks isReady.
		if (interstitialAd != null && AdHelper.shouldShowInterstitial())
			interstitialAd.loadAd();
		// secureFlagPref defaults to true, which sets FLAG_SECURE and blocks screenshots and the
		// preview in the recent-apps list.
		if (MainApplication.browserPrefs.getBoolean("secureFlagPref", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		super.onResume();
	}

	@Override
	public void onStart() {
		// The flag is set before the authentication check; if that check fails, finish clears it
		// again.
		AppExitHelper.galleryScreenVisible = true;
		//Check if authenticated
		if (MainActivity.mainInstance==null || !MainActivity.authenticated)
			finish();
		super.onStart();
	}

	@Override
	public void finish() {
		// Overriding finish means every exit path, including the home button and the checks in
		// onCreate and onStart, clears the visibility flag before onStop reads it.
		AppExitHelper.galleryScreenVisible=false;
		super.finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The flag is still true only if the screen stopped without finish or an in-app launch,
		// such as after the home key; runBackgroundPref defaults to false.
		AppExitHelper.onHomeKey(AppExitHelper.galleryScreenVisible, MainApplication.browserPrefs.getBoolean("runBackgroundPref", false));
	}
}
