/*
 * Collects drawable-related ids in public static int fields: fourteen set from literals, followed
 * by eight copied from R.drawable. The class is abstract and has only static members, so it is
 * used through its name and is never instantiated.
 */
package app.settings;

import com.evletro.beaverbrowser.R;

public abstract class DrawableIds {
    public static int id7f080109 = 2131230985;
    public static int id7f08010f = 2131230991;
    public static int id7f080110 = 2131230992;
    public static int id7f080131 = 2131231025;
    public static int id7f080132 = 2131231026;
    public static int id7f080133 = 2131231027;
    public static int id7f08013b = 2131231035;
    public static int id7f08013c = 2131231036;
    public static int id7f080141 = 2131231041;
    public static int id7f080148 = 2131231048;
    public static int id7f080155 = 2131231061;
    public static int id7f080160 = 2131231072;
    public static int id7f0801b9 = 2131231161;
    public static int id7f0801ca = 2131231178;
    /**
     * The R-backed fields take whatever ids the resource build assigns, while the literal fields
     * above keep their numbers no matter how resources change.
     */
    public static int drawerShadowEnd = R.drawable.drawer_shadow_end;
    public static int drawerShadowStart = R.drawable.drawer_shadow_start;
    public static int dropDownBackground = R.drawable.drop_down_background;
    public static int findBarBackground = R.drawable.find_bar_background;
    public static int folderMissing = R.drawable.folder_missing;
    public static int imageMissing = R.drawable.image_missing;
    public static int notificationIcon = R.drawable.notification_icon;
    public static int thumbLoading = R.drawable.thumb_loading;
}
