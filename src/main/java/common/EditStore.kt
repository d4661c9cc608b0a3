package common

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlin.coroutines.Continuation

/**
 * Runs one of the Java preference edit lambdas (a SuspendLambda taking MutablePreferences) through
 * DataStore's edit.
 */
@Suppress("UNCHECKED_CAST")
suspend fun editStore(
    store: DataStore<Preferences>,
    transform: Function2<MutablePreferences, Continuation<Unit>, Any?>,
): Preferences = store.edit(transform as suspend (MutablePreferences) -> Unit)
