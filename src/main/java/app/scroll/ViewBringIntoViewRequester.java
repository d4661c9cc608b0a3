/*
 * Serves bring-into-view requests by moving the supplied rect into root coordinates and asking the
 * hosting Android View to show it. It returns Unit at once without suspending, and a null rect
 * requests nothing.
 */
package app.scroll;

import android.graphics.Rect;
import android.view.View;

import kotlin.jvm.functions.Function0;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import geometry.Bounds;

import node.LayoutCoordinates;
import node.LayoutNode;
import node.LayoutNodeKt;

import kotlin.Unit;

public final class ViewBringIntoViewRequester implements BringIntoViewSpec {
    public final LayoutNode coordinates;

    public ViewBringIntoViewRequester(LayoutNode coordinates) {
        this.coordinates = coordinates;
    }

    @Override // app.scroll.BringIntoViewSpec
    public Object bringIntoView(LayoutCoordinates localCoordinates, Function0 rectProvider, kotlin.coroutines.Continuation $completion) {
        View view = LayoutNodeKt.requireView(this.coordinates);
        // 0L is the zero Offset, so this is the root position of the local origin.
        long rootCoordinate = localCoordinates.localToRoot(0L);
        Bounds rect = (Bounds) rectProvider.invoke();
        final Bounds rectInRoot = rect == null ? null : rect.translate(rootCoordinate);
        if (rectInRoot != null) {
            // Float edges are truncated to int, and false asks for a non-immediate scroll.
            view.requestRectangleOnScreen(new Rect((int) rectInRoot.left, (int) rectInRoot.top, (int) rectInRoot.right, (int) rectInRoot.bottom), false);
        }
        return Unit.INSTANCE;
    }
}
