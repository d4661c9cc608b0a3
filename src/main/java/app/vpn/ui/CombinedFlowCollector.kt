/*
 * Combines the connector's state and stats flows into pairs and hands each combined emission to
 * StateUpdateLambda.
 */
package app.vpn.ui

import kotlinx.coroutines.flow.combine

internal suspend fun CombinedFlowCollector(viewModel: SubscriptionViewModel) {
    val connector = viewModel.connector
    combine(connector.stateView, connector.statsView, ConnectionStateCombiner(3, null) as suspend (Any?, Any?) -> Pair<Any?, Any?>)
        .collect(StateUpdateLambda(viewModel, null))
}
