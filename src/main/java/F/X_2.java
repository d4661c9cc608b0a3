package F;

import androidx.compose.runtime.SnapshotMutationPolicy;
import java.util.Objects;

/** The structural-equality policy of snapshot states (j). */
public final class X_2 implements SnapshotMutationPolicy {
    public static final X_2 j = new X_2();

    private X_2() {
    }

    @Override
    public boolean equivalent(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
