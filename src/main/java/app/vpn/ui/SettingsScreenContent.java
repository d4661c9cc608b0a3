/*
 * Composes the main screen from the view model's state, in three variants chosen by the variant
 * field. Variant 0 takes a MainActivity payload and collects readonlyState with the lifecycle. It
 * remembers a pending state, two activity-result launchers and a requester handed to F.d_2.d,
 * derives the ConnectionState to show, and calls MainScreen, then AdvancedSettings while settings
 * are open. Variant 1 wraps a variant-0 instance in WebViewDefaults.ThemedContent; any other
 * variant draws a TextButton whose click is the payload.
 */
package app.vpn.ui;

import androidx.activity.compose.ActivityResultRegistryKt;
import androidx.activity.compose.ManagedActivityResultLauncher;

import android.content.Context;

import java.util.Arrays;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.material3.ButtonKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.compose.FlowExtKt;
import androidx.lifecycle.compose.LocalLifecycleOwnerKt;
import kotlinx.coroutines.flow.StateFlow;

import app.serial.CallbackFactory;
import app.bravavo.ConnectionState;
import app.bravavo.DeviceAccess;
import app.bravavo.StoredConfig;
import app.bravavo.TrafficSnapshot;
import app.pelrerix.WebViewDefaults;
import common.ComposeHelpersKt;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;
import su.bravavo.android.MainActivity;

