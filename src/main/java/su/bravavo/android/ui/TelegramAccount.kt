package su.bravavo.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** The personal account ("Личный кабинет"), kept in the service's Telegram bot. */
object TelegramAccount {
    private const val URL = "https://t.me/example_bot"

    fun open(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(URL)))
    }
}
