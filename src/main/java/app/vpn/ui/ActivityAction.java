package app.vpn.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.flow.MutableStateFlow;
import su.bravavo.android.MainActivity;

/**
 * Action 0 opens the settings panel, 1 closes it, and any other value rewrites uiState.
 */
public final class ActivityAction implements Function0 {
    public final int action;
    public final MainActivity activity;

    public ActivityAction(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        // SettingsScreenContent passes 0 to MainScreen, 1 as the close action and 2 to
        // AdvancedSettings.
        switch (action) {
            case 0:
                MainActivity.viewModelOf(activity).setSettingsOpen(true);
                return Unit.INSTANCE;
            case 1:
                MainActivity.viewModelOf(activity).setSettingsOpen(false);
                return Unit.INSTANCE;
            default: {
                SubscriptionViewModel subscriptionViewModel = MainActivity.viewModelOf(activity);
                // Retries until the compare-and-set of the new state succeeds.
                while (true) {
                    MutableStateFlow stateFlow = subscriptionViewModel.uiState;
                    Object value = stateFlow.getValue();
                    BravaVoUiState uiState = (BravaVoUiState) value;
                    // The copy carries two empty strings and one true flag; a lost compare-and-set
                    // rereads the state so a concurrent write is not overwritten.
                    if (stateFlow.compareAndSet(value, uiState.copy(uiState.getConfig(), "", uiState.getEngineStatus(), uiState.getTraffic(), uiState.getAccess(), "", uiState.isBusy(), false, uiState.isConfigLoaded(), true))) {
                        return Unit.INSTANCE;
                    }
                }
            }
        }
    }
}
