/*
 * Exposes a single integer resource identifier as a compile-time constant.
 */
package androidx.recyclerview;

public final class R$id {
    public static final int item_touch_helper_previous_elevation = 2131362258;
}
