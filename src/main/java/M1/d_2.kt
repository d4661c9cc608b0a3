/*
 * f is the last value the progression reaches; for example, start 0, end 10 and step 3 give 9.
 */
package M1

/** The progression from start to end by step; [f] is its last element. */
class d_2(start: Int, end: Int, step: Int) {
    @JvmField val f = IntProgression.fromClosedRange(start, end, step).last
}
