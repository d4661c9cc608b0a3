package app.scroll;

import node.LayoutCoordinates;

import function.Action;

import coroutine.ContinuationImpl;

/**
 * Shown implementations return COROUTINE_SUSPENDED while suspended, otherwise UnitValue.INSTANCE.
 */
public interface BringIntoViewSpec {
    /**
     * Brings the rectangle supplied by rectProvider, given in the coordinates' space, into view.
     */
    Object bringIntoView(LayoutCoordinates coordinates, Action rectProvider, ContinuationImpl $completion);
}
