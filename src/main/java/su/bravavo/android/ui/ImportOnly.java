/*
 * Imports a subscription profile as a coroutine owned by the view model's scope. launch first
 * publishes a busy state with a checking message, then starts the coroutine. Its invokeSuspend
 * resumes by stage: it loads the subscription through the connector, checks the returned string on
 * the IO dispatcher, saves an updated profile to the DataStore, then selects it, notifies
 * ConnectionCard and publishes the imported state. The fields resolved and profile carry data
 * across suspensions, and every published state goes through update and copy. Any failure
 * publishes a state that is no longer busy.
 */
package su.bravavo.android.ui;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import androidx.datastore.core.DataStore;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.flow.MutableStateFlow;

import android.content.Context;

import androidx.lifecycle.ViewModelKt;

import java.util.concurrent.CancellationException;

import app.profile.CheckConfigCoroutine;
import app.profile.RuntimeStateStore;
import app.profile.VpnStarter;

import app.bravavo.ConnectionState;
import app.bravavo.VpnStoreKt;
import app.bravavo.DeviceAccess;
import app.bravavo.TrafficSnapshot;
import app.bravavo.StorePrefsLambda;
import app.bravavo.StoredConfig;

import app.vpn.ui.BravaVoUiState;
import app.vpn.ui.SubscriptionViewModel;

import su.bravavo.android.runtime.ProfileMetadata;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.ResultKt;
import androidx.datastore.preferences.core.PreferencesKt;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.CoroutineDispatcher;

