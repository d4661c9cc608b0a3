package r

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope

/** The scope of a BoxWithConstraints body. */
typealias q_2 = BoxWithConstraintsScope

/** The scope of a Row or button body. */
typealias N_2 = RowScope
