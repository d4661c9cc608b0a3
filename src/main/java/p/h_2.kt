package p

import kotlinx.coroutines.CancellableContinuation

/** A queued bring-into-view request: [a_3] gives its current rect, [b] resumes its caller once shown. */
class h_2(@JvmField val a_3: () -> Any?, @JvmField val b: CancellableContinuation<Unit>)
