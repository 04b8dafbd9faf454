/*
 * Pairs int arrays with index fields that point into them. This is the layout that a TypedArray
 * from obtainStyledAttributes follows: element i of an array is read at index i of the TypedArray.
 * Two arrays hold literal numbers, and CircleProgress comes from R.styleable.
 */
package app.settings;

import com.evletro.beaverbrowser.R;

public abstract class StyleableIds {
    public static int[] styleableAttrs = {2130968779, 2130968818, 2130969385, 2130969499, 2130969529, 2130969532};
    /**
     * The named indexes cover positions 0, 1, 2, 4 and 5 of the six-element styleableAttrs;
     * position 3 has no named index.
     */
    public static int styleableAttrs_themePrefFooter = 0;
    public static int styleableAttrs_themePrefIconForegroundColor = 1;
    public static int styleableAttrs_themePrefIconForegroundColorMono = 2;
    public static int styleableAttrs_themePrefListBackgroundColor = 4;
    public static int styleableAttrs_themePrefListTextColor = 5;
    public static int[] styleableItems = {2130969533, 2130969534, 2130969535, 2130969536, 2130969537, 2130969538, 2130969539,
            2130969540, 2130969541, 2130969542, 2130969543};
    /**
     * The eleven index fields map one to one onto the eleven entries of styleableItems, at
     * positions 0 through 10.
     */
    public static int styleableItems_7f0403bd = 0;
    public static int styleableItems_7f0403be = 1;
    public static int styleableItems_7f0403bf = 2;
    public static int styleableItems_7f0403c0 = 3;
    public static int styleableItems_7f0403c1 = 4;
    public static int styleableItems_7f0403c2 = 5;
    public static int styleableItems_7f0403c3 = 6;
    public static int styleableItems_7f0403c4 = 7;
    public static int styleableItems_7f0403c5 = 8;
    public static int styleableItems_7f0403c6 = 9;
    public static int styleableItems_7f0403c7 = 10;
    /**
     * Taken from R.styleable, so the CircleProgress array and its indexes stay consistent with
     * each other when resources are rebuilt.
     */
    public static int[] CircleProgress = R.styleable.CircleProgress;
    public static int CircleProgress_backgroundColor = R.styleable.CircleProgress_backgroundColor;
    public static int CircleProgress_centerColor = R.styleable.CircleProgress_centerColor;
    public static int CircleProgress_max = R.styleable.CircleProgress_max;
    public static int CircleProgress_progress = R.styleable.CircleProgress_progress;
    public static int CircleProgress_progressColor = R.styleable.CircleProgress_progressColor;
}
