/*
 * Value holder for one bookmark row, with no setters. The shorter constructors delegate to the
 * four-argument one and pass null for the missing url and folder.
 */
package app.model;

/**
 * One bookmark or bookmark folder: its _id, its description (the title), and for a bookmark its
 * url and the id of the folder that holds it (null at the root).
 */
public class BookmarkRecord {
    private String bookmarkId;
    private String title;
    private String url;
    private String folder;

    public BookmarkRecord(String bookmarkId, String title, String url, String folder) {
        this.bookmarkId = bookmarkId;
        this.title = title;
        this.url = url;
        this.folder = folder;
    }

    public BookmarkRecord(String bookmarkId, String title, String url) {
        this(bookmarkId, title, url, null);
    }

    /**
     * Leaves both url and folder null, as used for a folder entry.
     */
    public BookmarkRecord(String bookmarkId, String title) {
        this(bookmarkId, title, null, null);
    }

    /**
     * Null when the record came from a constructor without the folder argument, or was given a
     * null folder.
     */
    public String getBookmarkFolder() {
        return folder;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
