/*
 * Static int fields: five set from literals and two taken from R.dimen. The fields are not final,
 * so any code can reassign them.
 */
package app.settings;

import com.evletro.beaverbrowser.R;

public abstract class DimenIds {
    public static int id7f07034e = 2131166030;
    public static int id7f070355 = 2131166037;
    public static int id7f070356 = 2131166038;
    public static int id7f070357 = 2131166039;
    public static int id7f07035e = 2131166046;
    public static int circleProgressSize = R.dimen.circleProgressSize;
    public static int thumbnailSize = R.dimen.thumbnailSize;
}
