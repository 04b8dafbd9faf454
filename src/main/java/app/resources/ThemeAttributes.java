/*
 * Static helpers that look up an attribute in a context's theme, at three levels of strictness.
 * resolve returns null when the attribute is missing. resolveNamed throws with a name the caller
 * gives. resolveForView throws with the view's class name.
 */
package app.resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes to their TypedValue, for ThemeColors.
 */
public final class ThemeAttributes
{
	private ThemeAttributes()
	{
	}

	/** The attribute's value in the context's theme, or null when the theme does not set it. */
	public static TypedValue resolve(Context context, int attr)
	{
		TypedValue typedValue = new TypedValue();
		// resolveAttribute fills typedValue and reports whether the theme has the attribute.
		// Passing true follows references to their final value.
		return context.getTheme().resolveAttribute(attr, typedValue, true) ? typedValue : null;
	}

	/** As resolve, but a missing attribute throws, naming the component that needs it. */
	public static TypedValue resolveNamed(Context context, int attr, String name)
	{
		// Shares resolve's lookup, so both treat a missing attribute the same way.
		TypedValue typedValue = resolve(context, attr);
		if (typedValue == null)
			throw new IllegalArgumentException(name + " needs the theme attribute " + context.getResources().getResourceName(attr));
		return typedValue;
	}

	/** As resolveNamed, in the view's theme, named after the view's class. */
	public static TypedValue resolveForView(View view, int attr)
	{
		// getCanonicalName is null for anonymous view classes, and the message then reads "null
		// needs ...".
		return resolveNamed(view.getContext(), attr, view.getClass().getCanonicalName());
	}
}
