package app.res;

public abstract class ColorRes {

   public static int color_a = 2131099745;

   public static int color_b = 2131099773;

   public static int color_c = 2131099777;

   public static int color_d = 2131099778;

   public static int color_e = 2131099779;

   public static int color_f = 2131099780;

   /**
    * color_g starts a second run, jumping from 2131099780 to 2131100387.
    */
   public static int color_g = 2131100387;

   public static int color_h = 2131100388;

   public static int color_i = 2131100389;

   public static int color_j = 2131100390;

   public static int color_k = 2131100391;

   public static int color_l = 2131100396;

   public static int color_m = 2131100421;

   public static int color_n = 2131100448;

   public static int color_o = 2131100449;

   public static int color_p = 2131100452;

}
