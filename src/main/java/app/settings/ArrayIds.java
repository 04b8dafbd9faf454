/*
 * Keeps array resource ids as public static int fields. Some hold literal numbers and others are
 * copied from the generated R class. AppearanceSettingsFragment passes themeEntries and
 * themeEntryValues to getStringArray.
 */
package app.settings;

import com.evletro.beaverbrowser.R;

public abstract class ArrayIds {
    public static int id7f030002 = 2130903042;
    public static int id7f030003 = 2130903043;
    public static int id7f030006 = 2130903046;
    public static int id7f030007 = 2130903047;
    /**
     * updateThemeSummary pairs this array with themeEntryValues by index, so the two arrays must
     * list their items in the same order.
     */
    public static int themeEntries = 2130903050;
    public static int themeEntryValues = 2130903051;
    public static int id7f03000c = 2130903052;
    public static int id7f03000d = 2130903053;
    public static int imgLinkEntries = R.array.imgLinkEntries;
    public static int imgLinkValues = R.array.imgLinkValues;
    public static int mobileDesktopEntries = R.array.mobileDesktopEntries;
    public static int mobileDesktopValues = R.array.mobileDesktopValues;
    public static int searchProviderEntries = R.array.searchProviderEntries;
    public static int searchProviderValues = R.array.searchProviderValues;
    public static int userAgents = R.array.userAgents;
}
