/*
 * Static int fields: six set from literal numbers and six copied from R.menu. Each R-backed name
 * is its menu file name in camel case; for example, bookmark_menu becomes bookmarkMenu.
 */
package app.settings;

import com.evletro.beaverbrowser.R;

public abstract class RawIds {
    public static int id7f0f0000 = 2131689472;
    public static int id7f0f0001 = 2131689473;
    public static int id7f0f0003 = 2131689475;
    public static int id7f0f0004 = 2131689476;
    public static int id7f0f0005 = 2131689477;
    public static int id7f0f0006 = 2131689478;
    public static int bookmarkMenu = R.menu.bookmark_menu;
    public static int bookmarkStashActions = R.menu.bookmark_stash_actions;
    public static int galleryActionMode = R.menu.gallery_action_mode;
    public static int galleryMenu = R.menu.gallery_menu;
    public static int imageStashFolderMenu = R.menu.image_stash_folder_menu;
    public static int imageViewerMenu = R.menu.image_viewer_menu;
}
