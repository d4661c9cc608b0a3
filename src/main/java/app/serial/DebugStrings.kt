package app.serial

/** Strings for debug output. */
object DebugStrings {
    /** The identity hash of [obj] in hex, as in Object.toString. */
    fun hexAddress(obj: Any): String = Integer.toHexString(System.identityHashCode(obj))
}
