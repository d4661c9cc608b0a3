/*
 * Feeds each config emitted by settings.configFlow into ApplyConfigUpdate.
 */
package app.vpn.ui

internal suspend fun ConfigFlowCollector(viewModel: SubscriptionViewModel) {
    viewModel.settings.configFlow.collect(ApplyConfigUpdate(viewModel))
}
