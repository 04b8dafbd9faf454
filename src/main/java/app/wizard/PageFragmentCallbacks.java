package app.wizard;

import app.data.PageData;

public interface PageFragmentCallbacks
{
	/**
	 * Each page casts the result, so the key must map to that page's data type.
	 */
	PageData getStep(final String key);
}
