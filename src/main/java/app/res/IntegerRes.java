package app.res;

/**
 * There are three values with uneven steps; integer_b is 37 above integer_a.
 */
public abstract class IntegerRes {

   public static int integer_a = 2131427332;

   public static int integer_b = 2131427369;

   public static int integer_c = 2131427381;

}
