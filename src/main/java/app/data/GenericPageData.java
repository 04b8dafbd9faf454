/*
 * Typed page data for a text-only page; all behaviour comes from PageData.
 */
package app.data;

/**
 * No answers: a page of text.
 */
public class GenericPageData extends PageData
{
	public GenericPageData(final Runnable changeListener)
	{
		super(changeListener);
	}
}
