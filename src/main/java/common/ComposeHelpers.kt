package common

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.bravavo.ByteFormatter
import app.bravavo.ConnectionState
import app.bravavo.DeviceAccess
import app.bravavo.StoredConfig
import app.bravavo.TrafficSnapshot
import app.pelrerix.WebViewDefaults
import app.vpn.ui.ComposableCache
import app.vpn.ui.ConstraintAwareBox
import app.vpn.ui.DeviceActionTask
import app.vpn.ui.EntryButton
import app.vpn.ui.MainScreenContent
import app.vpn.ui.OutlinedActionButton
import app.vpn.ui.SettingsScreenContent
import app.vpn.ui.VpnCardContent
import su.bravavo.android.MainActivity
import su.bravavo.android.runtime.RuntimeDiagnostics
import su.bravavo.android.ui.ConnectionUi
import su.bravavo.android.ui.PasteButtonContent
import su.bravavo.android.ui.PasteConfigAction

// The app's composables the compiled UI classes call (the short a.a_2 names forward here).

/** The main screen on the theme background; the parameters go to MainScreenContent. */
@Composable
fun MainScreen(
    config: StoredConfig,
    linkInput: String,
    onLinkChanged: (String) -> Unit,
    state: ConnectionState,
    traffic: TrafficSnapshot,
    access: DeviceAccess?,
    message: String,
    busy: Boolean,
    notBusy: Boolean,
    configLoaded: Boolean,
    editingConfig: Boolean,
    onCancelReplacing: () -> Unit,
    onAcceptDisclosure: () -> Unit,
    onSaveAndStart: () -> Unit,
    onPower: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        @Suppress("UNCHECKED_CAST")
        MainScreenContent(
            configLoaded, config, editingConfig, onOpenSettings, state, traffic, access, message, busy, onPower,
            onAcceptDisclosure, linkInput, notBusy, onLinkChanged as (Any?) -> Any?, onSaveAndStart, onCancelReplacing
        ).invoke(currentComposer, 0)
    }
}

/**
 * The settings panel, drawn over the main screen from the bottom (its messages stay visible above):
 * refresh, replace and delete, copying the diagnostics, compatibility mode, personal account. A
 * tap outside closes it.
 */
@Composable
fun AdvancedSettings(
    config: StoredConfig,
    busy: Boolean,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onDelete: () -> Unit,
    onReplace: () -> Unit,
    onSmartRouting: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))
            .clickable(interactionSource = null, indication = null, onClick = onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Surface(
            Modifier.fillMaxWidth().clickable(interactionSource = null, indication = null) {},
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(24.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { ComposableCache.settingsTitle.invoke(currentComposer, 0) }
                    TextButton(onClick = onClose) { ComposableCache.doneLabel.invoke(this, currentComposer, 0) }
                }
                Spacer(Modifier.height(16.dp))
                SettingsAction(Icons.Filled.Refresh, "Обновить конфигурацию", WebViewDefaults.primaryTextColor, !busy, onRefresh)
                SettingsAction(Icons.Filled.Edit, "Заменить ссылку", WebViewDefaults.primaryTextColor, !busy, onReplace)
                SettingsAction(Icons.Filled.Delete, "Удалить конфигурацию", WebViewDefaults.primaryColor, !busy, onDelete)
                SettingsAction(Icons.Filled.Info, "Скопировать диагностику", WebViewDefaults.primaryTextColor, true) {
                    // The report begins with the message on screen, ended by a newline.
                    val message = MainActivity.viewModelOf(context as MainActivity).uiState.value.message
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("diagnostics", RuntimeDiagnostics.append(context, message + "\n")))
                }
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !busy) { onSmartRouting(!config.smartRoutingEnabled) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Режим совместимости", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                    SwitchContent(config.smartRoutingEnabled)
                }
                Spacer(Modifier.height(8.dp))
                SettingsScreenContent(2, DeviceActionTask(context, 0)).invoke(currentComposer, 0)
            }
        }
    }
}

@Composable
private fun SettingsAction(icon: ImageVector, label: String, color: Long, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), enabled = enabled) {
        OutlinedActionButton(icon, color, enabled, label).invoke(this, currentComposer, 0)
    }
}

