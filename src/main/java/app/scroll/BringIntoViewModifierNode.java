/*
 * Serves bring-into-view requests for a modifier node. It records when it has been placed, and
 * bringIntoView wraps the local coordinates and rect provider in a RectRequest, then runs a
 * BringIntoViewLaunchJob as a suspending call.
 */
package app.scroll;

import modifier.ModifierNodeBase;

import app.serial.SuspendUtils;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.jvm.functions.Function0;

import geometry.Bounds;

import androidx.compose.ui.geometry.OffsetKt;

import layout.Placement;

import relocation.ModifierRequester;

import modifierlocal.ModifierLocalKey;

import node.LayoutCoordinates;
import node.LayoutNodeKt;
import node.ModifierLocalConsumerNode;
import node.OnPlacedNode;

import request.RectRequest;

import kotlin.Unit;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class BringIntoViewModifierNode extends ModifierNodeBase implements BringIntoViewSpec, OnPlacedNode, ModifierLocalConsumerNode {
    /**
     * One key is shared by every instance, and getKey returns it.
     */
    public static final ModifierLocalKey Key = new ModifierLocalKey();
    /**
     * Set on the first onPlaced and never cleared here, so computeTargetRect yields null before
     * the first placement.
     */
    public boolean placed;
    public ModifierRequester requester;

    /**
     * Translates the rect from rectProvider by the position of localCoordinates within this node's
     * coordinator; null while this node is detached or not yet placed, or localCoordinates is detached.
     */
    public static final Bounds computeTargetRect(BringIntoViewModifierNode $this, LayoutCoordinates localCoordinates, Function0 rectProvider) {
        if (!$this.isAttached || !$this.placed) {
            return null;
        }
        LayoutCoordinates coordinator = LayoutNodeKt.requireCoordinator($this);
        if (true ^ localCoordinates.getLayoutNode().isAttached) {
            localCoordinates = null;
        }
        if (localCoordinates == null) {
            return null;
        }

        Bounds bounds = (Bounds) rectProvider.invoke();
        if (bounds == null) {
            return null;
        }
        // Only the top-left of the box is used: a box at (10, 20) shifts a provided rect (0, 0, 5,
        // 5) to (10, 20, 15, 25).
        Bounds localBounds = coordinator.localBoundingBoxOf(localCoordinates, false);
        long offset = OffsetKt.Offset(localBounds.left, localBounds.top);
        return bounds.translate(offset);
    }

    @Override
    public Object getKey() {
        return Key;
    }

    @Override
    public void onPlaced(Placement coordinates) {
        this.placed = true;
    }

    @Override
    public boolean shouldAutoInvalidate() {
        return false;
    }

    @Override
    public Object bringIntoView(LayoutCoordinates localCoordinates, Function0 rectProvider, kotlin.coroutines.Continuation $completion) {
        RectRequest $focusRequester = new RectRequest(this, localCoordinates, rectProvider);
        Object result = SuspendUtils.runSuspending(new BringIntoViewLaunchJob(this, localCoordinates, rectProvider, $focusRequester), $completion);
        // A suspended result is passed back as is, so the caller suspends; any finished result
        // becomes Unit.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
