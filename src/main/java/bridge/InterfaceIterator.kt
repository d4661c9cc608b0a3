package bridge

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/**
 * Hands the core the interfaces BravaVoService.getInterfaces collected, in their list order.
 */
class InterfaceIterator : NetworkInterfaceIterator {
    lateinit var iterator: Iterator<NetworkInterface>

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): NetworkInterface = iterator.next()
}
