/*
 * Three public, non-final static int values that any code can read or reassign.
 */
package torlelia.sdk;

public abstract class ResourceIds  {
    public static int idFirst= 2131230900;
    public static int idSecond= 2131230901;
    public static int idThird= 2131230902;
}
