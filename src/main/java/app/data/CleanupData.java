/*
 * Typed page data for the cleanup page; all behaviour comes from PageData.
 */
package app.data;

/**
 * "cleanup" (boolean): delete the original images after the import.
 */
public class CleanupData extends PageData
{
	public CleanupData(final Runnable changeListener)
	{
		super(changeListener);
	}
}
