/*
 * Holds a single static int set from a literal, with no R reference.
 */
package app.settings;

public abstract class StyleIds {
    public static int id7f140256 = 2132017750;
}
