/*
 * The first composition creates the lambda once and stores it in the composer's slot. Later
 * compositions reuse it with the block replaced, so its identity stays stable across
 * recompositions.
 */
package N;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

/** rememberComposableLambda, returning the b_2 the compiled classes cast it to. */
public final class g_2 {
    private g_2() {
    }

    public static b_2 b(int key, Object block, Composer composer) {
        Object remembered = composer.rememberedValue();
        if (remembered == Composer.Companion.getEmpty()) {
            remembered = new b_2(key, block, true);
            composer.updateRememberedValue(remembered);
        }
        b_2 lambda = (b_2) remembered;
        ((ComposableLambdaImpl) lambda.impl).update(block);
        return lambda;
    }
}
