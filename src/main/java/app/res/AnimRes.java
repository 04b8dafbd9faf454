/*
 * Holds four public mutable static ints with consecutive values, 2130771999 through 2130772002.
 */
package app.res;

/**
 * Abstract with no abstract methods, so it cannot be created with new; every member is static and
 * is reached through the class name.
 */
public abstract class AnimRes {

   public static int anim_a = 2130771999;

   public static int anim_b = 2130772000;

   public static int anim_c = 2130772001;

   public static int anim_d = 2130772002;

}
