package app.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.common.accountIcon
import app.pelrerix.WebViewDefaults

/**
 * The private constructor limits instances to the four constants; kind picks what Content draws.
 */
class DialogButtons private constructor(value: Int) {
    private val kind = value

    companion object {
        val CANCEL_BUTTON: DialogButtons = DialogButtons(0)
        val CONFIRM_BUTTON: DialogButtons = DialogButtons(1)
        val CONTINUE_BUTTON: DialogButtons = DialogButtons(2)
        val CABINET_BUTTON: DialogButtons = DialogButtons(3)
    }

    @Composable
    fun RowScope.Content() {
        when (kind) {
            0 -> Text("Отмена")
            1 -> Text("Готово", color = WebViewDefaults.primaryColor, fontWeight = E0.m_2.j)
            2 -> Text("Продолжить")
            else -> {
                val tint = WebViewDefaults.accentColor
                // No description is set because the label beside the icon names the button.
                Icon(accountIcon(), contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
                Spacer(Modifier.width(10.dp))
                Text("Личный кабинет", color = tint)
            }
        }
    }
}
