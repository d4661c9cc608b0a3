/*
 * Draws a consent checkbox with its caption. Both read and write a boolean state owned by the
 * caller, so the caller decides what consent unlocks and keeps the value across recompositions.
 */
package app.vpn.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.vpn.theme.AppColors

// Card body: a clickable row with the VPN consent checkbox and its caption.
@Composable
internal fun ColumnScope.VpnCardContent(consentState: MutableState<Boolean>) {
    // Tapping anywhere on the row flips the value. Because clickable is applied before padding,
    // the padded area responds too.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { consentState.value = !consentState.value }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange writes the new value directly, so the box and the row change the same
        // shared state.
        Checkbox(
            checked = consentState.value,
            onCheckedChange = { consentState.value = it },
            colors = CheckboxDefaults.colors(checkedColor = AppColors.Accent, uncheckedColor = AppColors.Border),
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the caption the width left after the checkbox and spacer, so long text
        // wraps instead of widening the row.
        Text(
            "Я понимаю, что приложение создает VPN-подключение, и согласен продолжить.",
            modifier = Modifier.weight(1f),
            color = AppColors.TextPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
