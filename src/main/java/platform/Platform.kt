/*
 * Both functions read the BravaVoApplication singleton, so calling them before its onCreate throws
 * for the uninitialized lateinit property.
 */
package platform

import android.content.Context
import android.net.ConnectivityManager
import su.bravavo.android.BravaVoApplication

/** The application context, for platform calls that outlive a single service instance. */
fun appContext(): Context = BravaVoApplication.instance

fun connectivityManager(): ConnectivityManager = BravaVoApplication.instance.connectivity
