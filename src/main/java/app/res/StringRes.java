package app.res;

public abstract class StringRes {

   public static int string_A = 2131951993;

   /**
    * string_B to string_F hold five consecutive values, 2131952000 through 2131952004.
    */
   public static int string_B = 2131952000;

   public static int string_C = 2131952001;

   public static int string_D = 2131952002;

   public static int string_E = 2131952003;

   public static int string_F = 2131952004;

   public static int string_G = 2131952054;

   public static int string_H = 2131952122;

   /**
    * string_a to string_d hold consecutive values, 2131951744 to 2131951747.
    */
   public static int string_a = 2131951744;

   public static int string_b = 2131951745;

   public static int string_c = 2131951746;

   public static int string_d = 2131951747;

   public static int string_e = 2131951762;

   public static int string_f = 2131951763;

   public static int string_g = 2131951764;

   public static int string_h = 2131951766;

   public static int string_i = 2131951828;

   public static int string_j = 2131951842;

   public static int string_k = 2131951903;

   public static int string_l = 2131951910;

   public static int string_m = 2131951939;

   public static int string_n = 2131951940;

   public static int string_o = 2131951941;

   public static int string_p = 2131951953;

   /**
    * string_q to string_v hold six consecutive values, 2131951962 through 2131951967.
    */
   public static int string_q = 2131951962;

   public static int string_r = 2131951963;

   public static int string_s = 2131951964;

   public static int string_t = 2131951965;

   public static int string_u = 2131951966;

   public static int string_v = 2131951967;

   public static int string_w = 2131951978;

   public static int string_x = 2131951979;

   public static int string_y = 2131951984;

   public static int string_z = 2131951985;

}
