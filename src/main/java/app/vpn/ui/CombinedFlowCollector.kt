package app.vpn.ui

import kotlinx.coroutines.flow.combine

internal suspend fun CombinedFlowCollector(viewModel: SubscriptionViewModel) {
    val connector = viewModel.connector
    // combine emits only after both flows have produced their first value.
    combine(connector.ioDispatcher, connector.dataSaverEvents, ConnectionStateCombiner())
        .collect(StateUpdateLambda(viewModel))
}
