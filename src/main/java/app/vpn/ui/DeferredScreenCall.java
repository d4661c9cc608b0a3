/*
 * Stores the full argument list of one of two composables and calls it again with the composer it
 * is given. The first constructor sets variant 0 and leads to AdvancedSettings; the second sets
 * variant 1 and leads to StatusContent. The Object fields hold different types per variant, so
 * invoke's casts are valid only for the variant the constructor chose. Both paths pass changedBits
 * with bit 0 set through F.d_2.Q.
 */
package app.vpn.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import app.bravavo.ConnectionState;
import app.bravavo.DeviceAccess;
import app.bravavo.StoredConfig;
import app.bravavo.TrafficSnapshot;
import common.ComposeHelpersKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DeferredScreenCall
        implements Function2 {

    /**
     * Only the constructors set it, to 0 or 1; invoke treats any non-zero value as the
     * StatusContent case.
     */
    public final int variant;

    public final Object subject;

    public final Object first;

    public final Object second;

    public final Object third;

    public final boolean flag;

    /**
     * In variant 0 this is the first of four Function0 callbacks, in the position where
     * SettingsScreenContent passes its close action to AdvancedSettings.
     */
    public final Function0 action;

    /**
     * Holds a Function1 in variant 0 and a Modifier in variant 1.
     */
    public final Object content;

    public final int changedBits;

    /**
     * Arguments are stored in the order AdvancedSettings takes them: config, busy flag, four
     * Function0 callbacks in sequence, then one Function1.
     */
    public DeferredScreenCall(
            StoredConfig config,
            boolean busy,
            Function0 function0,
            Function0 function02,
            Function0 function03,
            Function0 function04,
            Function1 function1,
            int changed) {
        this.variant = 0;
        this.subject = config;
        this.flag = busy;
        this.action = function0;
        this.first = function02;
        this.second = function03;
        this.third = function04;
        this.content = function1;
        this.changedBits = changed;
    }

    /**
     * errorField lands in third and is cast back to String for StatusContent; the Modifier goes
     * into content.
     */
    public DeferredScreenCall(
            ConnectionState connectionState,
            TrafficSnapshot trafficSnapshot,
            DeviceAccess deviceAccess,
            String errorField,
            boolean busy,
            Function0 function0,
            Modifier receipts,
            int changed) {
        this.variant = 1;
        this.subject = connectionState;
        this.first = trafficSnapshot;
        this.second = deviceAccess;
        this.third = errorField;
        this.flag = busy;
        this.action = function0;
        this.content = receipts;
        this.changedBits = changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        switch (this.variant) {
            case 0: {
                Composer composer = (Composer) composerObj;
                ((Integer) changedObj).intValue();
                int iUpdateChangedFlags = F.d_2.Q(this.changedBits | 1);
                ComposeHelpersKt.AdvancedSettings(
                        (StoredConfig) subject,
                        flag,
                        this.action,
                        (Function0) first,
                        (Function0) second,
                        (Function0) third,
                        (Function1) this.content,
                        composer,
                        iUpdateChangedFlags);
                return Unit.INSTANCE;
            }
            default: {
                // Unlike variant 0, this branch dereferences the boxed changed value with
                // getClass(); either way a null throws NullPointerException.
                Composer composer2 = (Composer) composerObj;
                ((Integer) changedObj).getClass();
                int iUpdateChangedFlags2 = F.d_2.Q(this.changedBits | 1);
                ComposeHelpersKt.StatusContent(
                        (ConnectionState) subject,
                        (TrafficSnapshot) first,
                        (DeviceAccess) second,
                        (String) third,
                        flag,
                        this.action,
                        (Modifier) this.content,
                        composer2,
                        iUpdateChangedFlags2);
                return Unit.INSTANCE;
            }
        }
    }
}
