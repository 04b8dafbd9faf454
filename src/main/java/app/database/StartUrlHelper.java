package app.database;

/**
 * Small URL fallback helper.
 * Returns a blank page URL when the given URL is empty.
 */
public abstract class StartUrlHelper {

    /**
     * Null, empty and whitespace-only input all map to an inline blank HTML page. Other input is
     * returned untrimmed.
     */
    public static String nonBlankUrl(String inputUrl) {
        if (inputUrl == null || inputUrl.trim().isEmpty()) {
            return "data:text/html,<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Blank</title></head><body></body></html>";
        }
        return inputUrl;
    }
}
