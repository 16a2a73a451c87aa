/*
 * Two layout resource ids kept as compile-time integer constants.
 */
package res.ids;

public abstract class ResIds {
    public static final int firstLayoutId = 2131099733;
    public static final int secondLayoutId = 2131099734;
}
