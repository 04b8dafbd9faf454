package app.settings;

/**
 * Raw resource ids. Each value must equal the id the build assigns to that raw file.
 */
public abstract class RawIds {
    public static int id7f0f0000 = 2131689472;
    public static int id7f0f0001 = 2131689473;
    public static int id7f0f0003 = 2131689475;
    public static int id7f0f0004 = 2131689476;
    public static int id7f0f0005 = 2131689477;
    public static int id7f0f0006 = 2131689478;
}
