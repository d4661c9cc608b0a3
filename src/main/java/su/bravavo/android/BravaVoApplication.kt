/*
 * Publishes the application as a static instance in onCreate and looks up ConnectivityManager
 * lazily on first use; !! throws if the system returns none.
 */
package su.bravavo.android

import android.app.Application
import android.net.ConnectivityManager

class BravaVoApplication : Application() {
    val connectivity: ConnectivityManager by lazy { getSystemService(ConnectivityManager::class.java)!! }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: BravaVoApplication
    }
}
