/*
 * Shows one folder's images, chosen by the folderid and foldername intent extras, as a thumbnail
 * grid whose column width follows thumbnailPref. loadImages reopens the image cursor, rebuilds the
 * id list and resets the grid adapter. It runs on create, when selection mode ends and when a
 * started activity returns OK. Selection mode, switched by enterSelectionMode and
 * exitSelectionMode, swaps the slideshow button for a bar of delete, move and export actions that
 * work on selectedItems. The show*Dialog methods ask for confirmation or a target folder, and
 * exportSelected, moveSelected and deleteSelected each start a task behind a progress dialog that
 * cannot be cancelled.
 */
package com.evletro.beaverlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;

import com.evletro.frost.util.ActivityState;
import com.evletro.frost.util.ViewAnimationListener;
import com.evletro.frost.ui.actionmenu.ActionItem;
import com.evletro.frost.ui.actionmenu.ActionMenu;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The picture gallery view. Displays grid of thumbnails for the selected folder.
 */
public class PictureGallery extends Activity {
	
	private String folderId;
	private String folderName;
	GridView gridView;
	private TextView selectedText;
	Boolean selectionMode = false;
	/**
	 * exportSelected sends only its values to the export task. Its size sets the selection text
	 * and the move and delete progress maximums, and it is cleared on entering and leaving
	 * selection mode.
	 */
	Hashtable<Integer, Integer> selectedItems = new Hashtable<Integer, Integer>(); //list of currently selected items
	private View slideshowButton;
	private View orgLayout;
	SharedPreferences preferences;
	/**
	 * The open image cursor; loadImages closes it before replacing it, and finish closes it last.
	 */
	Cursor cursor;
	/**
	 * Every image _id in the folder, in cursor order, rebuilt by each loadImages call.
	 */
	ArrayList<Integer> selectedIds;
	/**
	 * Reset to null each time the move dialog opens, so an earlier choice is not carried over.
	 */
	String targetFolder;
	public ProgressDialog progressDialog;
	ActionMenu actionMenu;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //no tab data, then something's wrong. exit.
        if(TabManager.instance == null) {finish();return;}
        
        setContentView(R.layout.picturegallery);
        
        gridView = (GridView)findViewById(R.id.gridview);
        selectedText = (TextView)findViewById(R.id.gridselectedtext);
        orgLayout = findViewById(R.id.orgLayout);
        preferences = getSharedPreferences("GalleryPreferences", MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras: folderid selects which images load and foldername
        // heads the title.
        folderId  = extras.getString("folderid");
        folderName  = extras.getString("foldername");
        Resources resources = getResources();
        
        //Set gridview appropriately based on settings
        
        if(preferences.getBoolean("thumbnailPref", false)){
        	//Display small size thumbnails
        	gridView.setColumnWidth(resources.getDimensionPixelSize(R.dimen.thumbnail_size_small));
        }
        else{
        	//Display normal size thumbnails
        	gridView.setColumnWidth(resources.getDimensionPixelSize(R.dimen.thumbnail_size));
        }
        gridView.setFastScrollEnabled(true);
        
        loadImages(); //Load images from database
        gridView.setOnItemClickListener(new ImageClickListener(PictureGallery.this));
        gridView.setOnItemLongClickListener(new ImageLongClickListener(PictureGallery.this));
        slideshowButton = findViewById(R.id.galleryActionBar_slideshow);
        slideshowButton.setOnClickListener(new SlideshowClickListener(PictureGallery.this));
        
      //setup Action item
        ActionItem invertItem 	= new ActionItem(4, getString(R.string.invert), getResources().getDrawable(R.drawable.ic_action_invert));
        ActionItem allItem 		= new ActionItem(5, getString(R.string.all), getResources().getDrawable(R.drawable.ic_action_all));
        ActionItem noneItem 	= new ActionItem(6, getString(R.string.none), getResources().getDrawable(R.drawable.ic_action_none));
        
        //create the action menu
        actionMenu = new ActionMenu(this);
        
        actionMenu.addActionItem(allItem);
        actionMenu.addActionItem(noneItem);
        actionMenu.addActionItem(invertItem);
        
        //Set listener for action item clicked
        actionMenu.setOnActionItemClickListener(new ActionMenuListener(this));
        
        //Set listener on dismiss event
        actionMenu.setOnDismissListener(new ActionMenuCloseListener(this));
        
    	findViewById(R.id.orgSelect).setOnClickListener(new SelectToggleListener(PictureGallery.this));
        findViewById(R.id.galleryActionBar_delete).setOnClickListener(new DeleteClickListener(PictureGallery.this));
        findViewById(R.id.galleryActionBar_move).setOnClickListener(new MoveClickListener(PictureGallery.this));
        findViewById(R.id.galleryActionBar_export).setOnClickListener(new ExportClickListener(PictureGallery.this));
    }
    
