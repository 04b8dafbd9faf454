/*
 * Shows the image folders through a FolderListFragment tagged listviewFrag and handles folder
 * actions from its context menu and its options menu. Each action writes to
 * MainApplication.database or galleryPrefs and then restarts the fragment's loader 1 so the list
 * reloads. Folder deletion runs on a DeleteFolderTask behind a spinner. The slideshow goes through
 * launchPendingIntent, which shows an interstitial first when one is ready and starts the stored
 * pendingIntent once the ad is hidden. The screen closes itself when MainActivity.mainInstance is
 * null or the user is not authenticated.
 */
package com.evletro.beaverbrowser;

import app.ads.AdHelper;
import app.ads.InterstitialAdWrapper;
import app.ads.InterstitialError;

import app.database.AppExitHelper;
import app.database.DialogHelper;
import app.database.StorageHelper;

import app.filters.DecimalInputFilter;

import app.settings.FolderListFragment;
import app.settings.LayoutIds;
import app.settings.RawIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.evletro.beaverbrowser.wizardpager.ImageStashImportWizardActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists image folders. folderScreenVisible is set true in onStart and cleared before every
 * deliberate navigation. onStop passes its value to AppExitHelper.onHomeKey.
 */
public class ImageStashFolderActivity extends AppCompatActivity implements InterstitialAdWrapper.InterstitialListener {

	/**
	 * Item ids for the folder context menu; as constant variables they can be switch labels in
	 * onContextItemSelected, and they must stay distinct.
	 */
	final int deleteMenuId = 10;
	final int renameMenuId = 20;
	final int setFolderMenuId = 30;

    private InterstitialAdWrapper interstitialAd;
    /**
     * Intent to start after an interstitial, set by the slideshow dialog and read by
     * launchPendingIntent and onInterstitialHidden.
     */
    private Intent pendingIntent;
    /**
     * Spinner shown while DeleteFolderTask runs; dismissed and cleared in onDeleteFinished.
     */
    private ProgressDialog progressDialog;


    @Override
    public void onInterstitialClicked(InterstitialAdWrapper interstitialAdWrapper) {
        // A click on the ad starts AdHelper's cooldown.
        AdHelper.startInterstitialCooldown();
    }

    @Override
    public void onInterstitialFailed(InterstitialAdWrapper interstitialAdWrapper, InterstitialError error) {
    }

    @Override
    public void onInterstitialHidden(InterstitialAdWrapper interstitialAdWrapper) {
		// When launchPendingIntent showed the ad, the slideshow starts only after the ad closes.
		if (pendingIntent != null) {
			AppExitHelper.folderScreenVisible = false;
			startActivity(pendingIntent);
		}
    }

    @Override
    public void onInterstitialLoaded(InterstitialAdWrapper interstitialAdWrapper) {
    }

    @Override
    public void onInterstitialDisplayed(InterstitialAdWrapper interstitialAdWrapper) {
        // The ad covers this screen, so the flag is cleared and the following onStop does not pass
        // true to onHomeKey.
        AdHelper.markInterstitialShown();
		AppExitHelper.folderScreenVisible = false;
    }

