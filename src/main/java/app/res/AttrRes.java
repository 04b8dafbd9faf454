package app.res;

public abstract class AttrRes {

   /**
    * Fields are declared in name order, not value order. Ranked by value, the groups run a to z,
    * then A to Z, then a0 to z0, then A0 to C0. For example, attr_z at 2130969031 sits just below
    * attr_A at 2130969073.
    */
   public static int attr_A = 2130969073;

   public static int attr_A0 = 2130969759;

   public static int attr_B = 2130969104;

   public static int attr_B0 = 2130969806;

   public static int attr_C = 2130969196;

   public static int attr_C0 = 2130969810;

   public static int attr_D = 2130969197;

   public static int attr_E = 2130969313;

   public static int attr_F = 2130969345;

   public static int attr_G = 2130969346;

   public static int attr_H = 2130969359;

   public static int attr_I = 2130969365;

   public static int attr_J = 2130969367;

   public static int attr_K = 2130969370;

   public static int attr_L = 2130969375;

   public static int attr_M = 2130969377;

   public static int attr_N = 2130969380;

   public static int attr_O = 2130969381;

   public static int attr_P = 2130969418;

   public static int attr_Q = 2130969421;

   public static int attr_R = 2130969422;

   public static int attr_S = 2130969424;

   public static int attr_T = 2130969425;

   public static int attr_U = 2130969426;

   public static int attr_V = 2130969427;

   public static int attr_W = 2130969428;

   public static int attr_X = 2130969432;

   public static int attr_Y = 2130969433;

   public static int attr_Z = 2130969434;

   public static int attr_a = 2130968673;

   /**
    * attr_a0 at 2130969436 follows attr_Z at 2130969434 in value, so these value neighbours are
    * declared far apart.
    */
   public static int attr_a0 = 2130969436;

   public static int attr_b = 2130968680;

   public static int attr_b0 = 2130969437;

   public static int attr_c = 2130968705;

   public static int attr_c0 = 2130969439;

   public static int attr_d = 2130968735;

   public static int attr_d0 = 2130969440;

   public static int attr_e = 2130968737;

   public static int attr_e0 = 2130969455;

   public static int attr_f = 2130968739;

   public static int attr_f0 = 2130969456;

   public static int attr_g = 2130968740;

   public static int attr_g0 = 2130969460;

   public static int attr_h = 2130968786;

   public static int attr_h0 = 2130969547;

   public static int attr_i = 2130968801;

   public static int attr_i0 = 2130969616;

   public static int attr_j = 2130968816;

   public static int attr_j0 = 2130969617;

   public static int attr_k = 2130968821;

   public static int attr_k0 = 2130969618;

   public static int attr_l = 2130968849;

   public static int attr_l0 = 2130969619;

   public static int attr_m = 2130968855;

   public static int attr_m0 = 2130969636;

   public static int attr_n = 2130968856;

   public static int attr_n0 = 2130969637;

   public static int attr_o = 2130968858;

   public static int attr_o0 = 2130969638;

   public static int attr_p = 2130968860;

   public static int attr_p0 = 2130969639;

   public static int attr_q = 2130968874;

   public static int attr_q0 = 2130969640;

   public static int attr_r = 2130968876;

   public static int attr_r0 = 2130969641;

   public static int attr_s = 2130968883;

   public static int attr_s0 = 2130969642;

   public static int attr_t = 2130968890;

   public static int attr_t0 = 2130969643;

   public static int attr_u = 2130968897;

   public static int attr_u0 = 2130969671;

   public static int attr_v = 2130968899;

   public static int attr_v0 = 2130969700;

   public static int attr_w = 2130969027;

   public static int attr_w0 = 2130969714;

   public static int attr_x = 2130969029;

   public static int attr_x0 = 2130969732;

   public static int attr_y = 2130969030;

   public static int attr_y0 = 2130969745;

   public static int attr_z = 2130969031;

   /**
    * attr_z0 at 2130969756 is the largest of the a0 to z0 group; only attr_A0, attr_B0 and attr_C0
    * hold larger values.
    */
   public static int attr_z0 = 2130969756;

}
