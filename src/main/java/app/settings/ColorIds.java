/*
 * Static int fields: five literal values and one, tabPressedBackground, taken from the generated
 * R.color class.
 */
package app.settings;

import com.evletro.beaverbrowser.R;

public abstract class ColorIds {
    public static int id7f06003f = 2131099711;
    public static int id7f06033c = 2131100476;
    public static int id7f06033d = 2131100477;
    public static int id7f06033e = 2131100478;
    public static int id7f06033f = 2131100479;
    public static int tabPressedBackground = R.color.tabPressedBackground;
}