	@Override
	public void finish() {
		// Cleared before super so the stop that follows a deliberate close passes false to
		// onHomeKey.
		AppExitHelper.folderScreenVisible = false;
		super.finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// targetView is the long-pressed row; its folderTitle text becomes the menu header.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TextView textView = info.targetView.findViewById(ViewIds.folderTitle); 
		menu.setHeaderTitle(textView.getText());
		menu.add(0, setFolderMenuId, 0, getString(StringIds.setAsDownloadFolder));
		menu.add(0, renameMenuId, 0, getString(StringIds.renameFolder));
		menu.add(0, deleteMenuId, 0, getString(StringIds.deleteFolder));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// menuInfo.id is the adapter row id, which each branch uses as the folder id string.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case deleteMenuId:
			new AlertDialog.Builder(this)
				.setTitle(getString(StringIds.deleteFolderTitle))
				.setMessage(getString(StringIds.deleteFolderMessage))
                .setPositiveButton(StringIds.deleteButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after the user confirms; deleteFolder removes the folder's
						// images and their files as well.
						deleteFolder(String.valueOf(menuInfo.id));
					}
				})
				.setNegativeButton(StringIds.cancel,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();

			return true;
		case renameMenuId:
			TextView folderTitle = menuInfo.targetView.findViewById(ViewIds.folderTitle);
			showFolderEditDialog(folderTitle.getText().toString(), String.valueOf(menuInfo.id));
			return true;
		case setFolderMenuId:
			SharedPreferences galleryPrefs = MainApplication.galleryPrefs;
			// Stores this folder as the download folder, then reloads the list.
			galleryPrefs.edit().putString("downfolderPref", String.valueOf(menuInfo.id)).apply();
			FolderListFragment listFragmentSetDown = (FolderListFragment) getSupportFragmentManager().findFragmentByTag("listviewFrag");
			listFragmentSetDown.getLoaderManager().restartLoader(1, null, listFragmentSetDown);
	        return true;			
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With no main activity instance the screen closes at once, with no transition animation.
		if (MainActivity.mainInstance == null) {
			finish();
			overridePendingTransition(0,0);
		}
        EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(StringIds.imageFoldersTitle);

        interstitialAd = AdHelper.createInterstitial(this);
        interstitialAd.setListener(this);

        // A fragment already in the content area, such as one restored after recreation, is reused
        // instead of adding a second.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			FolderListFragment listFragment = new FolderListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, listFragment, "listviewFrag").commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(RawIds.imageStashFolderMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDestroy() {
        if(interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
		if (id == ViewIds.actionSort) {
			showSortDialog();
			return true;
		}
		if (id == ViewIds.actionImport) {
			// Import is offered only when at least one folder exists; otherwise a message is
			// shown.
			if (MainApplication.database.countFolders() > 0) {
				// Cleared first so leaving for the wizard makes onStop pass false to onHomeKey.
				AppExitHelper.folderScreenVisible = false;
				Intent importIntent = new Intent(getBaseContext(), ImageStashImportWizardActivity.class);
				startActivityForResult(importIntent, 0);
			} else {
                DialogHelper.showMessage(this, StringIds.importUnavailableTitle, this.getString(StringIds.importUnavailableMessage));
			}
			return true;		
		}		
		if (id == ViewIds.actionSlideshow) {
			// A slideshow needs more than one image in the database.
			if (MainApplication.database.countImages() > 1) {
				View view = LayoutInflater.from(this).inflate(LayoutIds.slideshowDialog, null);
				CheckBox checkBoxShuffle = view.findViewById(ViewIds.shuffleCheckBox);
				checkBoxShuffle.setChecked(MainApplication.galleryPrefs.getBoolean("shufflePref", false));
				final EditText editText = view.findViewById(ViewIds.slideshowDelayEdit);
				editText.setText(Float.toString(MainApplication.galleryPrefs.getFloat("slideshowdelayfloatPref", 3.0f)));
				editText.setFilters(new InputFilter[] {new DecimalInputFilter(2, 1)});

				final AlertDialog dialog = new AlertDialog.Builder(this)
					.setView(view)
                    .setTitle(StringIds.slideshowTitle)
					.setPositiveButton(StringIds.startSlideshow, (DialogInterface.OnClickListener) null)
					.setNegativeButton(StringIds.cancel,	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.create();

				// The positive button gets a null listener above and its real handler here, after
				// show, because an AlertDialog button listener dismisses the dialog; this handler
				// leaves the dialog open when the delay is invalid.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface d) {
						Button b = ((AlertDialog)d).getButton(AlertDialog.BUTTON_POSITIVE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								EditText editText = (EditText) dialog.findViewById(ViewIds.slideshowDelayEdit);
								CheckBox checkBoxShuffle = (CheckBox) dialog.findViewById(ViewIds.shuffleCheckBox);
								// -1 stays when parsing fails. Example: 2.5 is saved and the
								// slideshow starts; empty text or 0 keeps the dialog open with
								// nothing saved.
								float slideshowDelay = -1;
								try {	
									slideshowDelay = Float.parseFloat(editText.getText().toString());
								}
								catch (NumberFormatException exception) {
								}
								if (slideshowDelay > 0) {
									MainApplication.galleryPrefs.edit().putFloat("slideshowdelayfloatPref", slideshowDelay).apply();
									MainApplication.galleryPrefs.edit().putBoolean("shufflePref", checkBoxShuffle.isChecked()).apply();

									// Collects every image id in cursor order; the viewer receives
									// the whole list as idlist with slideshow set to true.
									Cursor imageStash = MainApplication.database.getImageIds();
									ArrayList<Integer> idList = new ArrayList<Integer>();
									imageStash.moveToFirst();
									while (!imageStash.isAfterLast()) {
										idList.add(imageStash.getInt(imageStash.getColumnIndex("_id")));
										imageStash.moveToNext();
									}
									imageStash.close();

									pendingIntent = new Intent(getBaseContext(), ImageStashViewerActivity.class);
									pendingIntent.putExtra("idlist", idList);
									pendingIntent.putExtra("slideshow", true);
                                    // If an ad is shown, the viewer starts only when the ad
                                    // closes.
                                    launchPendingIntent();
									dialog.dismiss();
								}
							}
						});
					}
				});
				dialog.show();
			}
			return true;
		}		
		if (id == ViewIds.actionAddFolder) {
			showFolderEditDialog("", null);
			return true;
		}

		if (id==android.R.id.home) {
	        finish();
	        return true;
	    }

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Loads an ad on each resume when AdHelper allows, so launchPendingIntent may find one
		// ready.
		if (interstitialAd != null && AdHelper.shouldShowInterstitial()) {
			interstitialAd.loadAd();
		}
		// allow toggling FLAG_SECURE
		if (MainApplication.browserPrefs.getBoolean("secureFlagPref", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,  WindowManager.LayoutParams.FLAG_SECURE);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		// Set on every start, before the checks; finish() clears it again, so a screen closed here
		// passes false in onStop.
		AppExitHelper.folderScreenVisible = true;
        if (MainActivity.mainInstance == null) {
			finish();
		}
		else if (!MainActivity.authenticated) {
			finish();
		}
        super.onStart();
	}

    @Override
	public void onStop() {
    	super.onStop();
        // Passes true only when the flag is still set and the stop is not from a configuration
        // change such as rotation; runBackgroundPref defaults to false.
        AppExitHelper.onHomeKey(AppExitHelper.folderScreenVisible && !isChangingConfigurations(), MainApplication.browserPrefs.getBoolean("runBackgroundPref", false));
	}
	
	/**
	 * Shows a spinner the user cannot cancel, then deletes on a background thread;
	 * onDeleteFinished dismisses the spinner.
	 */
	public void deleteFolder(String folderId) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(StringIds.deletingFolderTitle));
		progressDialog.setMessage(getString(StringIds.deletingFolderMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressPercentFormat(null);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();

		DeleteFolderTask deleteFolderTask = new DeleteFolderTask();
		deleteFolderTask.execute(folderId);
	}
	
	private class DeleteFolderTask extends AsyncTask<String, Integer, Integer> 
	{
		/**
		 * Runs on the background thread. For each image in the folder it deletes the database row
		 * and the file named by its _id in the app folder, then deletes the folder row.
		 * markTransactionSuccessful is reached only if all of that ran without throwing; the
		 * finally block closes the cursor and ends the transaction either way.
		 */
		protected Integer deleteImages(String... params) {
            Cursor imageCursor = MainApplication.database.getImagesInFolder(params[0]);
			imageCursor.moveToFirst();
			MainApplication.database.beginTransaction();
			try {
				while (!imageCursor.isAfterLast()) {
					int dbImageId = imageCursor.getInt(imageCursor.getColumnIndex("_id"));
					MainApplication.database.deleteImage(dbImageId);

					// The file name is the image's _id. Example: image 42 is stored as 42 inside
					// the app folder.
					File file = new File(StorageHelper.getAppFolder(ImageStashFolderActivity.this.getApplicationContext()).getAbsolutePath() + "/" + imageCursor.getString(imageCursor.getColumnIndex("_id")));
					file.delete();
					imageCursor.moveToNext();
				}
				MainApplication.database.deleteFolder(params[0]);
                MainApplication.database.markTransactionSuccessful();
			}
			finally {
				imageCursor.close();
				MainApplication.database.endTransaction();
			}
			// 0 on completion, the value onDeleteFinished reloads for.
			return 0;
		}

		/**
		 * Runs on the main thread through onPostExecute; reloads the list on result 0.
		 */
		protected void onDeleteFinished(Integer result) {
			progressDialog.dismiss();
			progressDialog = null;
			if (result == 0) {
				FolderListFragment listFragment = (FolderListFragment) getSupportFragmentManager().findFragmentByTag("listviewFrag");
				listFragment.getLoaderManager().restartLoader(1, null, listFragment);
			}
		}

        @Override
        protected Integer doInBackground(String... params) {
			return deleteImages(params);
		}
        @Override
        protected void onPostExecute(Integer result) {
			onDeleteFinished(result);
		}
	}
	
	/**
	 * A null folderId creates a new folder; otherwise that folder is renamed to the entered text.
	 */
	public void showFolderEditDialog(String currentValue, final String folderId) {
		View view = LayoutInflater.from(this).inflate(LayoutIds.folderEditDialog, null);
		final EditText editText = view.findViewById(ViewIds.folderNameEdit);
		editText.setText(currentValue);

		SharedPreferences galleryPrefs = MainApplication.galleryPrefs;
		// downfolderPref defaults to 1, so with no stored choice folder 1 shows as the download
		// folder; a new folder, with a null id, never starts checked.
		if (galleryPrefs.getString("downfolderPref", "1").equals(folderId)) {
			CheckBox checkBoxDown = view.findViewById(ViewIds.downloadFolderCheckBox);
			checkBoxDown.setChecked(true);
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle((folderId == null) ? StringIds.newFolderTitle : StringIds.renameFolder)
			.setView(view)
            .setPositiveButton(StringIds.confirmButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Views are read from the dialog rather than from the outer view variables.
					final AppCompatDialog editDialog = (AlertDialog) dialog;
					EditText editText = editDialog.findViewById(ViewIds.folderNameEdit);
					if (editText.getText() != null) {
						String newFolderId = folderId;
						if (newFolderId == null) {
                            // insertFolder returns the new folder's id, which is needed below to
                            // store it as the download folder.
                            newFolderId = Integer.toString(MainApplication.database.insertFolder(editText.getText().toString()));
                        }
						else {
                            MainApplication.database.renameFolder(newFolderId, editText.getText().toString());
                        }
						CheckBox checkBoxDown = (CheckBox) editDialog.findViewById(ViewIds.downloadFolderCheckBox);
						// Only a checked box writes downfolderPref; an unchecked box leaves the
						// stored folder unchanged.
						if (checkBoxDown.isChecked()) {
							SharedPreferences galleryPrefs = MainApplication.galleryPrefs;
							galleryPrefs.edit().putString("downfolderPref", String.valueOf(newFolderId)).apply();
						}
						FolderListFragment listFragment = (FolderListFragment) getSupportFragmentManager().findFragmentByTag("listviewFrag");
						listFragment.getLoaderManager().restartLoader(1, null, listFragment);
					}						
				}
			})
			.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.create();

		// Soft input is requested both before show and after the name field takes focus, to bring
		// up the keyboard with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
		if (dialog.findViewById(ViewIds.folderNameEdit).requestFocus()) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	void launchPendingIntent()
	{
		// Shows the ad when it is loaded and allowed, and onInterstitialHidden then starts
		// pendingIntent; otherwise the intent starts at once, if set.
		if (interstitialAd != null && interstitialAd.isReady() && AdHelper.shouldShowInterstitial()) {
			interstitialAd.show(this);
		}
		else if (pendingIntent != null) {
			AppExitHelper.folderScreenVisible = false;
			startActivity(pendingIntent);
		}
	}

	void showSortDialog() {

        final CharSequence[] sortLabels = {getString(StringIds.sortOptionFirst), getString(StringIds.sortOptionSecond), getString(StringIds.sortOptionThird), getString(StringIds.sortOptionFourth)};

		SharedPreferences galleryPrefs = MainApplication.galleryPrefs;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(StringIds.sortFoldersTitle);

		// imgfoldersortPref defaults to 1 and marks the current choice by its position.
		builder.setSingleChoiceItems(sortLabels, galleryPrefs.getInt("imgfoldersortPref", 1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// With distinct labels, each maps to its own position (first 0, second 1, third 2,
				// fourth 3), so the stored value matches the index shown checked next time.
				if (sortLabels[which].equals(getString(StringIds.sortOptionThird))) {
					MainApplication.galleryPrefs.edit().putInt("imgfoldersortPref", 2).apply();
					}
				else if (sortLabels[which].equals(getString(StringIds.sortOptionFourth))) {
					MainApplication.galleryPrefs.edit().putInt("imgfoldersortPref", 3).apply();
				}
				else if (sortLabels[which].equals(getString(StringIds.sortOptionFirst))) {
					MainApplication.galleryPrefs.edit().putInt("imgfoldersortPref", 0).apply();
				}
				else if (sortLabels[which].equals(getString(StringIds.sortOptionSecond))) {
					MainApplication.galleryPrefs.edit().putInt("imgfoldersortPref", 1).apply();
				}
				FolderListFragment listFragment = (FolderListFragment) getSupportFragmentManager().findFragmentByTag("listviewFrag");
				listFragment.getLoaderManager().restartLoader(1, null, listFragment);
			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();
	}
}
