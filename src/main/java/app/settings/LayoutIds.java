/*
 * Gathers layout-related ids in public static int fields on an abstract class that has only static
 * members. Thirty fields hold literal numbers and thirty-three copy R.layout entries. All of them
 * are ordinary static fields, assigned once when the class is first loaded. They are not final, so
 * any code that writes one changes it for every later reader.
 */
package app.settings;

import com.evletro.beaverbrowser.R;

public abstract class LayoutIds {
    /**
     * The literal fields carry fixed numbers that do not follow R. Their names are referenced as
     * written, so renaming one breaks each caller that uses the old name.
     */
    public static int id7f0d001c = 2131558428;
    public static int id7f0d001d = 2131558429;
    public static int id7f0d001e = 2131558430;
    public static int id7f0d001f = 2131558431;
    public static int id7f0d0041 = 2131558465;
    public static int id7f0d0042 = 2131558466;
    public static int id7f0d0043 = 2131558467;
    public static int id7f0d0044 = 2131558468;
    public static int id7f0d0045 = 2131558469;
    public static int id7f0d0046 = 2131558470;
    public static int id7f0d0047 = 2131558471;
    public static int id7f0d0048 = 2131558472;
    public static int id7f0d0049 = 2131558473;
    public static int id7f0d004a = 2131558474;
    public static int id7f0d004b = 2131558475;
    public static int id7f0d004d = 2131558477;
    public static int id7f0d004f = 2131558479;
    public static int id7f0d0050 = 2131558480;
    public static int id7f0d0051 = 2131558481;
    public static int id7f0d0052 = 2131558482;
    public static int id7f0d0053 = 2131558483;
    public static int id7f0d0054 = 2131558484;
    public static int id7f0d0055 = 2131558485;
    public static int id7f0d0058 = 2131558488;
    public static int id7f0d0059 = 2131558489;
    public static int id7f0d005a = 2131558490;
    public static int id7f0d005b = 2131558491;
    public static int id7f0d005d = 2131558493;
    public static int id7f0d00c4 = 2131558596;
    public static int id7f0d00ca = 2131558602;
    /**
     * From here on, each field mirrors one R.layout entry and changes whenever the resource build
     * renumbers layouts. Each field name is the layout file name in camel case; for example,
     * action_bar_custom_view becomes actionBarCustomView.
     */
    public static int actionBarCustomView = R.layout.action_bar_custom_view;
    public static int activityMain = R.layout.activity_main;
    /**
     * activityMain and activityMainBottomBar are two separate layout ids, side by side. Nothing in
     * this class chooses between them.
     */
    public static int activityMainBottomBar = R.layout.activity_main_bottom_bar;
    public static int authDialog = R.layout.auth_dialog;
    public static int bookmarkDialog = R.layout.bookmark_dialog;
    public static int bookmarkEntryDialog = R.layout.bookmark_entry_dialog;
    public static int bookmarkStashItem = R.layout.bookmark_stash_item;
    public static int browserFragment = R.layout.browser_fragment;
    public static int browserTab = R.layout.browser_tab;
    public static int changePasswordDialog = R.layout.change_password_dialog;
    public static int cleanupPage = R.layout.cleanup_page;
    public static int contactPage = R.layout.contact_page;
    public static int dialogEditBookmark = R.layout.dialog_edit_bookmark;
    public static int dialogFolderName = R.layout.dialog_folder_name;
    public static int dialogMove = R.layout.dialog_move;
    public static int downloadDialog = R.layout.download_dialog;
    public static int drawerMenuContent = R.layout.drawer_menu_content;
    public static int findDialog = R.layout.find_dialog;
    public static int folderEditDialog = R.layout.folder_edit_dialog;
    public static int folderItem = R.layout.folder_item;
    public static int folderPage = R.layout.folder_page;
    public static int galleryItem = R.layout.gallery_item;
    public static int genericPage = R.layout.generic_page;
    public static int imageItem = R.layout.image_item;
    public static int imageViewerActivity = R.layout.image_viewer_activity;
    public static int longPressMenuItem = R.layout.long_press_menu_item;
    public static int noViewerDialog = R.layout.no_viewer_dialog;
    public static int removeAdsDialog = R.layout.remove_ads_dialog;
    public static int slideshowDialog = R.layout.slideshow_dialog;
    public static int step1Page = R.layout.step1_page;
    public static int step4Page = R.layout.step4_page;
    public static int suggestionItem = R.layout.suggestion_item;
    /**
     * The last R-backed entry; a new layout needs its own field here before callers can reach it
     * through this class.
     */
    public static int wizardActivity = R.layout.wizard_activity;
}
