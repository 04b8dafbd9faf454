/*
 * Shows the images of the gallery activity's current folder in a multi-select grid, and runs bulk
 * delete, move and export on the checked images. A CursorLoader fills imageAdapter from the
 * content provider, and the grid's modal choice mode records checked rows as string ids in
 * selectedIds. Menu actions open a confirmation, folder-choice or directory-picker dialog. Each
 * confirmed action builds progressDialog sized to the selection and starts an AsyncTask that works
 * through the ids off the main thread. When the task ends it dismisses the dialog, then either
 * reloads loader 5 or shows a toast. selectedIds, progressDialog and targetId are shared by the
 * dialogs, the tasks and the grid callbacks, and each new action replaces progressDialog.
 */
package com.evletro.beaverbrowser;

import app.settings.ImageCursorAdapter;
import app.settings.LayoutIds;
import app.settings.RawIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import app.database.AppExitHelper;
import app.database.GifDetector;
import app.database.StorageHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private GridView gridView;
    ImageCursorAdapter imageAdapter;
    /**
     * String ids of the checked grid rows, kept in check order. The multi-choice listener adds and
     * removes them. onCreateActionMode and select-all empty the list, and each task removes ids as
     * it consumes them.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * Holds the same object as this, so the inner task classes can pass the fragment as the loader
     * callbacks.
     */
    private GalleryFragment loaderOwner;
    private ImageStashGalleryActivity galleryActivity;
    /**
     * Created just before a task starts, advanced from onProgressUpdate on the UI thread, and set
     * back to null in onPostExecute.
     */
    public ProgressDialog progressDialog;
    /**
     * Folder id picked in the description dialog. A null value means nothing has been picked, and
     * the Apply button then refuses to start the move.
     */
    private String targetId;

    /**
     * Registered as a field initializer, that is during construction, because the Activity Result
     * API needs registration to happen before the fragment is started.
     */
    public ActivityResultLauncher<Intent> pickDirectoryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            handleResult(result);
        }

        public void handleResult(ActivityResult activityResult) {
            Intent intent;
            // A cancelled picker, or a result with no data Intent, starts nothing and leaves
            // selectedIds untouched.
            if (activityResult.getResultCode() == Activity.RESULT_OK && (intent = activityResult.getData()) != null) {
                Uri data = intent.getData();
                ArrayList<Integer> arrayList = new ArrayList<Integer>();
                // Converts the string ids to ints and empties selectedIds in the same pass, so the
                // selection is already empty when the export starts. Each id must parse as an int,
                // or parseInt throws.
                Iterator<String> it = GalleryFragment.this.selectedIds.iterator();
                while (it.hasNext()) {
                    arrayList.add(Integer.valueOf(Integer.parseInt(it.next())));
                    it.remove();
                }
                GalleryFragment.this.progressDialog = new ProgressDialog(GalleryFragment.this.galleryActivity);
                GalleryFragment.this.progressDialog.setTitle(GalleryFragment.this.getString(StringIds.exportingTitle));
                GalleryFragment.this.progressDialog.setMessage(GalleryFragment.this.getString(StringIds.progressMessage));
                GalleryFragment.this.progressDialog.setIndeterminate(false);
                // The bar runs from 0 to the id count. For example, 4 selected images give a
                // maximum of 4 and one step per saveImage call.
                GalleryFragment.this.progressDialog.setMax(arrayList.size());
                GalleryFragment.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Made non-cancelable, so the dialog only goes away when onPostExecute dismisses
                // it.
                GalleryFragment.this.progressDialog.setCancelable(false);
                GalleryFragment.this.progressDialog.show();
                // Bundles the picked tree Uri and the id list into one ExportRequest, which is the
                // task's only parameter.
                new ExportImagesTask().execute(new ExportRequest(data, arrayList));
            }
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        ((ImageCursorAdapter) this.gridView.getAdapter()).clearCache();
        getLoaderManager().restartLoader(5, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter must let go of the old cursor here, because the loader is about to close it.
        this.imageAdapter.swapCursor(null);
    }

    /**
     * Deletes every selected image inside one database transaction. For each id it removes the
     * row, then the file of the same name in the app folder, and reports progress after each one.
     */
    private class DeleteImagesTask extends AsyncTask<Void, Integer, Integer> {
        private DeleteImagesTask() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int count = 0;
            Iterator<String> it = GalleryFragment.this.selectedIds.iterator();
            MainApplication.database.beginTransaction();
            try {
                while (it.hasNext()) {
                    int next = count + 1;
                    int imageId = Integer.parseInt(it.next());
                    MainApplication.database.deleteImage(imageId);
                    // Image bytes also live in a file named by the bare numeric id inside
                    // StorageHelper's app folder, so both copies are removed.
                    new File(StorageHelper.getAppFolder(GalleryFragment.this.galleryActivity).getAbsolutePath() + "/" + imageId).delete();
                    publishProgress(Integer.valueOf(next));
                    // An id leaves selectedIds only after its row and file are gone, so if a later
                    // step throws, the ids not yet reached stay selected.
                    it.remove();
                    count = next;
                }
                MainApplication.database.markTransactionSuccessful();
                MainApplication.database.endTransaction();
                return Integer.valueOf(count);
            } catch (Throwable th) {
                MainApplication.database.endTransaction();
                throw th;
            }
        }

        /**
         * Runs on the UI thread through onProgressUpdate and sets the bar to the running count,
         * for example 2 after the second image.
         */
        public void publishDeleteProgress(Integer... values) {
            GalleryFragment.this.progressDialog.setProgress(values[0].intValue());
        }

        @Override
        protected void onPostExecute(Integer num) {
            GalleryFragment.this.progressDialog.dismiss();
            GalleryFragment.this.progressDialog = null;
            // The count can only be 0 when selectedIds was empty at the start, because a failure
            // throws instead of returning. With nothing checked, the user therefore sees the
            // deleteFailed toast.
            if (num.intValue() > 0) {
                GalleryFragment.this.selectedIds.clear();
                // loaderOwner is this fragment, set in onCreateView. Loader id 5 is the one
                // created in onActivityCreated.
                GalleryFragment.this.getLoaderManager().restartLoader(5, null, GalleryFragment.this.loaderOwner);
            } else if (!GalleryFragment.this.galleryActivity.isFinishing()) {
                Toast.makeText(GalleryFragment.this.galleryActivity.getApplicationContext(), GalleryFragment.this.getString(StringIds.deleteFailed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            publishDeleteProgress(values);
        }
    }

    public void openDirectoryPicker() {
        // Export opens a system picker and leaves this screen, so galleryScreenVisible is turned off
        // before the launch.
        AppExitHelper.galleryScreenVisible = false;
        // The picker returns a document-tree Uri to pickDirectoryLauncher, where handleResult
        // turns the selection into an export.
        this.pickDirectoryLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
    }

    /**
     * The dialog must exist before the task starts, because onProgressUpdate and onPostExecute
     * write to progressDialog without a null check.
     */
    public void deleteSelected() {
        this.progressDialog = new ProgressDialog(this.galleryActivity);
        this.progressDialog.setTitle(getString(StringIds.deletingTitle));
        this.progressDialog.setMessage(getString(StringIds.progressMessage));
        this.progressDialog.setIndeterminate(false);
        // Sized from the selection as it stands now, before the task begins removing ids.
        this.progressDialog.setMax(this.selectedIds.size());
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        new DeleteImagesTask().execute(new Void[0]);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursorData(loader, cursor);
    }

    /**
     * Calls moveImage for each selected id with the folder stored in targetId, inside one
     * transaction. It keeps the same removal, progress and rollback pattern as the delete task.
     */
    private class UpdateDescriptionTask extends AsyncTask<Void, Integer, Integer> {
        private UpdateDescriptionTask() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int count = 0;
            Iterator<String> it = GalleryFragment.this.selectedIds.iterator();
            MainApplication.database.beginTransaction();
            try {
                while (it.hasNext()) {
                    int next = count + 1;
                    // The id is passed as the original String, and targetId was set by the
                    // description dialog before this task could start.
                    MainApplication.database.moveImage(it.next(), GalleryFragment.this.targetId);
                    publishProgress(Integer.valueOf(next));
                    it.remove();
                    count = next;
                }
                MainApplication.database.markTransactionSuccessful();
                MainApplication.database.endTransaction();
                return Integer.valueOf(count);
            } catch (Throwable th) {
                MainApplication.database.endTransaction();
                throw th;
            }
        }

        public void publishUpdateProgress(Integer... values) {
            GalleryFragment.this.progressDialog.setProgress(values[0].intValue());
        }

        @Override
        protected void onPostExecute(Integer num) {
            GalleryFragment.this.progressDialog.dismiss();
            GalleryFragment.this.progressDialog = null;
            // A count of 0 means the selection was empty, and that case ends in the updateFailed
            // toast.
            if (num.intValue() > 0) {
                GalleryFragment.this.selectedIds.clear();
                GalleryFragment.this.getLoaderManager().restartLoader(5, null, GalleryFragment.this.loaderOwner);
            } else if (!GalleryFragment.this.galleryActivity.isFinishing()) {
                Toast.makeText(GalleryFragment.this.galleryActivity.getApplicationContext(), GalleryFragment.this.getString(StringIds.updateFailed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            publishUpdateProgress(values);
        }
    }

    /**
     * Copies each requested image into the picked directory, one new document per id. It never
     * touches the database rows.
     */
    private class ExportImagesTask extends AsyncTask<Object, Integer, Integer> {
        private ExportImagesTask() {
        }

        @Override
        protected Integer doInBackground(Object... params) {
            int count = 0;
            ExportRequest exportRequest = (ExportRequest) params[0];
            Iterator<Integer> it = exportRequest.ids.iterator();
            // Every id advances the count whether or not a file was written, so the result is the
            // number of ids visited.
            while (it.hasNext()) {
                int next = count + 1;
                // Builds the tree DocumentFile again for each id from the same Uri.
                saveImage(it.next(), DocumentFile.fromTreeUri(GalleryFragment.this.galleryActivity, exportRequest.uri));
                publishProgress(Integer.valueOf(next));
                count = next;
            }
            return Integer.valueOf(count);
        }

        /**
         * Reads the image row and its "image" blob, then writes a new gif or jpeg document into
         * the directory. It only writes when the app-folder file for the id exists and the
         * directory is non-null and writable.
         */
        public void saveImage(int i, DocumentFile directory) {
            Cursor imageCursor = MainApplication.database.getImage(i);
            // Reads the first row of the single-image query without checking whether it exists.
            imageCursor.moveToFirst();
            byte[] blob = imageCursor.getBlob(imageCursor.getColumnIndex("image"));
            imageCursor.close();
            File file = new File(StorageHelper.getAppFolder(GalleryFragment.this.galleryActivity).getAbsolutePath() + "/" + i);
            if (file.exists()) {
                try {
                    byte[] buffer = new byte[1024];
                    if (directory != null && directory.canWrite()) {
                        // Picks the type from the blob bytes: a GIF becomes image/gif with a .gif
                        // suffix, and anything else image/jpeg with a .jpg suffix. The name is
                        // "frost-" plus the current time in milliseconds.
                        DocumentFile exportFile = GifDetector.isGif(blob) ? directory.createFile("image/gif", "frost-" + Calendar.getInstance().getTimeInMillis() + ".gif") : directory.createFile("image/jpeg", "frost-" + Calendar.getInstance().getTimeInMillis() + ".jpg");
                        OutputStream outputStream = GalleryFragment.this.galleryActivity.getContentResolver().openOutputStream(exportFile.getUri());
                        FileInputStream fileInputStream = new FileInputStream(file);
                        try {
                            // The stored blob goes first, followed by the contents of the image file.
                            outputStream.write(blob, 0, blob.length);
                            while (true) {
                                int read = fileInputStream.read(buffer);
                                // A read of 0 or -1 ends the copy once the file is exhausted.
                                if (read <= 0) {
                                    break;
                                } else {
                                    outputStream.write(buffer, 0, read);
                                }
                            }
                        } finally {
                            // The finally block closes both streams even when a write fails
                            // partway through a file.
                            fileInputStream.close();
                            outputStream.close();
                        }
                    }
                } catch (IOException e) {
                }
            }
        }

        public void publishExportProgress(Integer... values) {
            GalleryFragment.this.progressDialog.setProgress(values[0].intValue());
        }

        @Override
        protected void onPostExecute(Integer num) {
            GalleryFragment.this.progressDialog.dismiss();
            GalleryFragment.this.progressDialog = null;
            // Because count is the number of ids visited, the exportDone toast appears whenever
            // the id list was non-empty.
            if (num.intValue() > 0) {
                if (!GalleryFragment.this.galleryActivity.isFinishing()) {
                    Toast.makeText(GalleryFragment.this.galleryActivity.getApplicationContext(), GalleryFragment.this.getString(StringIds.exportDone), Toast.LENGTH_SHORT).show();
                }
            } else if (!GalleryFragment.this.galleryActivity.isFinishing()) {
                Toast.makeText(GalleryFragment.this.galleryActivity.getApplicationContext(), GalleryFragment.this.getString(StringIds.exportFailed), Toast.LENGTH_SHORT).show();
            }
            // By this point selectedIds was already emptied in handleResult. This clear also drops
            // any ids checked during the export.
            GalleryFragment.this.selectedIds.clear();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            publishExportProgress(values);
        }
    }

    /**
     * Carries the picked directory Uri and the int ids from the picker result into
     * ExportImagesTask.
     */
    private class ExportRequest {
        public ArrayList<Integer> ids;
        public Uri uri;

        public ExportRequest(Uri uri, ArrayList<Integer> arrayList) {
            this.uri = uri;
            this.ids = arrayList;
        }
    }

    /**
     * Shows a progress dialog sized to the selection, then runs UpdateDescriptionTask. It is
     * reached only after the description dialog has set targetId.
     */
    public void updateSelectedDescriptions() {
        this.progressDialog = new ProgressDialog(this.galleryActivity);
        this.progressDialog.setTitle(getString(StringIds.updatingTitle));
        this.progressDialog.setMessage(getString(StringIds.progressMessage));
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setMax(this.selectedIds.size());
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        new UpdateDescriptionTask().execute(new Void[0]);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Projects only "_id". The selection string is null and the gallery's folderId travels as
        // the single selection argument, which the provider applies.
        return new CursorLoader(getActivity(), ImageStashGalleryProvider.contentUri, new String[]{"_id"}, null, new String[]{this.galleryActivity.folderId}, null);
    }

    public void swapCursorData(Loader loader, Cursor cursor) {
        this.imageAdapter.swapCursor(cursor);
    }

    public void showDeleteDialog() {
        // Only the positive button starts the deletion, and it acts on selectedIds as they were
        // when the action mode ended.
        new AlertDialog.Builder(this.galleryActivity).setTitle(getString(StringIds.delete)).setMessage(getString(StringIds.deleteConfirmation)).setPositiveButton(StringIds.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                GalleryFragment.this.deleteSelected();
            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    public void showExportDialog() {
        // Confirming leads to the system directory picker. The export itself only starts once the
        // picker returns a Uri.
        new AlertDialog.Builder(this.galleryActivity).setTitle(StringIds.exportTitle).setMessage(StringIds.exportMessage).setPositiveButton(StringIds.chooseDirectory, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                GalleryFragment.this.openDirectoryPicker();
            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    public void showDescriptionDialog() {
        // The folder cursor stays open for as long as the dialog lives, and each of the two
        // buttons closes it.
        final Cursor folderCursor = MainApplication.database.getFolders();
        // Cleared so that a folder chosen in an earlier dialog cannot carry over into this one.
        this.targetId = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.galleryActivity);
        builder.setTitle(getString(StringIds.descriptionDialogTitle));
        // Back or an outside tap cannot dismiss the dialog, so it always ends through a button
        // that closes folderCursor.
        builder.setCancelable(false);
        builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                folderCursor.close();
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(StringIds.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Apply with no folder chosen only shows the noDescriptionSelected toast and
                // leaves the selection as it is.
                if (GalleryFragment.this.targetId != null) {
                    GalleryFragment.this.updateSelectedDescriptions();
                } else {
                    Toast.makeText(GalleryFragment.this.galleryActivity.getApplicationContext(), GalleryFragment.this.getString(StringIds.noDescriptionSelected), Toast.LENGTH_SHORT).show();
                }
                folderCursor.close();
            }
        });
        // Starts with no row checked (-1) and labels each row from the cursor's "description"
        // column.
        builder.setSingleChoiceItems(folderCursor, -1, "description", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Moves the cursor to the tapped row and stores its "_id" as the target folder.
                folderCursor.moveToPosition(i);
                GalleryFragment.this.targetId = folderCursor.getString(folderCursor.getColumnIndex("_id"));
            }
        }).create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Takes the column count from the activity again, so the grid follows its value for the
        // new configuration.
        this.gridView.setNumColumns(this.galleryActivity.getColumnCount());
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The host must be an ImageStashGalleryActivity. Its folderId, column count and viewer
        // launch are used throughout.
        this.galleryActivity = (ImageStashGalleryActivity) getActivity();
        this.gridView.setNumColumns(this.galleryActivity.getColumnCount());
        // Starts with no cursor. The loader's first result arrives through onLoadFinished and
        // swapCursorData.
        ImageCursorAdapter imageCursorAdapter = new ImageCursorAdapter(getActivity(), LayoutIds.galleryItem, null, new String[0], new int[0], 2);
        this.imageAdapter = imageCursorAdapter;
        this.gridView.setAdapter(imageCursorAdapter);
        // A long press starts the action mode below.
        this.gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // initLoader reuses loader 5 if one exists. onResume and the tasks later restart it under
        // the same id.
        getLoaderManager().initLoader(5, null, this);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long j) {
                // Queries the folder's image ids again, separately from the grid's cursor. Index i
                // therefore picks the same image only when both queries order their rows alike.
                Cursor imageCursor = MainApplication.database.getImagesInFolder(GalleryFragment.this.galleryActivity.folderId);
                ArrayList arrayList = new ArrayList();
                imageCursor.moveToFirst();
                while (!imageCursor.isAfterLast()) {
                    arrayList.add(Integer.valueOf(imageCursor.getInt(imageCursor.getColumnIndex("_id"))));
                    imageCursor.moveToNext();
                }
                imageCursor.close();
                // Stores the viewer Intent on the activity with the tapped position and the full
                // id list, then asks the activity to open the viewer.
                GalleryFragment.this.galleryActivity.slideshowIntent = new Intent(GalleryFragment.this.galleryActivity, ImageStashViewerActivity.class);
                GalleryFragment.this.galleryActivity.slideshowIntent.putExtra("position", i);
                GalleryFragment.this.galleryActivity.slideshowIntent.putExtra("idlist", arrayList);
                GalleryFragment.this.galleryActivity.openViewer();
            }
        });
        this.gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public void updateTitle(ActionMode actionMode) {
                // Builds a title such as "3 " followed by the selected string, counted from
                // selectedIds rather than from the grid's own checked count.
                actionMode.setTitle(GalleryFragment.this.selectedIds.size() + " " + GalleryFragment.this.galleryActivity.getString(StringIds.selected));
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                updateTitle(actionMode);
                // Reads the adapter's item at that position as a Cursor to get the row's "_id".
                Cursor cursor = (Cursor) GalleryFragment.this.imageAdapter.getItem(position);
                String imageId = cursor.getString(cursor.getColumnIndex("_id"));
                if (checked) {
                    if (imageId != null) {
                        GalleryFragment.this.selectedIds.add(imageId);
                    }
                } else if (imageId != null) {
                    // imageId is a String, so this is remove(Object), which drops the first equal
                    // id rather than an index.
                    GalleryFragment.this.selectedIds.remove(imageId);
                }
                updateTitle(actionMode);
                // invalidate triggers onPrepareActionMode, which refreshes the title once more.
                actionMode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(RawIds.galleryActionMode, menu);
                // Each new action mode starts from an empty selection list.
                GalleryFragment.this.selectedIds.clear();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                updateTitle(actionMode);
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == ViewIds.actionDelete) {
                    GalleryFragment.this.showDeleteDialog();
                    // onDestroyActionMode does nothing here, so selectedIds survive finish() and
                    // the dialog that was just shown acts on them.
                    actionMode.finish();
                    return true;
                }
                if (itemId == ViewIds.actionDescription) {
                    GalleryFragment.this.showDescriptionDialog();
                    actionMode.finish();
                    return true;
                }
                if (itemId == ViewIds.actionExport) {
                    GalleryFragment.this.showExportDialog();
                    actionMode.finish();
                    return true;
                }
                if (itemId == ViewIds.actionSelectAll) {
                    // Empties the list and then checks every grid position. The grid's choice
                    // handling reports each state change to onItemCheckedStateChanged.
                    GalleryFragment.this.selectedIds.clear();
                    for (int i = 0; i < GalleryFragment.this.gridView.getAdapter().getCount(); i++) {
                        GalleryFragment.this.gridView.setItemChecked(i, true);
                    }
                }
                // Select-all falls through to false, so the action mode stays open.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Set before any task can run, since the tasks pass loaderOwner to restartLoader.
        this.loaderOwner = this;
        this.gridView = new GridView(getActivity());
        this.gridView.setHorizontalSpacing(4);
        // Three columns is only the starting value. onActivityCreated replaces it with the activity's column
        // count.
        this.gridView.setNumColumns(3);
        this.gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        this.gridView.setVerticalSpacing(4);
        this.gridView.setPadding(4, 4, 4, 4);
        this.gridView.setGravity(Gravity.CENTER);
        this.gridView.setFastScrollEnabled(true);
        this.gridView.setFitsSystemWindows(true);
        // The GridView is the whole view of the fragment. The adapter, listeners and final column
        // count are attached in onActivityCreated.
        return this.gridView;
    }
}
