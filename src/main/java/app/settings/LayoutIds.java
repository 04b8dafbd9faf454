package app.settings;

/**
 * Layout resource ids. Each value must equal the id the build assigns to that layout, or inflating
 * by id loads another layout or fails. The fields are not final.
 */
public abstract class LayoutIds {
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
}