    public final void enterSelectionMode(Boolean fastMode){
    	// Does nothing if already selecting, so a second call cannot wipe the current picks.
    	if (selectionMode == false){
    		slideshowButton.setVisibility(View.GONE);
    		selectionMode = true;
    		selectedItems.clear();
    		selectedText.setVisibility(View.VISIBLE);
    		orgLayout.setVisibility(View.VISIBLE);
    	    // fastMode shows the bar at once; otherwise it slides up from the bottom.
    	    if (fastMode == false){
    	    	//Slide up animation for org options
    	    	Animation slidefromBottomAnim = AnimationUtils.loadAnimation(PictureGallery.this, R.anim.slide_from_bottom);
    	    	slidefromBottomAnim.setAnimationListener(new ViewAnimationListener(orgLayout, false));
    	    	orgLayout.startAnimation(slidefromBottomAnim);
    	    }
    	    // The count starts at 0 because the selection was just cleared.
    	    updateSelectionCount();
    	}
    }
    
    public final void exitSelectionMode(Boolean fastMode){
    	slideshowButton.setVisibility(View.VISIBLE);
    	// fastMode hides the bar at once through the same view as orgLayout; otherwise it slides
    	// down.
    	if(fastMode == true) findViewById(R.id.orgLayout).setVisibility(View.GONE);
        else {
            orgLayout.clearAnimation(); //Clear existing slide up animation, if any
            //Slide down animation for org options
            Animation slidefromBottomAnim = AnimationUtils.loadAnimation(PictureGallery.this, R.anim.slide_to_bottom);
            slidefromBottomAnim.setAnimationListener(new ViewAnimationListener(orgLayout, true));
            orgLayout.startAnimation(slidefromBottomAnim);
        }
    	selectedText.setVisibility(View.GONE);
    	// firstvisible is read just before the loop and does not change during it, so the index
    	// reduces to i. With 9 children, children 0 to 8 are reset, and the loop stops early at
    	// the first null child.
    	int firstvisible = gridView.getFirstVisiblePosition();
    	for(int i = 0;i<gridView.getChildCount() && gridView.getChildAt(firstvisible-gridView.getFirstVisiblePosition()+i) != null;i++){
    		gridView.getChildAt(firstvisible-gridView.getFirstVisiblePosition()+i).setBackgroundResource(0); //Revert to default bg
    	}
    	selectedItems.clear();
    	selectionMode = false;
    	// Reloading rebuilds the adapter so the cells are recreated after selectedItems was
    	// cleared.
    	loadImages();
    }
    
