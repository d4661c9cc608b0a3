/*
 * Carries the config that a VPN permission request is made for.
 */
package app.vpn.ui

import app.bravavo.StoredConfig

internal data class RequestVpnPermission(val config: StoredConfig)
