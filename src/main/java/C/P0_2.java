package C;

import androidx.compose.material3.Typography;
import androidx.compose.material3.TypographyKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

/** LocalTypography. */
public final class P0_2 {
    /**
     * Exposes material3's LocalTypography as the static field a, so Java callers can read the
     * theme's current text styles.
     */
    public static final ProvidableCompositionLocal<Typography> a = TypographyKt.getLocalTypography();

    private P0_2() {
    }
}
