package app.res;

/**
 * Abstract blocks direct instantiation; the class only groups static fields reached through its
 * name.
 */
public abstract class DimenRes {

   /**
    * Fields are declared in name order, but ranked by value they run a to z, A to Z, a0 to z0,
    * then A0 to V0. For example, dimen_A at 2131165418 sits just above dimen_z at 2131165416.
    */
   public static int dimen_A = 2131165418;

   public static int dimen_A0 = 2131165942;

   public static int dimen_B = 2131165433;

   public static int dimen_B0 = 2131165943;

   public static int dimen_C = 2131165468;

   public static int dimen_C0 = 2131165954;

   public static int dimen_D = 2131165470;

   public static int dimen_D0 = 2131165956;

   public static int dimen_E = 2131165472;

   public static int dimen_E0 = 2131165961;

   public static int dimen_F = 2131165473;

   public static int dimen_F0 = 2131165966;

   public static int dimen_G = 2131165564;

   public static int dimen_G0 = 2131165972;

   public static int dimen_H = 2131165677;

   public static int dimen_H0 = 2131165975;

   public static int dimen_I = 2131165678;

   public static int dimen_I0 = 2131165977;

   public static int dimen_J = 2131165696;

   public static int dimen_J0 = 2131165981;

   public static int dimen_K = 2131165698;

   public static int dimen_K0 = 2131165982;

   public static int dimen_L = 2131165707;

   public static int dimen_L0 = 2131165983;

   public static int dimen_M = 2131165708;

   public static int dimen_M0 = 2131165984;

   public static int dimen_N = 2131165711;

   public static int dimen_N0 = 2131165985;

   public static int dimen_O = 2131165714;

   public static int dimen_O0 = 2131165986;

   public static int dimen_P = 2131165782;

   public static int dimen_P0 = 2131165988;

   public static int dimen_Q = 2131165783;

   public static int dimen_Q0 = 2131165994;

   public static int dimen_R = 2131165784;

   public static int dimen_R0 = 2131166001;

   public static int dimen_S = 2131165790;

   public static int dimen_S0 = 2131166002;

   public static int dimen_T = 2131165793;

   public static int dimen_T0 = 2131166003;

   public static int dimen_U = 2131165798;

   public static int dimen_U0 = 2131166004;

   public static int dimen_V = 2131165799;

   /**
    * dimen_V0, at 2131166009, is the largest value declared here.
    */
   public static int dimen_V0 = 2131166009;

   /**
    * dimen_W through dimen_Z have no suffixed partner, because the suffixed uppercase run stops at
    * dimen_V0.
    */
   public static int dimen_W = 2131165800;

   public static int dimen_X = 2131165801;

   public static int dimen_Y = 2131165802;

   /**
    * dimen_Z at 2131165803 and dimen_a0 at 2131165804 are adjacent values, the seam between the
    * uppercase run and the suffixed lowercase run.
    */
   public static int dimen_Z = 2131165803;

   /**
    * dimen_a, at 2131165324, is the smallest value in this class; dimen_a through dimen_c hold
    * three consecutive values.
    */
   public static int dimen_a = 2131165324;

   public static int dimen_a0 = 2131165804;

   public static int dimen_b = 2131165325;

   public static int dimen_b0 = 2131165805;

   public static int dimen_c = 2131165326;

   public static int dimen_c0 = 2131165806;

   public static int dimen_d = 2131165331;

   public static int dimen_d0 = 2131165807;

   public static int dimen_e = 2131165332;

   public static int dimen_e0 = 2131165811;

   public static int dimen_f = 2131165334;

   public static int dimen_f0 = 2131165812;

   public static int dimen_g = 2131165335;

   public static int dimen_g0 = 2131165822;

   public static int dimen_h = 2131165339;

   public static int dimen_h0 = 2131165823;

   public static int dimen_i = 2131165343;

   public static int dimen_i0 = 2131165825;

   public static int dimen_j = 2131165344;

   public static int dimen_j0 = 2131165830;

   public static int dimen_k = 2131165349;

   public static int dimen_k0 = 2131165831;

   public static int dimen_l = 2131165355;

   public static int dimen_l0 = 2131165863;

   public static int dimen_m = 2131165364;

   public static int dimen_m0 = 2131165864;

   public static int dimen_n = 2131165365;

   public static int dimen_n0 = 2131165866;

   public static int dimen_o = 2131165368;

   public static int dimen_o0 = 2131165870;

   public static int dimen_p = 2131165370;

   public static int dimen_p0 = 2131165871;

   public static int dimen_q = 2131165371;

   public static int dimen_q0 = 2131165872;

   public static int dimen_r = 2131165403;

   public static int dimen_r0 = 2131165884;

   public static int dimen_s = 2131165404;

   public static int dimen_s0 = 2131165885;

   public static int dimen_t = 2131165405;

   public static int dimen_t0 = 2131165886;

   public static int dimen_u = 2131165406;

   public static int dimen_u0 = 2131165887;

   public static int dimen_v = 2131165407;

   public static int dimen_v0 = 2131165888;

   public static int dimen_w = 2131165408;

   public static int dimen_w0 = 2131165910;

   public static int dimen_x = 2131165409;

   public static int dimen_x0 = 2131165912;

   public static int dimen_y = 2131165412;

   public static int dimen_y0 = 2131165930;

   public static int dimen_z = 2131165416;

   /**
    * dimen_z0 at 2131165941 is directly followed in value by dimen_A0 at 2131165942.
    */
   public static int dimen_z0 = 2131165941;

}