/** The dashboard: state, message, power button, traffic, server card and access expiry. */
@Composable
fun StatusContent(
    state: ConnectionState,
    traffic: TrafficSnapshot,
    access: DeviceAccess?,
    message: String,
    busy: Boolean,
    onPower: () -> Unit,
    modifier: Modifier,
) {
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        AnimatedText(stateTitle(state), "status-title", ComposableCache.statusTitle)
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            AnimatedText(message, "status-message", ComposableCache.messageText)
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
            ConstraintAwareBox(state, !busy, onPower).invoke(this, currentComposer, 0)
        }
        val ink = Color(WebViewDefaults.primaryTextColor.toULong())
        val gray = Color(WebViewDefaults.secondaryTextColor.toULong())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            LabelText(
                ByteFormatter.formatBytes(traffic.rxBytes) + " · " + ByteFormatter.formatBytes(traffic.rxRateBytesPerSecond) + "/s",
                ink, gray, Icons.Filled.KeyboardArrowDown, Modifier,
            )
            LabelText(
                ByteFormatter.formatBytes(traffic.txBytes) + " · " + ByteFormatter.formatBytes(traffic.txRateBytesPerSecond) + "/s",
                ink, gray, Icons.Filled.KeyboardArrowUp, Modifier,
            )
        }
        Spacer(Modifier.height(12.dp))
        ConnectionUi.server(currentComposer)
        ConnectionUi.expiry(currentComposer)
    }
}

/** The title the notification gives each state. */
private fun stateTitle(state: ConnectionState): String = when (state) {
    ConnectionState.Connected -> "Подключено"
    ConnectionState.Checking -> "Проверка подключения"
    ConnectionState.Connecting -> "Подключение…"
    ConnectionState.Reconnecting -> "Переподключение…"
    ConnectionState.Error -> "Ошибка подключения"
    else -> "Отключено"
}

@Composable
private fun AnimatedText(text: String, label: String, content: Function4<Any?, Any?, Composer, Int, Any?>) {
    AnimatedContent(text, label = label) { content.invoke(this, it, currentComposer, 0) }
}

/** An icon in [hint] before [text] in [color]. */
@Composable
@JvmName("LabelText")
fun LabelText(text: String, color: Color, hint: Color, icon: ImageVector, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = hint)
        Spacer(Modifier.width(4.dp))
        Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The VPN disclosure: the consent row, then "Продолжить" once it is ticked. */
@Composable
fun PermissionPrompt(onAccept: () -> Unit) {
    val consent = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Card(Modifier.fillMaxWidth()) { VpnCardContent(consent) }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth(), enabled = consent.value) {
            ComposableCache.continueLabel.invoke(this, currentComposer, 0)
        }
    }
}

/** "Отмена" under the link form while a stored link is being replaced. */
@Composable
fun CancelReplaceButton(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        ComposableCache.cancelLabel.invoke(this, currentComposer, 0)
    }
}

/** The header: the settings button at the end of the row. */
@Composable
fun ActionRow(onSettings: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onSettings) { ComposableCache.settingsIconContent.invoke(currentComposer, 0) }
    }
}

/** The link entry: the field, "Вставить" from the clipboard, "Добавить", and the message. */
@Composable
fun LinkEntry(link: String, message: String, enabled: Boolean, onLinkChange: (String) -> Unit, onSubmit: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(value = link, onValueChange = onLinkChange, modifier = Modifier.fillMaxWidth(), enabled = enabled, singleLine = true)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { PasteConfigAction(context, onLinkChange).invoke() }, enabled = enabled) {
                PasteButtonContent().invoke(this, currentComposer, 0)
            }
            Spacer(Modifier.width(12.dp))
            Button(onClick = onSubmit, modifier = Modifier.weight(1f), enabled = enabled) {
                EntryButton(!enabled).invoke(this, currentComposer, 0)
            }
        }
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            AnimatedText(message, "entry-message", ComposableCache.messageText)
        }
    }
}

/** The compatibility-mode switch; the row around it takes the taps. */
@Composable
fun SwitchContent(checked: Boolean) {
    Switch(checked = checked, onCheckedChange = null)
}

/** The backdrop drawn first in the main screen's box. */
@Composable
fun ScreenBackground() {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
}

/** The loading indicator shown until the stored configuration is read. */
@Composable
fun LoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

/** The settings button's icon. */
fun settingsIcon(): ImageVector = Icons.Filled.Settings
