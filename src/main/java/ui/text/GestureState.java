package ui.text;

/**
 * Mutable holder with no logic. Fields start null or zero until something assigns them.
 */
public final class GestureState {
    public E0.e_2 bounds;
    public z0.H_2 colorProvider;
    public L0.b_2 cursor;
    public L0.k_2 layoutHolder;
    public long lastUpdateMillis;
    public Object pendingValue;
}
