/*
 * Holds one wizard page's answers in a Bundle that lasts as long as this object, and passes change
 * notices on to a host callback.
 */
package app.data;

import android.os.Bundle;

/**
 * Answers of one wizard page, kept by the host activity and handed to the page through
 * PageFragmentCallbacks.getStep. The page writes into getData() and then calls notifyDataChanged.
 */
public abstract class PageData
{
	/**
	 * Final and returned directly by getData, so callers edit this one Bundle in place.
	 */
	private final Bundle data = new Bundle();
	private final Runnable changeListener;

	/**
	 * @param changeListener run by notifyDataChanged, so the host can refresh its buttons
	 */
	protected PageData(final Runnable changeListener)
	{
		this.changeListener = changeListener;
	}

	public Bundle getData()
	{
		return data;
	}

	public void notifyDataChanged()
	{
		// With a null listener, notifyDataChanged does nothing.
		if (changeListener != null)
			changeListener.run();
	}
}
