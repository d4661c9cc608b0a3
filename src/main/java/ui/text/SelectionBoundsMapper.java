/*
 * Moves packed long positions between two coordinate objects, mStartCoordinates and
 * mEndCoordinates, and uses the z0.E_2 in bounds for line and offset queries. Both mapping methods
 * act only when both objects are non-null and q() holds on each; otherwise the position passes
 * through unchanged. isInsideLineBounds and offsetAt first clamp, then map into start coordinates,
 * then query bounds.
 */
package ui.text;

public final class SelectionBoundsMapper {
    public final z0.E_2 bounds;
    public o0.p_2 mEndCoordinates;
    public o0.p_2 mStartCoordinates;

    public SelectionBoundsMapper(z0.E_2 bounds, o0.p_2 endCoordinates) {
        this.bounds = bounds;
        // Start coordinates begin unset, so until something assigns them every mapping returns its
        // input.
        this.mStartCoordinates = null;
        this.mEndCoordinates = endCoordinates;
    }

    public final long mapToEndCoordinates(long position) {
        o0.p_2 start = this.mStartCoordinates;
        if (start != null) {
            if (!start.q()) {
                start = null;
            }
            if (start != null) {
                o0.p_2 end = this.mEndCoordinates;
                if (end != null) {
                    if (!end.q()) {
                        end = null;
                    }
                    if (end != null) {
                        // Calls end's x() with start as the source; mapToStartCoordinates makes
                        // the same call the other way round.
                        position = end.x(start, position);
                    }
                }
            }
        }
        return position;
    }

    public final long mapToStartCoordinates(long position) {
        o0.p_2 start = this.mStartCoordinates;
        if (start != null) {
            if (!start.q()) {
                start = null;
            }
            if (start != null) {
                o0.p_2 end = this.mEndCoordinates;
                if (end != null) {
                    if (!end.q()) {
                        end = null;
                    }
                    if (end != null) {
                        position = start.x(end, position);
                    }
                }
            }
        }
        return position;
    }

    public final long coerceInBounds(long position) {
        o0.p_2 start = this.mStartCoordinates;
        // The clamp area stays Bounds.Zero when start is null, when start fails q(), or when start
        // passes q() but end is null.
        geometry.Bounds area = geometry.Bounds.Zero;
        if (start != null) {
            geometry.Bounds visible;
            if (start.q()) {
                o0.p_2 end = this.mEndCoordinates;
                visible = end != null ? end.S(start, true) : null;
            } else {
                visible = area;
            }
            if (visible != null) {
                area = visible;
            }
        }
        // The X.c_2.d value is clamped to [left, right] and the X.c_2.e value to [top, bottom];
        // e.g. with left 0 and right 100, -5 becomes 0 and 150 becomes 100.
        return androidx.compose.ui.geometry.OffsetKt.Offset(X.c_2.d(position) < area.left ? area.left : X.c_2.d(position) > area.right ? area.right : X.c_2.d(position), X.c_2.e(position) < area.top ? area.top : X.c_2.e(position) > area.bottom ? area.bottom : X.c_2.e(position));
    }

    public final boolean isInsideLineBounds(long position) {
        long local = mapToStartCoordinates(coerceInBounds(position));
        float y = X.c_2.e(local);
        z0.E_2 layout = this.bounds;
        int line = layout.b.c(y);
        // Inclusive at both ends, on the line that layout.b.c finds for the clamped and mapped
        // X.c_2.e value.
        return X.c_2.d(local) >= layout.f(line) && X.c_2.d(local) <= layout.g(line);
    }

    public final int offsetAt(long position, boolean coerce) {
        if (coerce) {
            position = coerceInBounds(position);
        }
        return this.bounds.b.e(mapToStartCoordinates(position));
    }
}
