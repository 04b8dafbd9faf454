/*
 * Runs the bookmark folder browser. A list fragment tagged "listviewFrag" fills the content area
 * and loads its rows through loader 1, while this activity keeps navigationStack, whose head is
 * the folder on screen. The folder dialog, the sort dialog and back navigation each change the
 * database, the preferences or the stack first, and then restart loader 1 so the list follows. A
 * chosen bookmark leaves through returnResult, which sets the result and then finishes either at
 * once or after an interstitial closes. The lifecycle hooks keep
 * AppExitHelper.bookmarkScreenVisible in step, so onStop can tell leaving the app apart from this
 * screen closing itself.
 */
package com.evletro.beaverbrowser;

import app.ads.AdHelper;
import app.ads.InterstitialAdWrapper;
import app.ads.InterstitialError;
import app.database.AppExitHelper;
import app.settings.LayoutIds;
import app.settings.RawIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedList;

public class BookmarkStashActivity extends AppCompatActivity implements InterstitialAdWrapper.InterstitialListener {
    /**
     * Folder path as a stack: getFirst() is the folder being shown and later entries are its
     * ancestors, with a null entry for the root level; it is also read as the parent for new
     * folders.
     */
    public LinkedList<String> navigationStack;
    /**
     * Created in onCreate and released in onDestroy; the null checks guard the calls that use it.
     */
    private InterstitialAdWrapper interstitialAd;

    /**
     * Persists the "open in new tab" toggle that returnResult reads later; apply() writes
     * asynchronously.
     */
    private void setOpenBookmarksNewTab(boolean flag) {
        final SharedPreferences.Editor editor = MainApplication.browserPrefs.edit();
        editor.putBoolean("openbookmarksnewtab", flag);
        editor.apply();
    }

