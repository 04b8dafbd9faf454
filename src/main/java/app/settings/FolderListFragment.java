/*
 * Lists image folders from ImageStashFolderProvider through a CursorLoader and opens the gallery
 * for the tapped folder. onActivityCreated builds the adapter with no cursor, hides the list and
 * starts loader 1. onLoadFinished swaps in the cursor and shows the list, and onLoaderReset
 * detaches it. onResume clears the thumbnail cache and restarts the loader, so thumbnails and
 * counts are reloaded whenever the screen returns.
 */
package app.settings;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import app.database.AppExitHelper;

import com.evletro.beaverbrowser.ImageStashFolderActivity;
import com.evletro.beaverbrowser.ImageStashFolderProvider;
import com.evletro.beaverbrowser.ImageStashGalleryActivity;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class FolderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    FolderCursorAdapter adapter;
    private ImageStashFolderActivity activity;

    @Override
    public void onResume()
    {
        super.onResume();
        // adapter is created in onActivityCreated, which runs before onResume, so it is already
        // set here.
        adapter.clearCache();
        // Loader id 1 matches the one used in onActivityCreated, so this addresses the same loader.
        getLoaderManager().restartLoader(1, null, this);
    }



    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor before the loader's cursor becomes invalid.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        onFoldersLoaded(loader, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        final String[] projection = {"_id", "description"};
        // Only _id and description are queried: CursorAdapter needs _id for row ids, and the
        // adapter reads description for titles.
        return new CursorLoader(getActivity(), ImageStashFolderProvider.contentUri, projection, null, null, null);
    }


    public void onFoldersLoaded(Loader loader, Cursor cursor)
    {
        // swapCursor leaves the old cursor open, since the loader owns and closes its cursors.
        adapter.swapCursor(cursor);

        // Animates the list in only when the fragment is already resumed; otherwise the list
        // appears at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (ImageStashFolderActivity) getActivity();
        setEmptyText("Empty");
        String[] uiBindFrom = {"description"};
        int[] uiBindTo = {ViewIds.folderTitle};
        // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, and the cursor stays null until
        // the loader delivers one.
        setListAdapter(adapter = new FolderCursorAdapter(getActivity(), LayoutIds.folderItem, null, uiBindFrom, uiBindTo,
				2));
        setListShown(false);

        getLoaderManager().initLoader(1, null, this);

        ListView listView = getListView();
        listView.setFitsSystemWindows(true);
        listView.setFocusable(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setFastScrollEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // The gallery receives the row id, which is the folder's _id, as a string, along
                // with the title text currently shown in the tapped row.
                AppExitHelper.folderScreenVisible=false;
                Intent intent = new Intent(activity, ImageStashGalleryActivity.class);
                intent.putExtra("folderid", String.valueOf(id));
                intent.putExtra("foldername", ((TextView)view.findViewById(ViewIds.folderTitle)).getText());

                startActivity(intent);
            }
        });

        registerForContextMenu(listView);
    }

	

}
