/*
 * Runs one of four fixed actions, chosen by the action code given at construction, using the
 * stored context. Codes 0 to 2 open screens and return Unit. Any other code reads a bundled HTML
 * asset and returns its text as a String.
 */
package app.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import su.bravavo.android.ui.TelegramAccount

class DeviceActionTask(@JvmField val context: Context, @JvmField val action: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (action) {
            0 -> {
                TelegramAccount.open(context)
                return Unit
            }
            1 -> {
                context.startActivity(Intent("android.settings.WIRELESS_SETTINGS"))
                return Unit
            }
            2 -> {
                context.startActivity(
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://t.me/example_channel")
                    )
                )
                return Unit
            }
            else -> {
                val open = context.assets.open("power/power.bundle.html")
                val charset = Charsets.UTF_8
                val streamReader = InputStreamReader(open, charset)
                val reader = BufferedReader(streamReader, 8192)
                // use closes the reader, and with it the asset stream, even when readText throws;
                // the whole file comes back as one string.
                return reader.use { it.readText() }
            }
        }
    }
}
