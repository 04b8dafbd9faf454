/*
 * Typed page data for the first import page; all behaviour comes from PageData.
 */
package app.data;

/**
 * No answers: the first page of the import wizard.
 */
public class Step1Data extends PageData
{
	public Step1Data(final Runnable changeListener)
	{
		super(changeListener);
	}
}
