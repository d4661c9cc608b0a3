package app.scroll;

import node.LayoutCoordinates;

import kotlin.jvm.functions.Function0;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Shown implementations return COROUTINE_SUSPENDED while suspended, otherwise UnitValue.INSTANCE.
 */
public interface BringIntoViewSpec {
    /**
     * Brings the rectangle supplied by rectProvider, given in the coordinates' space, into view.
     */
    Object bringIntoView(LayoutCoordinates coordinates, Function0 rectProvider, kotlin.coroutines.Continuation $completion);
}
