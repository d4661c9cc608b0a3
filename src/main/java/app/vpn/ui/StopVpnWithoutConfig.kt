/*
 * Stops the VPN through the connector using the view model's application context.
 */
package app.vpn.ui

internal suspend fun stopVpnWithoutConfig(viewModel: SubscriptionViewModel) {
    viewModel.connector.stopVpn(viewModel.appContext)
}
