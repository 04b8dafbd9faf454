package app.res;

public abstract class StyleRes {

   /**
    * Unlike the other uppercase fields, style_A and style_B are out of value order. style_B at
    * 2132018264 lies below style_A at 2132018268, and both lie above style_z at 2132018262.
    */
   public static int style_A = 2132018268;

   public static int style_B = 2132018264;

   public static int style_C = 2132018269;

   public static int style_D = 2132018274;

   public static int style_E = 2132018275;

   public static int style_F = 2132018276;

   public static int style_G = 2132018278;

   public static int style_H = 2132018281;

   public static int style_I = 2132018282;

   public static int style_J = 2132018283;

   public static int style_K = 2132018307;

   public static int style_L = 2132018308;

   public static int style_M = 2132018318;

   public static int style_N = 2132018319;

   public static int style_O = 2132018320;

   public static int style_P = 2132018342;

   public static int style_Q = 2132018350;

   public static int style_R = 2132018354;

   public static int style_a = 2132017474;

   public static int style_b = 2132017582;

   public static int style_c = 2132017629;

   public static int style_d = 2132017683;

   public static int style_e = 2132017693;

   public static int style_f = 2132017730;

   public static int style_g = 2132017982;

   /**
    * style_h to style_n hold seven consecutive values, 2132018047 through 2132018053; style_o
    * resumes at 2132018055.
    */
   public static int style_h = 2132018047;

   public static int style_i = 2132018048;

   public static int style_j = 2132018049;

   public static int style_k = 2132018050;

   public static int style_l = 2132018051;

   public static int style_m = 2132018052;

   public static int style_n = 2132018053;

   public static int style_o = 2132018055;

   public static int style_p = 2132018056;

   public static int style_q = 2132018057;

   public static int style_r = 2132018074;

   public static int style_s = 2132018122;

   public static int style_t = 2132018194;

   public static int style_u = 2132018196;

   public static int style_v = 2132018199;

   public static int style_w = 2132018241;

   public static int style_x = 2132018242;

   public static int style_y = 2132018250;

   public static int style_z = 2132018262;

}
