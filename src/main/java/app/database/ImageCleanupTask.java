package app.database;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.evletro.beaverbrowser.MainApplication;

import app.settings.StringIds;
import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

/**
 * Imports the images of a folder tree into the database.
 */
public class ImageCleanupTask extends ImageSaveTask
{

	/**
	 * Holds file names and messages shown to the user after the run. It is created anew in each
	 * doInBackground and stays null before that, which is why showResult checks it.
	 */
	private ArrayList<String> errors;
	private AppCompatActivity activity;

	public ImageCleanupTask(ProgressDialog imgClnDialog, AppCompatActivity activity)
	{
		// Call ancestor constructor
		super(imgClnDialog, activity);

		this.activity = activity;

	}

	/**
	 * Delete the files still in the list
	 * @param lst the list of items
	 * @return false if any file could not be deleted
	 */
	private Boolean allValid(ArrayList<DocumentFile> lst)
	{
		// A path that is no longer a file, because it is already deleted or missing, counts as
		// valid. Only a file that still exists and fails to delete makes the result false. An
		// empty list gives true.
		Boolean valid = true;
		for (DocumentFile pa : lst)
			if (pa.isFile() && !pa.delete())
				valid = false;
		return valid;
	}

	/**
	 * Enumerate over list of entries into two separate tables
	 * @param dirListing folder listing
	 * @return Map of tables
	 */
	private Map<String, ArrayList<DocumentFile>> collectEntries(DocumentFile[] dirListing)
	{
		// create map of entries
		Map<String, ArrayList<DocumentFile>> mapTemp = new HashMap<>();

		// folders found in the listing
		ArrayList<DocumentFile> arrFolder = new ArrayList<DocumentFile>();

		// create array of image files
		ArrayList<DocumentFile> arrFile = new ArrayList<DocumentFile>();

		// Sort the listing into folders and image files
		for (DocumentFile pf : dirListing)
		{
			// Recurses into every subfolder. Each folder is listed before its own subfolders, and
			// files from the whole tree end up in one flat list.
			if (pf.isDirectory()) 
			{ 
    			arrFolder.add(pf);
    			Map<String, ArrayList<DocumentFile>> subEntries = collectEntries(pf.listFiles());
    			arrFolder.addAll(subEntries.get("folders"));
    			arrFile.addAll(subEntries.get("files"));
			}
			else if (pf.isFile())
			{
				// Only these four exact MIME strings are imported. Other types, or a null type,
				// are silently left out.
				if (Objects.equals(pf.getType(), "image/jpg") ||
						Objects.equals(pf.getType(),"image/jpeg") ||
						Objects.equals(pf.getType(),"image/gif") ||
						Objects.equals(pf.getType(),"image/png") )
				{
    				arrFile.add(pf);
				}
			}
		}

		// Callers read these two keys back with unchecked casts, so the key names must match on
		// both sides.
		mapTemp.put("folders", arrFolder);
		mapTemp.put("files", arrFile);	
		return mapTemp;
	}

	public void clearDialog()
	{ 
		progressDialog = null; 
	}

