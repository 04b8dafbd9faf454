/*
 * Holds the preferences XML id that both settings fragments pass to setPreferencesFromResource.
 */
package app.settings;

public abstract class ThemeIds {
    public static int preferencesXml = 2132148226;
}
