/*
 * Plain mutable holder, with no logic, for a font resolver, a text style, a density, a layout
 * direction, a timestamp and a pending value.
 */
package ui.text;

public final class GestureState {
    public androidx.compose.ui.text.font.FontFamily.Resolver bounds;
    public androidx.compose.ui.text.TextStyle colorProvider;
    public androidx.compose.ui.unit.Density cursor;
    public androidx.compose.ui.unit.LayoutDirection layoutHolder;
    public long lastUpdateMillis;
    public Object pendingValue;
}
