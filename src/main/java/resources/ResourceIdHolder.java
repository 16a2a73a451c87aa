/*
 * Exposes one static int resource id; the abstract class cannot be instantiated.
 */
package resources;

public abstract class ResourceIdHolder {
    public static final int dimenId = 2131165380;
}
