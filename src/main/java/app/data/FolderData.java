/*
 * Typed page data for the folder page; all its behaviour comes from PageData.
 */
package app.data;

/**
 * "folderposition" (int) and "folderid" (String): the chosen destination folder.
 */
public class FolderData extends PageData
{
	public FolderData(final Runnable changeListener)
	{
		super(changeListener);
	}
}
