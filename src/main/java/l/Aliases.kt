package l

import androidx.compose.animation.AnimatedContentScope

/** The scope of an AnimatedContent body. */
typealias l_2 = AnimatedContentScope
