/*
 * Static int fields: three set from literal numbers and two copied from the animation ids in the
 * generated R class.
 */
package app.settings;

import com.evletro.beaverbrowser.R;

public abstract class AttrIds {
    public static int id7f01002e = 2130772014;
    public static int id7f01002f = 2130772015;
    public static int id7f010030 = 2130772016;
    public static int slideNext = R.anim.slide_next;
    public static int slidePrevious = R.anim.slide_previous;
}
