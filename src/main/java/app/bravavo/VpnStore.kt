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
        val instance = delegate.getValue(this, Context::vpnDataStore)
        return instance
    }