public final class ImportOnly extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the string loaded by the connector so later steps can use it after a suspension, when
     * locals are gone.
     */
    private String resolved;
    /**
     * Resume point of the state machine; each suspending call sets it first, so the next
     * resumption jumps to the code after that call.
     */
    private int stage;
    private final SubscriptionViewModel vm;
    /**
     * Starts as the given profile and, after the check, is replaced by the updated copy that is
     * saved, which the final step then reads.
     */
    private StoredConfig profile;

    public ImportOnly(SubscriptionViewModel subscriptionViewModel, StoredConfig storedConfig, Continuation continuation) {
        super(2, continuation);
        vm = subscriptionViewModel;
        profile = storedConfig;
    }

    /**
     * Publishes the busy state before launching, so the UI shows progress at once; the null
     * continuation is fine because create builds the real instance when the coroutine starts.
     */
    public static void launch(SubscriptionViewModel subscriptionViewModel, StoredConfig storedConfig) {
        update(
            subscriptionViewModel,
            storedConfig,
            "Проверяем конфигурацию…",
            0
        );
        BuildersKt.launch(
            ViewModelKt.getViewModelScope(subscriptionViewModel),
            EmptyCoroutineContext.INSTANCE,
            CoroutineStart.DEFAULT,
            new ImportOnly(
                subscriptionViewModel,
                storedConfig,
                null
            )
        );
    }

    // Stage 0 marks the check as running, stage 1 publishes the imported profile, any other stage reports the message.
    private static void update(
        SubscriptionViewModel subscriptionViewModel,
        StoredConfig storedConfig,
        String str,
        int i
    ) {
        MutableStateFlow mutableStateFlow = subscriptionViewModel.uiState;
        Object value;
        StoredConfig config;
        String subscriptionUrl;
        ConnectionState status;
        boolean imported;
        int mask;
        boolean loading;
        // Retries until compareAndSet succeeds, so a concurrent change to uiState is not
        // overwritten; each retry rebuilds the copy from the latest value.
        do {
            value = mutableStateFlow.getValue();
            config = null;
            subscriptionUrl = null;
            status = null;
            imported = false;
            // the last argument marks which fields keep their current value
            mask = 927;
            // Mask 927 keeps every field except message and isBusy, so stage 0 and the failure
            // stage change only those two, and the null config in the failure branch is ignored.
            if (i == 0) {
                loading = true;
            } else if (i == 1) {
                config = storedConfig;
                subscriptionUrl = storedConfig.getSubscriptionUrl();
                status = RuntimeStateStore.getStatus(subscriptionViewModel.appContext);
                loading = false;
                imported = true;
                // Mask 136 keeps only traffic and settingsOpen; all other fields take the new
                // values, so for example access becomes null, isConfigLoaded true and
                // isEditingConfig false.
                mask = 136;
            } else {
                config = null;
                loading = false;
            }
        } while (!mutableStateFlow.compareAndSet(
            value,
            copy(
                (BravaVoUiState) value,
                config,
                subscriptionUrl,
                status,
                null,
                null,
                str,
                loading,
                false,
                imported,
                false,
                mask
            )
        ));
    }

    /**
     * The data class's copy with defaults, as the compiler's copy$default: a set bit in mask keeps
     * the field's current value (bit 0 config ... bit 9 isEditingConfig).
     */
    private static BravaVoUiState copy(BravaVoUiState s, StoredConfig config, String linkInput, ConnectionState engineStatus,
            TrafficSnapshot traffic, DeviceAccess access, String message, boolean isBusy, boolean settingsOpen,
            boolean isConfigLoaded, boolean isEditingConfig, int mask) {
        // For example mask 136 is 128 plus 8, so settingsOpen and traffic come from s and the
        // other eight fields come from the arguments.
        return s.copy((mask & 1) != 0 ? s.getConfig() : config, (mask & 2) != 0 ? s.getLinkInput() : linkInput,
                (mask & 4) != 0 ? s.getEngineStatus() : engineStatus, (mask & 8) != 0 ? s.getTraffic() : traffic,
                (mask & 16) != 0 ? s.getAccess() : access, (mask & 32) != 0 ? s.getMessage() : message,
                (mask & 64) != 0 ? s.isBusy() : isBusy, (mask & 128) != 0 ? s.getSettingsOpen() : settingsOpen,
                (mask & 256) != 0 ? s.isConfigLoaded() : isConfigLoaded, (mask & 512) != 0 ? s.isEditingConfig() : isEditingConfig);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Builds a fresh instance with the same view model and profile, starting at stage 0.
        return new ImportOnly(
            vm,
            profile,
            continuation
        );
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SubscriptionViewModel subscriptionViewModel = vm;
        Unit unitValue = Unit.INSTANCE;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        try {
            ResultKt.throwOnFailure(obj);
            int i = this.stage;
            // The labels let a resumption skip finished work: stage 2 breaks out of checked to the
            // saving step, stage 3 breaks out of saved to the final step, and stage 1 falls
            // through to read the loaded result.
            saved: {
                checked: {
                    if (i != 0) {
                        if (i != 1) {
                            if (i != 2) {
                                if (i != 3) {
                                    throw new IllegalStateException("Invalid import continuation");
                                }
                                break saved;
                            }
                            break checked;
                        }
                    } else {
                        VpnStarter vpnStarter = subscriptionViewModel.getConnector();
                        Context context = subscriptionViewModel.appContext;
                        StoredConfig storedConfig = profile;
                        this.stage = 1;
                        obj = vpnStarter.loadSubscription(
                            context,
                            storedConfig,
                            this
                        );
                        // A suspended call returns the marker; the loaded result then arrives as
                        // obj in a later call with stage 1.
                        if (obj == coroutineSingletons) {
                            return coroutineSingletons;
                        }
                    }
                    ResultKt.throwOnFailure(obj);
                    // A result that is not a String fails the cast and lands in the catch as a
                    // failure.
                    String str = this.resolved = (String) obj;
                    CoroutineDispatcher ioDispatcher = Dispatchers.getIO();
                    CheckConfigCoroutine checkConfigCoroutine = new CheckConfigCoroutine(str, null);
                    this.stage = 2;
                    if (BuildersKt.withContext(ioDispatcher, checkConfigCoroutine, this) == coroutineSingletons) {
                        return coroutineSingletons;
                    }
                }
                StoredConfig storedConfig2 = profile;
                // Keeps the first five fields, then stores the resolved string, the subscription
                // URL again and the current time in milliseconds; the copy goes into profile so it
                // survives the DataStore suspension.
                StoredConfig updated = this.profile = storedConfig2.copy(storedConfig2.getSubscriptionUrl(), storedConfig2.getPublicToken(), storedConfig2.getStatusBaseUrl(),
                        storedConfig2.getVpnDisclosureAccepted(), storedConfig2.getSmartRoutingEnabled(), this.resolved, storedConfig2.getSubscriptionUrl(), System.currentTimeMillis());
                DataStore dataStore = VpnStoreKt.getVpnDataStore(subscriptionViewModel.appContext);
                this.stage = 3;
                if (PreferencesKt.edit(dataStore, new StorePrefsLambda(updated, null), this) == coroutineSingletons) {
                    return coroutineSingletons;
                }
            }
            Context context2 = subscriptionViewModel.appContext;
            StoredConfig storedConfig4 = profile;
            // Reached only after the save returned, so a failed load, check or save never selects
            // the new profile.
            ProfileMetadata.select(context2, storedConfig4.getSubscriptionUrl(), this.resolved);
            ConnectionCard.profileChanged(context2);
            update(subscriptionViewModel, storedConfig4, "", 1);
            return unitValue;
        } catch (Throwable th) {
            // Stage 2 in update leaves the state not busy; cancellation clears the message instead
            // of showing the error, and is rethrown so the coroutine still ends as cancelled.
            update(subscriptionViewModel, null, th instanceof CancellationException ? "" : "Не удалось проверить или сохранить конфигурацию. Проверьте ссылку и интернет. Предыдущий профиль сохранён.", 2);
            if (th instanceof CancellationException) {
                throw th;
            }
            return unitValue;
        }
    }

    @Override // functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Unit is the first resume value, which throwOnFailure accepts, so a new run starts at
        // stage 0.
        return ((ImportOnly) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