    @Override
    protected Integer doInBackground(Object... params)
    {
		// Counts files that reached the end of the loop, including those logged with code 2, and
		// numbers the progress title from 1.
		int count = 0;

		// Retrieve params
		Boolean removeCopiedImages = (Boolean) params[0];
		String destinationFolderID = params[1].toString();
		DocumentFile sourceFolder = (DocumentFile) params[2]; 

		// create array of all image files
		ArrayList<DocumentFile> collectedFiles = new ArrayList<DocumentFile>();
		ArrayList<DocumentFile> collectedFolders = new ArrayList<DocumentFile>();
		Map<String, ArrayList<DocumentFile>> mapTemp = collectEntries(sourceFolder.listFiles());

		collectedFolders.addAll(mapTemp.get("folders"));
		collectedFiles.addAll(mapTemp.get("files"));

		mapTemp.clear();

		int total = collectedFiles.size(); 

		errors = new ArrayList<String>();

		// Files left in place with code 2: they were never imported, so they are not deleted
		ArrayList<DocumentFile> notImported = new ArrayList<DocumentFile>();

		// Keyed by the bare parent folder name, not its path. Two subfolders with the same name
		// anywhere in the tree share one created folder.
		Hashtable<String, String> folderMapping = null; 

		if (total > 0) // If there are files to import
		{

			// Sort files by name
			Collections.sort(collectedFiles, new Comparator<DocumentFile>(){

				public int compareByName(DocumentFile o1, DocumentFile o2) 
				{ 
					return o1.getName().compareTo(o2.getName()); 
				}

				@Override
				public int compare(DocumentFile arg0, DocumentFile arg1)
				{
					return compareByName(arg0, arg1);
				}
			});

			// Keep the folder structure: map source folder names to created folder ids
			folderMapping = new Hashtable<>();

			// for each file, save it to the DB
			for (DocumentFile pa : collectedFiles)
			{
				if (".".equals(pa.getName()) || "..".equals(pa.getName())) continue;

				// One transaction per file. Every path below ends it exactly once.
				MainApplication.database.beginTransaction();

				// Source folder whose mapping was added while importing this file
				String newFolderName = null;
				int exitCode;
				try
				{
					InputStream is = activity.getContentResolver().openInputStream(pa.getUri());
					// Progress max is in kB. For example, 2,500,000 bytes gives a max of 2500.
					int fileSize = (int) pa.length();

					// reset progress meter if we know max value 
					if (fileSize > 0)
					{
						progressDialog.setProgressNumberFormat("%1d kB / %2d kB");
					    progressDialog.setMax(fileSize / 1000);
					}
					else
					{
					    // Size unknown: null formats hide the number and percent text.
					    progressDialog.setProgressNumberFormat(null);
					    progressDialog.setProgressPercentFormat(null);
					}

					// update the progress title
					publishProgress(new Integer[]{count + 1, total});
					
					//check if folder mapping is needed
					String destFolderId;
					// Files directly in the source folder go to the given destination. Deeper
					// files go to the folder created for their parent's name.
					if (pa.getParentFile().equals(sourceFolder))
					{
						destFolderId = destinationFolderID;	// this is just root
					}
					else
					{
						String sourceFolderName = pa.getParentFile().getName();
						if (!folderMapping.containsKey(sourceFolderName))
						{
							folderMapping.put(sourceFolderName,
									Integer.toString(MainApplication.database.insertFolder(sourceFolderName)));
							newFolderName = sourceFolderName;
						}
						destFolderId = folderMapping.get(sourceFolderName);
					}

					// go do the import into the db
					if(pa.getName().toLowerCase().endsWith(".gif"))
				    	exitCode = this.saveImageStream(is, destFolderId, fileSize);
					else
						exitCode = this.saveScaledImage(is, destFolderId, fileSize);
				}	
				catch (IOException ioe)
				{
					// The folder was created inside this file's transaction, which ends here
					// without being marked successful. Dropping the mapping makes the next file
					// from that folder create it again.
					if (newFolderName != null)
						folderMapping.remove(newFolderName);

					MainApplication.database.endTransaction();
			        errors.add(pa.getName());
					errors.add(ioe.getMessage());
					// An I/O error stops the whole run. Files imported earlier stay imported and
					// may already be deleted.
					return 3;
				}
				catch (OutOfMemoryError e) 
				{
					if (newFolderName != null)
						folderMapping.remove(newFolderName);

					MainApplication.database.endTransaction();
					// Out of memory stops the run without adding an error line.
					System.gc();
					return 1;
				}

			    // Code 2 is logged and the loop goes on. Any other non-zero code ends the run with
			    // that code.
			    if (exitCode != 0)
			    {
					if (newFolderName != null)
						folderMapping.remove(newFolderName);

					MainApplication.database.endTransaction();
					errors.add(pa.getName());

					// Code 2 is only logged, the import goes on
					if (exitCode != 2)
						return exitCode;
					notImported.add(pa);
				}
				else
				{
					MainApplication.database.markTransactionSuccessful();
					MainApplication.database.endTransaction();
				}

				// delete the source file if directed
				if (removeCopiedImages && 
					exitCode != 2 )
				{
					// The delete result is not checked here. allValid checks it after the loop.
					pa.delete();
				}

			   	count++;

			} // for each file

			if (removeCopiedImages) // we were told to delete, so every file must be gone now
			{
				// Files left in place above because of code 2 are kept.
				collectedFiles.removeAll(notImported);
				if (!allValid(collectedFiles))
				{
					errors.add(this.activity.getString(StringIds.cleanupIncomplete));
				}
			}
			// Returns 0 even when some files were logged. Those reach the user through errors.
			return 0;
		}
		else 
		{
			return 4; // no files to import
		}
    }


    protected void showResult(Integer result)
    {
	if (progressDialog.isShowing())
	    progressDialog.dismiss();

	String usrMsg = "";

	if (errors != null)
	{
		for (String line : errors)
			usrMsg = usrMsg + "\n" + line;

		// With no errors the message stays empty, so the completion text is shown unchanged.
		if (!usrMsg.equals(""))
			usrMsg = "There was an issue importing the following: " + usrMsg;
	}

	// Codes 1, 5 and 4 use the ThenFinish helpers. Codes 3, 2 and 0 show a titled message. Any
	// other code shows nothing.
	switch(result)
	{
		case 1:
		{
        	DialogHelper.showTitledMessageThenFinish(
		    this.activity,
		    this.activity.getString(StringIds.errorTitle) + ": " + this.activity.getString(StringIds.outOfMemory),
		    usrMsg,
		    true
		);
		}
		break;
		case 5: {
            		DialogHelper.showTitledMessageThenFinish(
                    this.activity,
                    this.activity.getString(StringIds.errorTitle) + ": " + this.activity.getString(StringIds.saveFailed),
                    usrMsg,
                    true
            );
			}
			break;
		case 4:
		{
			DialogHelper.showMessageThenFinish(
			this.activity, 
			this.activity.getString(StringIds.noImagesFound),
			true
			);
		}
		break;
		case 3:
		{
        	DialogHelper.showTitledMessage(
		    this.activity,
		    StringIds.errorTitle,
		    usrMsg,
		    true
		);
		}
		break;
		case 2:
		{
        	DialogHelper.showTitledMessage(
		    this.activity,
		    StringIds.errorTitle,
		    usrMsg,
		    true
		);
		}
		break;
		case 0:
		{
		DialogHelper.showTitledMessage(
		this.activity,
		StringIds.importCompleteTitle,
		this.activity.getString(StringIds.importCompleteMessage) + usrMsg,
		true
		);
		}
		break;
		default:
			break;
	}
	// Drops the dialog reference, which is why updateTitle checks for null.
	clearDialog();
    }

	/** Update the progress dialog title. */
	public void updateTitle(Integer... progress)
	{
		if (progressDialog != null)
		{
			// progress[0] is the 1-based file number and progress[1] the total, for example
			// "3/10".
			progressDialog.setTitle(
				this.activity.getString(StringIds.importingTitle) + " " + 
				progress[0].toString() + "/" + 
				progress[1].toString());
		}
	}

	@Override
    protected void onPostExecute(Object result)
    {
		// Simply call the Integer version!
		this.showResult( (Integer) result );
    }
    
	@Override
	public void onProgressUpdate(Object[] progress)
	{
		// Simply call the Integer version!
		this.updateTitle( (Integer[]) progress );
	}    
}
