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

import Z.b_2;
import Z.c_2;

/**
 * Lists image folders from ImageStashFolderProvider and opens a folder's gallery on tap.
 */
public class FolderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks
{

    FolderCursorAdapter adapter;
    private ImageStashFolderActivity activity;

    @Override
    public void Q0()
    {
        super.Q0();
        adapter.clearCache();
        // Loader id 1 matches the one used in p0, so this addresses the same loader.
        H().e(1, null, this);
    }



    @Override
    public void onLoaderReset(c_2 loader)
    {
        // Releases the adapter's hold on the cursor before the loader closes it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(c_2 loader, Object data)
    {
        onFoldersLoaded(loader, (Cursor) data);
    }

    @Override
    public c_2 onCreateLoader(int i, Bundle bundle) {
        // CursorAdapter needs "_id", and the adapter reads "description" for the folder name.
        final String[] projection = {"_id", "description"};
        return new b_2(q(), ImageStashFolderProvider.contentUri, projection, null, null, null);
    }


    public void onFoldersLoaded(c_2 loader, Cursor cursor)
    {
        adapter.swapCursor(cursor);

        if (m0()) {
            a2(true);
        } else {
            c2(true);
        }
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);

        activity = (ImageStashFolderActivity) q();
        setEmptyText("Empty");
        String[] uiBindFrom = {"description"};
        int[] uiBindTo = {IdRes.folderName};
        // Starts with no cursor; rows appear when the loader delivers one.
        setListAdapter(adapter = new FolderCursorAdapter(q(), LayoutIds.folderItem, null, uiBindFrom, uiBindTo,
				2));
        a2(false);

        H().c(1, null, this);

        ListView listView = W1();
        listView.setFitsSystemWindows(true);
        listView.setFocusable(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setFastScrollEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                AppExitHelper.galleryFlag=false;
                Intent intent = new Intent(activity, ImageStashGalleryActivity.class);
                // id is the row's "_id", passed on as a string.
                intent.putExtra("folderid", String.valueOf(id));
                // The name is taken from the row's text view, so it matches what the user saw.
                intent.putExtra("foldername", ((TextView)view.findViewById(IdRes.folderName)).getText());

                startActivity(intent);
            }
        });

        w1(listView);
    }

	

}
