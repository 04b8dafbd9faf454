/*
 * Typed page data for the contact page; all behaviour comes from PageData.
 */
package app.data;

/**
 * "name" and "email" (String): the two text fields of the contact page.
 */
public class ContactData extends PageData
{
	public ContactData(final Runnable changeListener)
	{
		super(changeListener);
	}
}
