/*
 * Both calls run unconditionally, so the caller must already know the value is new. stored is what
 * the next comparison reads, and value is what block receives.
 */
package F;

import androidx.compose.runtime.Composer;
import kotlin.jvm.functions.Function2;

/** The tail of Updater.set for an int value: stores it and applies block to the node. */
public final class m_2 {
    private m_2() {
    }

    public static void o(int stored, Composer composer, int value, Function2 block) {
        composer.updateRememberedValue(stored);
        composer.apply(value, block);
    }
}
