package app.res;

public abstract class LayoutRes {

   /**
    * layout_A at 2131558549 directly follows layout_z at 2131558548 in value.
    */
   public static int layout_A = 2131558549;

   public static int layout_B = 2131558550;

   public static int layout_C = 2131558551;

   public static int layout_D = 2131558553;

   public static int layout_E = 2131558554;

   public static int layout_F = 2131558562;

   public static int layout_G = 2131558563;

   public static int layout_a = 2131558450;

   public static int layout_b = 2131558452;

   public static int layout_c = 2131558453;

   public static int layout_d = 2131558454;

   public static int layout_e = 2131558455;

   public static int layout_f = 2131558457;

   public static int layout_g = 2131558458;

   public static int layout_h = 2131558459;

   public static int layout_i = 2131558460;

   public static int layout_j = 2131558461;

   public static int layout_k = 2131558462;

   public static int layout_l = 2131558463;

   public static int layout_m = 2131558464;

   /**
    * layout_n jumps to 2131558504 from layout_m at 2131558464.
    */
   public static int layout_n = 2131558504;

   public static int layout_o = 2131558505;

   public static int layout_p = 2131558506;

   public static int layout_q = 2131558508;

   public static int layout_r = 2131558509;

   public static int layout_s = 2131558510;

   public static int layout_t = 2131558538;

   public static int layout_u = 2131558539;

   public static int layout_v = 2131558540;

   public static int layout_w = 2131558542;

   public static int layout_x = 2131558544;

   public static int layout_y = 2131558547;

   public static int layout_z = 2131558548;

}
