package app.bravavo

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import android.content.Context

val dataStoreDelegate = preferencesDataStore(name = "secray_settings")

/** Creates the data store once, under the delegate's lock, and returns it afterwards. */
val Context.vpnDataStore: DataStore<Preferences>
    get() {
        val delegate = dataStoreDelegate
        // This is double-checked creation. The unlocked read skips the lock once the store exists,
        // and the second check under the lock stops two threads from each building one.
        val instance = delegate.getValue(this, Context::vpnDataStore)
        return instance
    }
