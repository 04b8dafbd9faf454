/*
 * Typed page data for the last import page; all behaviour comes from PageData.
 */
package app.data;

/**
 * No answers: the last page of the import wizard.
 */
public class Step4Data extends PageData
{
	public Step4Data(final Runnable changeListener)
	{
		super(changeListener);
	}
}
