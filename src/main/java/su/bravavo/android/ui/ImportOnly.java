package su.bravavo.android.ui;

import lambdas.SuspendLambda;

import datastore.PreferenceStore;

import functions.Function2;

import builders.CoroutineBuilders;

import flow.MutableStateFlow;

import android.content.Context;

import androidx.lifecycle.N_2;

import java.util.concurrent.CancellationException;

import app.profile.CheckConfigCoroutine;
import app.profile.RuntimeStateStore;
import app.profile.VpnStarter;

import app.bravavo.ConnectionState;
import app.config.ProfileStore;
import app.bravavo.StorePrefsLambda;
import app.bravavo.StoredConfig;

import app.vpn.ui.VpnUiState;
import app.vpn.ui.SubscriptionViewModel;

import su.bravavo.android.runtime.ProfileMetadata;

import base.ResultFailure;
import base.UnitValue;

import continuations.Continuation;

import intrinsics.CoroutineSingletons;

import helpers.ComposeHelpersKt;

import dispatchers.IoDispatcher;

/**
 * Loads the subscription, checks it on the IO dispatcher, saves it, then selects it. The stage
 * field records where to resume after each suspension.
 */
public final class ImportOnly extends SuspendLambda implements Function2 {
    private String resolved;
    private int stage;
    private final SubscriptionViewModel vm;
    private StoredConfig profile;

    public ImportOnly(SubscriptionViewModel subscriptionViewModel, StoredConfig storedConfig, Continuation continuation) {
        super(2, continuation);
        vm = subscriptionViewModel;
        profile = storedConfig;
    }

    public static void launch(SubscriptionViewModel subscriptionViewModel, StoredConfig storedConfig) {
        // Marks the check as running before the coroutine starts, so the loading state shows at
        // once.
        update(
            subscriptionViewModel,
            storedConfig,
            "Проверяем конфигурацию…",
            0
        );
        CoroutineBuilders.launch(
            N_2.g(subscriptionViewModel),
            null,
            null,
            new ImportOnly(
                subscriptionViewModel,
                storedConfig,
                null
            ),
            3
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
        // Compare-and-set retry, so a state change made between the read and the write is not
        // lost.
        do {
            value = mutableStateFlow.getValue();
            config = null;
            subscriptionUrl = null;
            status = null;
            imported = false;
            // the last argument marks which fields keep their current value
            mask = 927;
            if (i == 0) {
                loading = true;
            } else if (i == 1) {
                config = storedConfig;
                subscriptionUrl = storedConfig.subscriptionUrl;
                status = RuntimeStateStore.getStatus(subscriptionViewModel.appContext);
                loading = false;
                imported = true;
                // 136 is bits 3 and 7, so config, URL, status, message, loading, imported and bit
                // 9 all take the new values.
                mask = 136;
            } else {
                config = null;
                loading = false;
            }
        } while (!mutableStateFlow.compareAndSet(
            value,
            VpnUiState.copy(
                (VpnUiState) value,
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

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ImportOnly(
            vm,
            profile,
            continuation
        );
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SubscriptionViewModel subscriptionViewModel = vm;
        UnitValue unitValue = UnitValue.INSTANCE;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        try {
            ComposeHelpersKt.throwOnFailure(obj);
            // 0 starts the load, 1 resumes after it, 2 after the check, 3 after the save. Any
            // other value is an error.
            int i = this.stage;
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
                        VpnStarter vpnStarter = subscriptionViewModel.starter;
                        Context context = subscriptionViewModel.appContext;
                        StoredConfig storedConfig = profile;
                        // The stage is set before suspending, so a resume lands on the result
                        // handling below.
                        this.stage = 1;
                        obj = vpnStarter.loadSubscription(
                            context,
                            storedConfig,
                            this
                        );
                        if (obj == coroutineSingletons) {
                            return coroutineSingletons;
                        }
                    }
                    if (obj instanceof ResultFailure) {
                        obj = ((ResultFailure) obj).exception;
                    }
                    ComposeHelpersKt.throwOnFailure(obj);
                    // Kept in a field because it is still needed after the next two suspensions.
                    String str = this.resolved = (String) obj;
                    IoDispatcher ioDispatcher = IoDispatcher.INSTANCE;
                    CheckConfigCoroutine checkConfigCoroutine = new CheckConfigCoroutine(str, null);
                    this.stage = 2;
                    // Only a thrown failure from the check matters. Its return value is ignored.
                    if (CoroutineBuilders.withContext(ioDispatcher, checkConfigCoroutine, this) == coroutineSingletons) {
                        return coroutineSingletons;
                    }
                }
                StoredConfig storedConfig2 = profile;
                StoredConfig updated = this.profile = StoredConfig.copy(storedConfig2, false, false, this.resolved,
                        storedConfig2.subscriptionUrl, System.currentTimeMillis(), 31);
                PreferenceStore dataStore = ProfileStore.getDataStore(subscriptionViewModel.appContext);
                // The profile is saved before it is selected. A failed save throws first, so
                // selection only happens after a successful save.
                this.stage = 3;
                if (ComposeHelpersKt.edit(dataStore, new StorePrefsLambda(updated, null), this) == coroutineSingletons) {
                    return coroutineSingletons;
                }
            }
            Context context2 = subscriptionViewModel.appContext;
            StoredConfig storedConfig4 = profile;
            ProfileMetadata.select(context2, storedConfig4.subscriptionUrl, this.resolved);
            ConnectionCard.profileChanged(context2);
            update(subscriptionViewModel, storedConfig4, "", 1);
            return unitValue;
        } catch (Throwable th) {
            // Cancellation clears the message and is rethrown so the coroutine ends as cancelled.
            // Any other failure is reported and swallowed.
            update(subscriptionViewModel, null, th instanceof CancellationException ? "" : "Не удалось проверить или сохранить конфигурацию. Проверьте ссылку и интернет. Предыдущий профиль сохранён.", 2);
            if (th instanceof CancellationException) {
                throw th;
            }
            return unitValue;
        }
    }

    @Override // functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Each invocation runs a fresh instance from stage 0.
        return ((ImportOnly) create(obj, (Continuation) obj2)).invokeSuspend(UnitValue.INSTANCE);
    }
}
