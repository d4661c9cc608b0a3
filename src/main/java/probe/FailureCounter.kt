/*
 * A plain mutable Int starting at 0, set directly by callers.
 */
package probe

/**
 * Consecutive failed health probes, reset by the health loop when a probe passes.
 */
class FailureCounter {
    var count: Int = 0
}
