/*
 * Holds parsed URI parts. The host may be null, and each query key maps to all its values.
 */
package app.profile

data class ProfileUri(
    val userInfo: String,
    val host: String?,
    val port: Int,
    val query: Map<String, List<String>>,
)
