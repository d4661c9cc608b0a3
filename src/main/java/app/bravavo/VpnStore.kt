package app.bravavo

import E0.p_2
import F.w0_2
import S1.A
import android.content.Context
import e1.P_2

val dataStoreDelegate = h1.b_2(h1.a_2.f, A.a(w1.c_2.h(Z1.d_2.g, A.b())))

/** Creates the data store once, under the delegate's lock, and returns it afterwards. */
val Context.vpnDataStore: p_2
    get() {
        val delegate = dataStoreDelegate
        var instance = delegate.d
        // This is double-checked creation. The unlocked read skips the lock once the store exists,
        // and the second check under the lock stops two threads from each building one.
        if (instance == null) {
            instance = synchronized(delegate.c) {
                if (delegate.d == null) {
                    // applicationContext outlives activities, so the store never keeps a
                    // shorter-lived context.
                    val applicationContext = this.applicationContext
                    val migrations = delegate.a.invoke(applicationContext)
                    val scope = delegate.b
                    val fileProducer = w0_2(applicationContext, 3, delegate)
                    val storage = g1.f_2(o2.m_2.a, B.a_2(16, fileProducer))
                    val corruptionHandler = E0.a_2(17)
                    val initTasks = i0.c_2.H(e1.d_2(migrations, null))
                    val dataStore = P_2(storage, initTasks, corruptionHandler, scope)
                    delegate.d = p_2(p_2(dataStore))
                }
                delegate.d!!
            }
        }
        return instance
    }
