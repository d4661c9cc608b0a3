/*
 * Provides four shared dialog button contents, each chosen by an integer kind. The class
 * implements the (RowScope, Composer, Int) function shape of a compiled composable RowScope
 * lambda, so an instance can be passed where a button expects its content. invoke forwards to
 * body, which calls Content, and Content picks the text or icon layout for the kind.
 */
package app.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.common.accountIcon
import app.pelrerix.WebViewDefaults
import androidx.compose.ui.text.font.FontWeight

class DialogButtons private constructor(value: Int) : (RowScope, Composer, Int) -> Unit {
    private val kind = value

    /** Content as a button slot, so the constant can be handed to a button as its content. */
    private val body: @Composable RowScope.() -> Unit = { Content() }

    /**
     * The composer and change flags are passed to the composable body unchanged.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        (body as ComposableLambda).invoke(scope, composer, changed)
    }

    companion object {
        @JvmField
        val CANCEL_BUTTON: DialogButtons = DialogButtons(0)
        @JvmField
        val CONFIRM_BUTTON: DialogButtons = DialogButtons(1)
        @JvmField
        val CONTINUE_BUTTON: DialogButtons = DialogButtons(2)
        @JvmField
        val CABINET_BUTTON: DialogButtons = DialogButtons(3)
    }

    @Composable
    fun RowScope.Content() {
        // Kinds 0 to 2 are single labels; every other kind, here only 3, shows the account icon
        // and label.
        when (kind) {
            0 -> Text("Отмена")
            1 -> Text("Готово", color = Color(WebViewDefaults.primaryColor.toULong()), fontWeight = FontWeight.SemiBold)
            2 -> Text("Продолжить")
            else -> {
                // Icon and label share one tint, so both follow the accent color.
                val tint = Color(WebViewDefaults.accentColor.toULong())
                Icon(accountIcon(), contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
                Spacer(Modifier.width(10.dp))
                Text("Личный кабинет", color = tint)
            }
        }
    }
}
