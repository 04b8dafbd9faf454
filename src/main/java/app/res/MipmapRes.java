package app.res;

/**
 * Values rise with the letter but with uneven steps.
 */
public abstract class MipmapRes {

   public static int mipmap_a = 2131231023;

   /**
    * mipmap_a is 2131231023 and this is 2131231070, a step of 47.
    */
   public static int mipmap_b = 2131231070;

   public static int mipmap_c = 2131231098;

   public static int mipmap_d = 2131231099;

   public static int mipmap_e = 2131231114;

   public static int mipmap_f = 2131231116;

   public static int mipmap_g = 2131231124;

   public static int mipmap_h = 2131231125;

   public static int mipmap_i = 2131231126;

   public static int mipmap_j = 2131231135;

   public static int mipmap_k = 2131231136;

   public static int mipmap_l = 2131231138;

   public static int mipmap_m = 2131231144;

   public static int mipmap_n = 2131231160;

}
