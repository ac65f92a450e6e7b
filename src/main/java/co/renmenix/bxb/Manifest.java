package co.renmenix.bxb;

/**
 * Holds the permission name constants for this package.
 */
public final class Manifest 
{
    /**
     * Constant permission names, usable at compile time without a Context.
     */
    public static final class permission 
	{
        /**
		 * The name of the push permission.
		 */
		public static final java.lang.String C2D_MESSAGE = "co.renmenix.bxb.permission.C2D_MESSAGE";
    }
}
