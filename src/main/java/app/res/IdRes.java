package app.res;

public abstract class IdRes {

   /**
    * Value order runs id_a to id_z, then id_A to id_Z, then id_a0 to id_p0, unlike the name order
    * used for declarations.
    */
   public static int id_A = 2131362207;

   public static int id_B = 2131362210;

   public static int id_C = 2131362211;

   public static int id_D = 2131362212;

   public static int id_E = 2131362213;

   public static int id_F = 2131362217;

   public static int id_G = 2131362219;

   public static int id_H = 2131362223;

   public static int id_I = 2131362234;

   public static int id_J = 2131362235;

   public static int id_K = 2131362236;

   public static int id_L = 2131362237;

   public static int id_M = 2131362238;

   public static int id_N = 2131362239;

   /**
    * id_O to id_Z hold twelve consecutive values, 2131362257 through 2131362268, and id_a0
    * continues the run at 2131362269.
    */
   public static int id_O = 2131362257;

   public static int id_P = 2131362258;

   public static int id_Q = 2131362259;

   public static int id_R = 2131362260;

   public static int id_S = 2131362261;

   public static int id_T = 2131362262;

   public static int id_U = 2131362263;

   public static int id_V = 2131362264;

   public static int id_W = 2131362265;

   public static int id_X = 2131362266;

   public static int id_Y = 2131362267;

   public static int id_Z = 2131362268;

   public static int id_a = 2131361972;

   public static int id_a0 = 2131362269;

   public static int id_b = 2131361983;

   public static int id_b0 = 2131362270;

   public static int id_c = 2131361985;

   public static int id_c0 = 2131362324;

   public static int id_d = 2131361993;

   public static int id_d0 = 2131362357;

   public static int id_e = 2131362017;

   public static int id_e0 = 2131362371;

   public static int id_f = 2131362018;

   public static int id_f0 = 2131362372;

   public static int id_g = 2131362103;

   public static int id_g0 = 2131362434;

   public static int id_h = 2131362137;

   public static int id_h0 = 2131362435;

   public static int id_i = 2131362167;

   public static int id_i0 = 2131362437;

   public static int id_j = 2131362168;

   public static int id_j0 = 2131362438;

   public static int id_k = 2131362169;

   public static int id_k0 = 2131362439;

   public static int id_l = 2131362172;

   public static int id_l0 = 2131362440;

   public static int id_m = 2131362174;

   public static int id_m0 = 2131362441;

   public static int id_n = 2131362175;

   public static int id_n0 = 2131362442;

   public static int id_o = 2131362177;

   public static int id_o0 = 2131362464;

   public static int id_p = 2131362184;

   /**
    * id_p0 holds the largest value here; the suffixed fields stop at p0, so q0 to z0 are not
    * declared.
    */
   public static int id_p0 = 2131362471;

   public static int id_q = 2131362191;

   public static int id_r = 2131362193;

   public static int id_s = 2131362194;

   public static int id_t = 2131362195;

   public static int id_u = 2131362196;

   public static int id_v = 2131362202;

   public static int id_w = 2131362203;

   public static int id_x = 2131362204;

   public static int id_y = 2131362205;

   /**
    * id_z at 2131362206 and id_A at 2131362207 are adjacent in value.
    */
   public static int id_z = 2131362206;

}
