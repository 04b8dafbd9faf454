package app.theme;

import app.resources.ThemeAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * Theme color helpers.
 */
public abstract class ThemeColors
{
   /** Return a color with its alpha scaled by alpha / 255. **/
   public static int withAlpha(int color, int alpha)
   {
		// Scales the existing alpha with integer math. For example, alpha 200 with 128 gives
		// 200*128/255 = 100.
		int baseAlpha = Color.alpha(color);
		return ColorUtils.setAlphaComponent(color, baseAlpha * alpha / 255);
   }


   public static int getColorOrDefault(Context context, int attr, int defaultColor)
   {
		Integer color = resolveColor(context, attr);
		// A null from resolveColor means the attribute did not resolve, so the default is used.
		return color != null ? color : defaultColor;
   }

   /** Resolve a color by attribute id and name. **/
   public static int getColorByName(Context context, int attr, String name)
   {
		return resolveColorValue(context, ThemeAttributes.resolveNamed(context, attr, name));
   }

   /** Get a themed color by attribute id. */
   public static int getThemeColor(View view, int attr)
   {
		return resolveColorValue(view.getContext(), ThemeAttributes.resolveForView(view, attr));
    }

    /** Get a themed color by attribute id or a default color. */
    public static int getThemeColorOrDefault(View view, int attr, int defaultColor)
    {
		// Resolves through the view's context, not through the view as getThemeColor does.
		return getColorOrDefault(view.getContext(), attr, defaultColor);
	}

   /**
    * Resolve a color attribute, handling both resource references and direct colors.
    *
    * @param context The context
    * @param attr The attribute resource ID to resolve
    * @return The resolved color, or null if not found
    */
   public static Integer resolveColor(Context context, int attr)
   {
		TypedValue typedValue = ThemeAttributes.resolve(context, attr);
		return typedValue != null ? resolveColorValue(context, typedValue) : null;
   }

   /**
    * Resolve a color ColorStateList attribute.
    *
    * @param context The context
    * @param attr The attribute resource ID
    * @return The ColorStateList, or null if not found
    */
   public static ColorStateList getColorStateList(Context context, int attr)
   {
		TypedValue typedValue = ThemeAttributes.resolve(context, attr);
		if(typedValue == null)
			return null;

		// A resource reference wins over data. Direct data of 0 is treated as not found, so it
		// returns null.
		if(typedValue.resourceId != 0)
		// It's a resource reference
			return ContextCompat.getColorStateList(context, typedValue.resourceId);
		else if(typedValue.data != 0)
		// It's a direct color value
			return ColorStateList.valueOf(typedValue.data);

		return null;
	}

   /**
    * Check if a color is light.
    *
    * @param color The color to check
    * @return true if the color is light, false otherwise
    */
   public static boolean isLight(int color)
   {
		// 0 is never light. Otherwise the luminance must be above 0.5.
		return color != 0 && ColorUtils.calculateLuminance(color) > 0.5;
   }

   /**
    * Composite a foreground color over a background color.
    *
    * @param background The background color
    * @param foreground The foreground color (which may have transparency)
    * @return The composited color
    */
	public static int compositeColors(int background, int foreground)
	{
		return ColorUtils.compositeColors(foreground, background);
	}

	public static int blendColors(int background, int foreground, float ratio)
	{
		// ratio scales the foreground's own alpha. For example, 255 with 0.25 rounds 63.75 to 64.
		int overlay = ColorUtils.setAlphaComponent(foreground, Math.round(Color.alpha(foreground) * ratio));
		return compositeColors(background, overlay);
	}

	/** Blend two theme-derived colors. */
	public static int blendThemeColors(View view, int backgroundAttr, int foregroundAttr, float ratio)
	{
		int background = getThemeColor(view, backgroundAttr);
		int foreground = getThemeColor(view, foregroundAttr);
		return blendColors(background, foreground, ratio);
	}

	private static int resolveColorValue(Context context, TypedValue typedValue)
	{
		if(typedValue.resourceId != 0)
			return ContextCompat.getColor(context, typedValue.resourceId);

		// Without a resource id the raw data is returned as the color.
		return typedValue.data;
	}
}