    /**
     * One dialog serves both create and rename: a null preFilledTitle inserts a new folder under
     * parent, and any other value renames the folder currently titled preFilledTitle;
     * preFilledName seeds the text field, e.g. onOptionsItemSelected passes ("", null, current
     * head).
     */
    void showFolderDialog(String preFilledName, String preFilledTitle, final String parent) {
        View dialogView = LayoutInflater.from(this).inflate(LayoutIds.bookmarkEntryDialog, null);
        ((EditText) dialogView.findViewById(ViewIds.bookmarkNameInput)).setText(preFilledName);
        // Final copy so the anonymous click listener can capture it.
        final String oldTitle = preFilledTitle;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(preFilledTitle == null ? StringIds.newEntryTitle : StringIds.renameEntryTitle)
                .setView(dialogView)
                .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // Reads the typed name back from the shown dialog rather than from the
                        // inflated view.
                        EditText txtName = ((EditText) ((AlertDialog) dialog).findViewById(ViewIds.bookmarkNameInput));
                        if (txtName.getText() != null) {
                            // No old title means a new entry under the current parent, otherwise a rename
                            if (oldTitle == null) {
                                MainApplication.database.insertBookmarkFolder(txtName.getText().toString(), parent);
                            } else {
                                MainApplication.database.renameBookmarkFolder(oldTitle, txtName.getText().toString());
                            }
                            // Whichever write ran, loader 1 restarts so the list re-queries; this
                            // relies on the fragment having been added under this tag in onCreate.
                            final BookmarkStashFragment fav = ((BookmarkStashFragment) getSupportFragmentManager().findFragmentByTag("listviewFrag"));
                            fav.getLoaderManager().restartLoader(1, null, fav);

                        }
                    }
                }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();


        // Asks for the keyboard before showing so it opens with the dialog, and asks again once
        // the name field has taken focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        if (dialog.findViewById(ViewIds.bookmarkNameInput).requestFocus()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Hands the picked URLs back to the caller as the list extra "url" plus a boolean "openNewTab"
     * taken from the preference, which defaults to false.
     */
    void returnResult(final ArrayList<String> urls) {
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("url", urls);

        if (MainApplication.browserPrefs.getBoolean("openbookmarksnewtab", false) == true) {
            resultIntent.putExtra("openNewTab", true);
        } else {
            resultIntent.putExtra("openNewTab", false);
        }


        // The result is set before any ad, so a later finish from onInterstitialHidden still
        // delivers it.
        setResult(RESULT_OK, resultIntent);
        // The ad is shown only when it is loaded and AdHelper allows it; otherwise the screen
        // closes now, and with an ad the close waits for onInterstitialHidden.
        if (interstitialAd != null && interstitialAd.isReady() && AdHelper.shouldShowInterstitial()) {
            interstitialAd.show(this);
        } else {
            finish();
        }
    }

    /**
     * Preselects the stored "sortbookmarks" value, which defaults to 2, the third option; the
     * label comparison maps the tapped row to 0-3 in list order, e.g. the fourth label stores 3,
     * and loader 1 then restarts to re-sort.
     */
    void showSortDialog() {
        final CharSequence[] items = {getString(StringIds.sortOptionFirst), getString(StringIds.sortOptionSecond), getString(StringIds.sortOptionThird), getString(StringIds.sortOptionFourth)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringIds.sortDialogTitle)
                .setSingleChoiceItems(items, MainApplication.browserPrefs.getInt("sortbookmarks", 2), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        if (items[item].equals(getString(StringIds.sortOptionThird))) {
                            MainApplication.browserPrefs.edit().putInt("sortbookmarks", 2).apply();
                        } else if (items[item].equals(getString(StringIds.sortOptionFourth))) {
                            MainApplication.browserPrefs.edit().putInt("sortbookmarks", 3).apply();
                        } else if (items[item].equals(getString(StringIds.sortOptionFirst))) {
                            MainApplication.browserPrefs.edit().putInt("sortbookmarks", 0).apply();
                        } else if (items[item].equals(getString(StringIds.sortOptionSecond))) {
                            MainApplication.browserPrefs.edit().putInt("sortbookmarks", 1).apply();
                        }
                        BookmarkStashFragment fav = ((BookmarkStashFragment) getSupportFragmentManager().findFragmentByTag("listviewFrag"));
                        fav.getLoaderManager().restartLoader(1, null, fav);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onInterstitialLoaded(InterstitialAdWrapper ad) {
    }

    @Override
    public void onInterstitialDisplayed(InterstitialAdWrapper ad) {
        // Clearing the flag makes the onStop that follows while the ad covers the screen pass
        // false to AppExitHelper.onHomeKey.
        AdHelper.markInterstitialShown();
        AppExitHelper.bookmarkScreenVisible = false;
    }

    @Override
    public void onInterstitialClicked(InterstitialAdWrapper ad) {
        AdHelper.startInterstitialCooldown();
    }

    @Override
    public void onInterstitialHidden(InterstitialAdWrapper ad) {
        // When returnResult showed an ad, finishing is deferred to this point.
        finish();
    }

    @Override
    public void onInterstitialFailed(InterstitialAdWrapper ad, InterstitialError error) {
    }

    /**
     * Every way of closing clears the flag, so a closing screen is not reported as visible in
     * onStop.
     */
    @Override
    public void finish() {
        AppExitHelper.bookmarkScreenVisible = false;
        super.finish();
    }


    @Override
    public void onBackPressed() {

        // More than one entry means a subfolder is open: pop the head, reload the list, and title
        // the bar from the new head, with the root keeping the generic title; e.g. [A, null]
        // becomes [null] and shows bookmarksTitle. At the root, back leaves the activity.
        if (navigationStack.size() > 1) {
            navigationStack.removeFirst();
            BookmarkStashFragment fav = ((BookmarkStashFragment) getSupportFragmentManager().findFragmentByTag("listviewFrag"));
            fav.getLoaderManager().restartLoader(1, null, fav);
            String newTitle = getString(StringIds.bookmarksTitle);
            if (navigationStack.getFirst() != null) {
                newTitle = MainApplication.database.getBookmarkFolderName(navigationStack.getFirst());
            }
            getSupportActionBar().setTitle(newTitle);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // A fresh stack on every create; it is filled either from the saved state or with the root
        // entry below.
        navigationStack = new LinkedList<String>();
        getSupportActionBar().setTitle(StringIds.bookmarksTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A recreated screen goes on in the folder whose rows loader 1 still holds
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("navigationStack") != null) {
            navigationStack.addAll(savedInstanceState.getStringArrayList("navigationStack"));
            if (navigationStack.getFirst() != null) {
                getSupportActionBar().setTitle(MainApplication.database.getBookmarkFolderName(navigationStack.getFirst()));
            }
        }

        interstitialAd = AdHelper.createInterstitial(this);
        // Routes the ad callbacks to the overrides above.
        interstitialAd.setListener(this);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment and the root entry are added only on a first creation; after recreation the
        // fragment manager restores the fragment and the stack comes from the saved state, so
        // adding again would duplicate both.
        if (fm.findFragmentById(android.R.id.content) == null) {
            BookmarkStashFragment bmStore = new BookmarkStashFragment();
            // A null entry stands for the root level
            navigationStack.addFirst(null);
            fm.beginTransaction().add(android.R.id.content, bmStore, "listviewFrag").commit();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because that is the type Bundle stores; a null root entry is
        // kept as it is.
        outState.putStringArrayList("navigationStack", new ArrayList<String>(navigationStack));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(RawIds.bookmarkMenu, menu);
        MenuItem item = menu.findItem(ViewIds.openInNewTabItem);
        // The check mark mirrors the saved preference each time the menu is built.
        item.setChecked(MainApplication.browserPrefs.getBoolean("openbookmarksnewtab", false));

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == ViewIds.addItem) {
            // A new folder goes under the folder on screen, or under the root when the head is
            // null.
            showFolderDialog("", null, navigationStack.getFirst());
            return true;
        }

        if (id == ViewIds.sortItem) {
            showSortDialog();
            return true;
        }
        if (id == ViewIds.openInNewTabItem) {
            // The checked state is flipped here by hand, because menu items are not toggled on
            // their own when tapped.
            item.setChecked(!item.isChecked());
            setOpenBookmarksNewTab(item.isChecked());
            return true;
        }
        if (id == android.R.id.home) {
            // The Up arrow acts like back: one folder level up, or closing at the root.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Preloads an ad only when one may be shown, so returnResult can find it ready.
        if (interstitialAd != null && AdHelper.shouldShowInterstitial()) {
            interstitialAd.loadAd();
        }
        // FLAG_SECURE is on by default and reapplied on every resume, so a changed preference
        // takes effect when the user returns here.
        if (MainApplication.browserPrefs.getBoolean("secureFlagPref", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        // The flag is set before the check; the finish() below clears it again.
        AppExitHelper.bookmarkScreenVisible = true;
        // Close when the main screen is gone or the user has not unlocked the app
        if (MainActivity.mainInstance == null || MainActivity.authenticated == false) {
            this.finish();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The first argument is true only if the screen stopped while still marked visible and not
        // for a configuration change, so it is false after finish() or an interstitial.
        AppExitHelper.onHomeKey(AppExitHelper.bookmarkScreenVisible && !isChangingConfigurations(), MainApplication.browserPrefs.getBoolean("runBackgroundPref", false));
    }


}
