/*
 * Gives Java static access to Compose runtime entry points: state creation, changed-flag updates,
 * effects and node updates. N keeps a value in the composer's current slot and applies a block to
 * the current node, so it must be reached at the same point of every composition.
 */
package F;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;
import java.util.Objects;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Runtime calls under the short names the compiled UI classes use. */
public final class d_2 {
    private d_2() {
    }

    /** mutableStateOf(value, policy). */
    public static MutableState G(Object value, SnapshotMutationPolicy policy) {
        return SnapshotStateKt.mutableStateOf(value, policy);
    }

    /** updateChangedFlags: the flags a restarted call passes on. */
    public static int Q(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }

    /** LaunchedEffect(key, block). */
    public static void d(Composer composer, Function2 block, Object key) {
        EffectsKt.LaunchedEffect(key, block, composer, 6);
    }

    /** SideEffect(effect). */
    public static void f(Function0 effect, Composer composer) {
        EffectsKt.SideEffect(effect, composer, 0);
    }

    /** Updater.set: applies block to the node when the value is new. */
    public static void N(Composer composer, Function2 block, Object value) {
        // While inserting there is no remembered value yet, so the block always runs on first
        // composition. Later it runs only when value differs from the stored one by equals; an
        // equal value leaves both the slot and the node alone.
        if (composer.getInserting() || !Objects.equals(composer.rememberedValue(), value)) {
            composer.updateRememberedValue(value);
            composer.apply(value, block);
        }
    }
}
