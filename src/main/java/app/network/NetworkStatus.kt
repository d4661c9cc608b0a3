package app.network

import android.content.Context
import app.vpn.core.NetworkInfoProvider
import diagnostics.DeviceDiagnostics

/** The network snapshot of NetworkInfoProvider, under the name the start flow uses. */
fun networkStatus(context: Context): DeviceDiagnostics = NetworkInfoProvider.snapshot(context)