    //Refreshes the gallery when a started activity returns OK
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Only the result code is checked, so any request that ends with RESULT_OK reloads the
    	// grid.
    	if(resultCode == RESULT_OK)
    		loadImages();
    }
    
    public final void updateSelectionCount(){
    	// For example, three picks show 3 followed by the selected string.
    	selectedText.setText(selectedItems.size()+ " " + getString(R.string.selected));
    }
    
    /**
     * Closes and replaces the cursor field. For an empty folder the list stays empty and the title reads
     * "name - 0 items".
     */
    private void loadImages(){
    	if(cursor != null) cursor.close();
    	cursor = TabManager.sessionStore.getImages(folderId);
		// The id list is rebuilt from scratch, so ids of images no longer in the folder drop out.
		selectedIds = new ArrayList<Integer>();
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		selectedIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
    		cursor.moveToNext();
    	}
    	
    	gridView.setAdapter(null); //Flush existing data, if any
    	gridView.setAdapter(new ImageGridAdapter(PictureGallery.this, PictureGallery.this));
    	TextView tv = (TextView)findViewById(R.id.galleryTitleBarText);
        // getCount gives the row count even after the loop moved past the end. With 12 rows in
        // "Trips" the title reads "Trips - 12" followed by the items string.
        tv.setText(folderName + " - " + cursor.getCount() + " " + getString(R.string.items));
    }
    
    //---Configuration changes---
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);        
    }
    
    @Override
    public boolean onSearchRequested() {
        return false;
    }
    
    //Exit selection mode before exiting gallery
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves selection mode with the slide-down animation; a second back then falls
        // through to the normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && selectionMode == true) {
            exitSelectionMode(false);
            return true; //need to return true, else finish() will be called
        }
        else return super.onKeyDown(keyCode, event);
    }
    
    //---Activity State Handling---
    @Override
    protected void onStart() {
        // The flag is set before super.onStart, and finish clears it before super.finish. After
        // finish, onStop therefore reports false; when the gallery is only hidden, it reports
        // true.
        ActivityState.pictureGalleryActive = true;
        super.onStart();
    }
    @Override
    public void finish() {
        ActivityState.pictureGalleryActive = false;
        if(cursor != null) cursor.close();
        super.finish();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // This local shadows the preferences field and reads "BrowserPreferences" rather than
        // "GalleryPreferences".
        SharedPreferences preferences = this.getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
        Boolean allowBackgroundService = preferences.getBoolean("runBackgroundPref", false);
        ActivityState.updateBackgroundService(ActivityState.pictureGalleryActive, allowBackgroundService);
    }
    

    
    //Shows confirmation dialog before exporting images
    public final void showExportDialog(){
    	View copydialog = LayoutInflater.from(this).inflate(R.layout.export_dialog, null);
    	
    	//Set the package name in the copy paste textview
	    final TextView tv = (TextView)copydialog.findViewById(R.id.exapppackagename);
	    // Appends the package name and a slash to the layout text, as the import screen does.
	    tv.setText(tv.getText() + this.getPackageName() + "/");
	    
    	AlertDialog ad = new AlertDialog.Builder(this).setTitle(R.string.imageexport).setView(copydialog).setPositiveButton(R.string.ok, new ExportConfirmListener(PictureGallery.this)).setNegativeButton(R.string.cancel, new ExportCancelListener(PictureGallery.this)).create();
    	ad.show();
    }
    
    //Initiates the image export
    public final void exportSelected(){
    	// A local list that shadows the selectedIds field. It holds the values of selectedItems in
    	// the Hashtable's enumeration order, which is unspecified.
    	ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    	Enumeration<Integer> e = selectedItems.keys();
    	while(e.hasMoreElements()){
    		selectedIds.add(selectedItems.get(e.nextElement()));
    	}
    	progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.exportingimgs));
		progressDialog.setMessage(getString(R.string.dontclose));
		progressDialog.setIndeterminate(false);
		// One progress step per image, so five picks give a maximum of 5.
		progressDialog.setMax(selectedIds.size());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new ExportImagesTask(PictureGallery.this).execute(selectedIds);
    }
    
    public final void showMoveDialog(){
    	// One folder cursor backs the choice list and is handed to both button listeners and to
    	// the choice listener.
    	Cursor c = TabManager.sessionStore.getFolders();
    	targetFolder = null;
		AlertDialog.Builder ad = new AlertDialog.Builder(PictureGallery.this);
		ad.setTitle(getString(R.string.movetofolder));
		// Not cancelable, so back cannot close it; it ends through OK or Cancel.
		ad.setCancelable(false);
		ad.setNegativeButton(R.string.cancel, new MoveCancelListener(PictureGallery.this, c));
		ad.setPositiveButton(R.string.ok, new MoveConfirmListener(PictureGallery.this, c));
		// -1 leaves no folder checked at first, and the description column supplies each row's
		// label.
		ad.setSingleChoiceItems(c, -1, "description", new FolderChoiceListener(PictureGallery.this, c)).create().show();
    }
    
    //Initiates the image move to other folder
    public final void moveSelected(){
    	progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.movingimgs));
		progressDialog.setMessage(getString(R.string.dontclose));
		progressDialog.setIndeterminate(false);
		// The maximum is the selection size; execute gets no arguments, and the task is given only
		// this activity.
		progressDialog.setMax(selectedItems.size());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new MoveImagesTask(PictureGallery.this).execute();
    }
    
    //Shows confirmation dialog before deleting images
    public final void showDeleteDialog(){
    	AlertDialog ad = new AlertDialog.Builder(this).setTitle(getString(R.string.deleteimage)).setMessage(getString(R.string.imgdelconfirm)).setPositiveButton(R.string.ok, new DeleteConfirmListener(PictureGallery.this)).setNegativeButton(R.string.cancel, new DeleteCancelListener(PictureGallery.this)).create();
    	ad.show();
    }
    
    //Initiates the image delete
    public final void deleteSelected(){
    	progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.deletingimgs));
		progressDialog.setMessage(getString(R.string.dontclose));
		progressDialog.setIndeterminate(false);
		// As with move, there is one step per selected image, and the task is given only this
		// activity.
		progressDialog.setMax(selectedItems.size());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new DeleteImagesTask(PictureGallery.this).execute();
    }
    
}