/** Main screen content, its themed wrapper and a button slot. */
public final class SettingsScreenContent
implements Function2 {
    /**
     * Variants 0 and 1 require a MainActivity payload and any other value requires a Function0,
     * each checked only by the cast in invoke.
     */
    public final int variant;
    public final Object payload;

    /**
     * Callers pair variant and payload; variant 1 builds its own variant-0 instance with the same
     * payload.
     */
    public SettingsScreenContent(int variant, Object payload) {
        this.variant = variant;
        this.payload = payload;
    }

    /**
     * composerObj must be a Composer and changedObj a Number; all three variants apply the same
     * skip test to its low two bits.
     */
    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        switch (this.variant) {
            case 0: {
                Composer composer = (Composer) composerObj;
                // Only the low two bits are tested. A changed value of 6 gives 2, so if the
                // composer reports skipping, the whole body, including both screens, is skipped; a
                // value of 7 gives 3 and always composes.
                int changedBits = ((Number) changedObj).intValue() & 3;
                Unit unitValue = Unit.INSTANCE;
                if (changedBits == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The context is read here and used only as a key and an argument for the
                    // requester built below.
                    Context context = (Context) composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
                    Object[] keys = new Object[4];
                    MainActivity activity = (MainActivity) this.payload;
                    SubscriptionViewModel subscriptionViewModel = MainActivity.viewModelOf(activity);
                    LifecycleOwner lifecycleOwner = (LifecycleOwner) composer.consume(LocalLifecycleOwnerKt.getLocalLifecycleOwner());
                    // collectAsStateWithLifecycle collects only while the lifecycle is at least
                    // STARTED, so below that state uiState keeps its last value.
                    Lifecycle.State minActiveState = Lifecycle.State.STARTED;
                    EmptyCoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
                    StateFlow readonlyState = subscriptionViewModel.readonlyState;
                    keys[0] = readonlyState;
                    Object initialValue = readonlyState.getValue();
                    Lifecycle lifecycle = lifecycleOwner.getLifecycle();
                    keys[1] = lifecycle;
                    keys[2] = minActiveState;
                    keys[3] = emptyContext;
                    Object emptyMarker = Composer.Companion.getEmpty();
                    SnapshotMutationPolicy policy = SnapshotStateKt.structuralEqualityPolicy();
                    // Each getValue() on uiState below reads the latest collected BravaVoUiState;
                    // reading it during composition makes this body recompose when the flow emits
                    // a new value.
                    MutableState uiState = (MutableState) FlowExtKt.collectAsStateWithLifecycle(readonlyState, lifecycle, minActiveState, emptyContext, composer, 0, 0);
                    // Every startReplaceGroup call in this method is followed by endReplaceGroup()
                    // once its slot is handled; keep them paired when adding or removing a slot.
                    composer.startReplaceGroup(1341020442);
                    // pendingState is created only on the first pass, when rememberedValue returns
                    // the empty marker, from F.d_2.G with null and the structural-equality policy,
                    // then reused. The second callback and the requester both receive this same
                    // holder.
                    Object pendingHolder = composer.rememberedValue();
                    if (pendingHolder == emptyMarker) {
                        pendingHolder = F.d_2.G(null, policy);
                        composer.updateRememberedValue(pendingHolder);
                    }
                    MutableState pendingState = (MutableState) pendingHolder;
                    composer.endReplaceGroup();
                    // The contract object is rebuilt on every pass, while the CallbackFactory(5)
                    // callback below is remembered without keys and so is built once.
                    f.a_2 firstContract = new f.a_2(0);
                    composer.startReplaceGroup(1341027789);
                    Object firstCallback = composer.rememberedValue();
                    if (firstCallback == emptyMarker) {
                        firstCallback = new CallbackFactory(5);
                        composer.updateRememberedValue(firstCallback);
                    }
                    Function1 onFirstResult = (Function1) firstCallback;
                    composer.endReplaceGroup();
                    // firstLauncher is used only by the requester built below.
                    ManagedActivityResultLauncher firstLauncher = ActivityResultRegistryKt.rememberLauncherForActivityResult(firstContract, onFirstResult, composer, 48);
                    f.a_2 secondContract = new f.a_2(1);
                    composer.startReplaceGroup(1341034060);
                    // The non-short-circuit | runs both checks on every pass, so the composer sees
                    // the same sequence of checks each time. The handler is rebuilt when either
                    // the state holder object or the activity instance changes.
                    boolean secondCallbackChanged = composer.changed(uiState) | composer.changedInstance(activity);
                    Object secondCallback = composer.rememberedValue();
                    if (secondCallbackChanged || secondCallback == emptyMarker) {
                        secondCallback = new VpnPermissionResultHandler(activity, pendingState, uiState);
                        composer.updateRememberedValue(secondCallback);
                    }
                    Function1 onSecondResult = (Function1) secondCallback;
                    composer.endReplaceGroup();
                    // The second launcher pairs secondContract with the remembered handler, so a
                    // rebuilt handler is the one that receives later results.
                    ManagedActivityResultLauncher secondLauncher = ActivityResultRegistryKt.rememberLauncherForActivityResult(secondContract, onSecondResult, composer, 0);
                    composer.startReplaceGroup(1341049525);
                    // Any change to the context, either launcher or the activity rebuilds the
                    // requester; F.d_2.d then receives the new instance along with the composer
                    // and Unit.INSTANCE.
                    boolean requesterChanged = composer.changedInstance(context) | composer.changedInstance(firstLauncher) | composer.changedInstance(activity) | composer.changedInstance(secondLauncher);
                    Object requester = composer.rememberedValue();
                    if (requesterChanged || requester == emptyMarker) {
                        // payload is cast to MainActivity again rather than reusing activity, and
                        // both refer to the same object; pendingState is the same holder given to
                        // VpnPermissionResultHandler.
                        composer.updateRememberedValue(requester = new NotificationPermissionRequester(context, firstLauncher, (MainActivity) this.payload, secondLauncher, pendingState, null));
                    }
                    Function2 requesterFunction = (Function2) requester;
                    composer.endReplaceGroup();
                    F.d_2.d(composer, requesterFunction, unitValue);
                    StoredConfig config = ((BravaVoUiState) uiState.getValue()).getConfig();
                    String linkInput = ((BravaVoUiState) uiState.getValue()).getLinkInput();
                    // Callback targets come from activity.viewModelLazy rather than viewModelOf.
                    // Each target is a remember key, so a reference is rebuilt only when the lazy
                    // yields a different instance.
                    kotlin.Lazy viewModelLazy = activity.viewModelLazy;
                    SubscriptionViewModel linkTarget = (SubscriptionViewModel) viewModelLazy.getValue();
                    composer.startReplaceGroup(1341093794);
                    boolean linkTargetChanged = composer.changedInstance(linkTarget);
                    Object linkReference = composer.rememberedValue();
                    if (linkTargetChanged || linkReference == emptyMarker) {
                        // The reference binds onLinkChanged(String) on linkTarget with arity 1; it
                        // is cast to KFunction and then to Function1 for MainScreen.
                        linkReference = new O0.o_2(1, linkTarget, SubscriptionViewModel.class, "onLinkChanged",
                                "onLinkChanged(Ljava/lang/String;)V", 0, 4);
                        composer.updateRememberedValue(linkReference);
                    }
                    KFunction linkFunction = (KFunction) linkReference;
                    composer.endReplaceGroup();
                    Function1 function1 = (Function1) linkFunction;
                    // current is read once and used for every step of the derivation below, so all
                    // checks see the same BravaVoUiState.
                    BravaVoUiState current = (BravaVoUiState) uiState.getValue();
                    // Shown state: no config, blocked access, or connecting while busy and not yet connected.
                    ConnectionState connectionState;
                    // Checks run in order, so NoConfig wins over Blocked. For example, a usable
                    // source, null access, busy true and any engine status other than Connected
                    // gives Connecting, while status Connected stays Connected. Non-null inactive
                    // access gives Blocked whatever busy is.
                    if (!current.getConfig().hasUsableSource()) {
                        connectionState = ConnectionState.NoConfig;
                    } else {
                        DeviceAccess currentAccess = current.getAccess();
                        if (currentAccess != null && !currentAccess.getActive()) {
                            connectionState = ConnectionState.Blocked;
                        } else {
                            boolean currentBusy = current.isBusy();
                            connectionState = current.getEngineStatus();
                            if (currentBusy && connectionState != ConnectionState.Connected) {
                                connectionState = ConnectionState.Connecting;
                            }
                        }
                    }
                    // The remaining MainScreen arguments are read from uiState directly, without
                    // the derivation applied to the connection state.
                    TrafficSnapshot trafficSnapshot = ((BravaVoUiState) uiState.getValue()).getTraffic();
                    DeviceAccess deviceAccess = ((BravaVoUiState) uiState.getValue()).getAccess();
                    String message = ((BravaVoUiState) uiState.getValue()).getMessage();
                    boolean busy = ((BravaVoUiState) uiState.getValue()).isBusy();
                    // notBusy comes from a second read of isBusy() and is passed to MainScreen as
                    // a separate argument.
                    boolean notBusy = !((BravaVoUiState) uiState.getValue()).isBusy();
                    boolean configLoaded = ((BravaVoUiState) uiState.getValue()).isConfigLoaded();
                    boolean editingConfig = ((BravaVoUiState) uiState.getValue()).isEditingConfig();
                    SubscriptionViewModel cancelTarget = (SubscriptionViewModel) viewModelLazy.getValue();
                    composer.startReplaceGroup(1341109169);
                    boolean cancelTargetChanged = composer.changedInstance(cancelTarget);
                    Object cancelReference = composer.rememberedValue();
                    if (cancelTargetChanged || cancelReference == emptyMarker) {
                        // Each W.e_2 here binds a no-argument SubscriptionViewModel method, by
                        // name and signature, to its target. The same keyed-group pattern repeats
                        // for the disclosure, save and power references.
                        cancelReference = new W.e_2(0, cancelTarget, SubscriptionViewModel.class, "cancelReplacingConfiguration",
                                "cancelReplacingConfiguration()V", 0, 5);
                        composer.updateRememberedValue(cancelReference);
                    }
                    KFunction cancelFunction = (KFunction) cancelReference;
                    composer.endReplaceGroup();
                    Function0 onCancelReplacing = (Function0) cancelFunction;
                    SubscriptionViewModel disclosureTarget = (SubscriptionViewModel) viewModelLazy.getValue();
                    composer.startReplaceGroup(1341111880);
                    boolean disclosureTargetChanged = composer.changedInstance(disclosureTarget);
                    Object disclosureReference = composer.rememberedValue();
                    if (disclosureTargetChanged || disclosureReference == emptyMarker) {
                        disclosureReference = new W.e_2(0, disclosureTarget, SubscriptionViewModel.class, "acceptVpnDisclosure", "acceptVpnDisclosure()V", 0, 6);
                        composer.updateRememberedValue(disclosureReference);
                    }
                    KFunction disclosureFunction = (KFunction) disclosureReference;
                    composer.endReplaceGroup();
                    Function0 onAcceptDisclosure = (Function0) disclosureFunction;
                    SubscriptionViewModel saveTarget = (SubscriptionViewModel) viewModelLazy.getValue();
                    composer.startReplaceGroup(1341114090);
                    boolean saveTargetChanged = composer.changedInstance(saveTarget);
                    Object saveReference = composer.rememberedValue();
                    if (saveTargetChanged || saveReference == emptyMarker) {
                        saveReference = new W.e_2(0, saveTarget, SubscriptionViewModel.class, "onSaveAndStartClicked", "onSaveAndStartClicked()V",
                                0, 7);
                        composer.updateRememberedValue(saveReference);
                    }
                    KFunction saveFunction = (KFunction) saveReference;
                    composer.endReplaceGroup();
                    Function0 onSaveAndStart = (Function0) saveFunction;
                    SubscriptionViewModel powerTarget = (SubscriptionViewModel) viewModelLazy.getValue();
                    composer.startReplaceGroup(1341116291);
                    boolean powerTargetChanged = composer.changedInstance(powerTarget);
                    Object powerReference = composer.rememberedValue();
                    if (powerTargetChanged || powerReference == emptyMarker) {
                        powerReference = new W.e_2(0, powerTarget, SubscriptionViewModel.class, "onPowerClicked", "onPowerClicked()V", 0, 8);
                        composer.updateRememberedValue(powerReference);
                    }
                    KFunction powerFunction = (KFunction) powerReference;
                    composer.endReplaceGroup();
                    Function0 onPower = (Function0) powerFunction;
                    composer.startReplaceGroup(1341118383);
                    // Keyed only on the activity instance, so the open action is kept across
                    // recompositions until the activity object changes.
                    boolean activityChanged = composer.changedInstance(activity);
                    Object openAction = composer.rememberedValue();
                    if (activityChanged || openAction == emptyMarker) {
                        // ActivityAction 0 opens the settings panel and is the last action passed to
                        // MainScreen.
                        openAction = new ActivityAction(activity, 0);
                        composer.updateRememberedValue(openAction);
                    }
                    Function0 openSettings = (Function0) openAction;
                    composer.endReplaceGroup();
                    // The five Function0 callbacks follow in this order: cancel replacing, accept
                    // disclosure, save and start, power, open settings. The link callback is the
                    // only Function1.
                    ComposeHelpersKt.MainScreen(config, linkInput, function1, connectionState, trafficSnapshot, deviceAccess, message, busy, notBusy, configLoaded, editingConfig, onCancelReplacing, onAcceptDisclosure, onSaveAndStart, onPower, openSettings, composer, 0, 0);
                    // The panel is composed after MainScreen and only while getSettingsOpen() is
                    // true; ActivityAction 0 sets that flag, and 1 and 2 clear it.
                    if (((BravaVoUiState) uiState.getValue()).getSettingsOpen()) {
                        StoredConfig config2 = ((BravaVoUiState) uiState.getValue()).getConfig();
                        boolean busy2 = ((BravaVoUiState) uiState.getValue()).isBusy();
                        composer.startReplaceGroup(1341127088);
                        boolean activityChanged2 = composer.changedInstance(activity);
                        Object closeAction = composer.rememberedValue();
                        if (activityChanged2 || closeAction == emptyMarker) {
                            // Action 1 closes the panel.
                            closeAction = new ActivityAction(activity, 1);
                            composer.updateRememberedValue(closeAction);
                        }
                        Function0 onClose = (Function0) closeAction;
                        composer.endReplaceGroup();
                        SubscriptionViewModel refreshTarget = (SubscriptionViewModel) viewModelLazy.getValue();
                        composer.startReplaceGroup(1341129513);
                        boolean refreshTargetChanged = composer.changedInstance(refreshTarget);
                        Object refreshReference = composer.rememberedValue();
                        if (refreshTargetChanged || refreshReference == emptyMarker) {
                            // The refresh and delete references follow the same pattern; the
                            // method name string alone decides which view model method each one
                            // binds.
                            W.e_2 reference = new W.e_2(0, refreshTarget, SubscriptionViewModel.class, "refreshConfiguration",
                                    "refreshConfiguration()V", 0, 9);
                            composer.updateRememberedValue(reference);
                            refreshReference = reference;
                        }
                        KFunction refreshFunction = (KFunction) refreshReference;
                        composer.endReplaceGroup();
                        Function0 onRefresh = (Function0) refreshFunction;
                        SubscriptionViewModel deleteTarget = (SubscriptionViewModel) viewModelLazy.getValue();
                        composer.startReplaceGroup(1341131688);
                        boolean deleteTargetChanged = composer.changedInstance(deleteTarget);
                        Object deleteReference = composer.rememberedValue();
                        if (deleteTargetChanged || deleteReference == emptyMarker) {
                            W.e_2 reference = new W.e_2(0, deleteTarget, SubscriptionViewModel.class, "deleteConfiguration",
                                    "deleteConfiguration()V", 0, 4);
                            composer.updateRememberedValue(reference);
                            deleteReference = reference;
                        }
                        KFunction deleteFunction = (KFunction) deleteReference;
                        composer.endReplaceGroup();
                        Function0 onDelete = (Function0) deleteFunction;
                        composer.startReplaceGroup(1341133877);
                        boolean activityChanged3 = composer.changedInstance(activity);
                        Object resetAction = composer.rememberedValue();
                        if (activityChanged3 || resetAction == emptyMarker) {
                            // Action 2 rewrites uiState in one compare-and-set: linkInput and
                            // message become empty, settingsOpen becomes false and editingConfig
                            // true, and the other fields are copied.
                            resetAction = new ActivityAction(activity, 2);
                            composer.updateRememberedValue(resetAction);
                        }
                        Function0 startReplacing = (Function0) resetAction;
                        composer.endReplaceGroup();
                        SubscriptionViewModel routingTarget = (SubscriptionViewModel) viewModelLazy.getValue();
                        composer.startReplaceGroup(1341136843);
                        boolean routingTargetChanged = composer.changedInstance(routingTarget);
                        Object routingReference = composer.rememberedValue();
                        if (routingTargetChanged || routingReference == emptyMarker) {
                            // setSmartRoutingEnabled takes a boolean, so this reference has arity
                            // 1 and is passed as the Function1 argument.
                            O0.o_2 reference = new O0.o_2(1, routingTarget, SubscriptionViewModel.class, "setSmartRoutingEnabled",
                                    "setSmartRoutingEnabled(Z)V", 0, 3);
                            composer.updateRememberedValue(reference);
                            routingReference = reference;
                        }
                        KFunction routingFunction = (KFunction) routingReference;
                        composer.endReplaceGroup();
                        // Argument order matches DeferredScreenCall's variant-0 constructor:
                        // config, busy, close, refresh, delete, start replacing, routing.
                        ComposeHelpersKt.AdvancedSettings(config2, busy2, onClose, onRefresh, onDelete, startReplacing, (Function1) routingFunction, composer, 0);
                    }
                }
                return unitValue;
            }
            case 1: {
                Composer composerContent = (Composer) composerObj;
                if ((((Number) changedObj).intValue() & 3) == 2 && composerContent.getSkipping()) {
                    composerContent.skipToGroupEnd();
                } else {
                    // A new variant-0 instance is created on each pass through this branch and
                    // passed through N.g_2.b with a fixed int and the composer; payload must be a
                    // MainActivity or the cast throws.
                    WebViewDefaults.ThemedContent(N.g_2.b(-1360258853, new SettingsScreenContent(0, (MainActivity) this.payload), composerContent), composerContent, 6);
                }
                return Unit.INSTANCE;
            }
            // Any variant other than 0 or 1 lands here, and no MainActivity is needed.
            default: {
                Composer composerContent2 = (Composer) composerObj;
                if ((((Number) changedObj).intValue() & 3) == 2 && composerContent2.getSkipping()) {
                    composerContent2.skipToGroupEnd();
                } else {
                    // Only the onClick and content slots are filled; the other optional TextButton
                    // arguments are null or false.
                    N.b_2 composableLambda = ComposableCache.accountButtonContent;
                    // payload must be a Function0 here or the cast throws ClassCastException;
                    // accountButtonContent is the button content.
                    ButtonKt.TextButton((Function0) this.payload, null, false, null, null, null, null, null, null, (Function3) composableLambda, composerContent2, 805306368, 510);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
