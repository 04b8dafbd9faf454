package app.res;

public abstract class PluralsRes {

   /**
    * This is the only field, a reassignable public static like the rest.
    */
   public static int plurals_a = 2131820546;

}
