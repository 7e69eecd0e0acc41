/*
 * Senders and waiting receivers meet in one locked queue; a closed token is added once close is
 * called. send first hands the element to a waiting receiver. Otherwise it suspends as a
 * SendWaiter and loops whenever the state changed in between. close stores the token and fails any
 * waiting receivers. Every resume runs after the lock is released.
 */
package channels

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Send side of a channel. The queue holds either elements no receiver has taken yet (as [Send])
 * or waiting receivers, never both; a lock guards it.
 */
public abstract class AbstractSendChannel<E>(
        @JvmField protected val onUndeliveredElement: ((E) -> Unit)?
) {
    /**
     * Shared with AbstractChannel: every read or change of queue and closed happens under this
     * lock.
     */
    internal val lock = Any()
    internal val queue = ArrayDeque<Any>()
    /**
     * Set only by close and never cleared; every operation checks it first.
     */
    internal var closed: Closed<E>? = null

    /** Whether the buffer is full at every moment, and whether it is full now. */
    protected abstract fun isBufferAlwaysFull(): Boolean
    protected abstract fun isBufferFull(): Boolean

    public val isClosedForSend: Boolean get() = synchronized(lock) { closed != null }

    /**
     * Hands the element to a waiting receiver: answers successSymbol, retrySymbol when no
     * receiver waits, or the closed token.
     */
    protected open fun offerElement(element: E): Any {
        val receiver = synchronized(lock) {
            closed?.let { return it }
            // Only a receiver at the head counts; queued Sends or an empty queue answer
            // retrySymbol.
            if (queue.firstOrNull() !is CancellableContinuation<*>) return ChannelSymbols.retrySymbol
            queue.removeFirst()
        }
        // Resumed outside the lock, so the receiver's continuation never runs while the lock is
        // held.
        resumeReceiver(receiver, element)
        return ChannelSymbols.successSymbol
    }

    /**
     * Queues the element, or hands it to a receiver that began waiting meanwhile; answers `null`
     * then, or the closed token.
     */
    protected fun sendBuffered(element: E): Closed<*>? {
        val receiver = synchronized(lock) {
            closed?.let { return it }
            // With no receiver waiting, the element goes to the tail as a SendBuffered and the
            // caller returns without suspending.
            if (queue.firstOrNull() !is CancellableContinuation<*>) {
                queue.addLast(SendBuffered(element))
                return null
            }
            queue.removeFirst()
        }
        resumeReceiver(receiver, element)
        return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun resumeReceiver(receiver: Any, element: E) = (receiver as CancellableContinuation<E>).resume(element)

    public suspend fun send(element: E) {
        while (true) {
            // Example: no receiver waits, so this answers retrySymbol; sendSuspend then queues a
            // SendWaiter and returns true once a receive takes the element.
            val result = offerElement(element)
            when {
                result === ChannelSymbols.successSymbol -> return
                result is Closed<*> -> throw result.sendException
                sendSuspend(element) -> return
            }
        }
    }

    public fun trySend(element: E): ChannelResult<Unit> {
        val result = offerElement(element)
        return when {
            result === ChannelSymbols.successSymbol -> ChannelResult.success(Unit)
            result is Closed<*> -> ChannelResult.closed(result.cause)
            else -> ChannelResult.failure()
        }
    }

    // Waits until a receiver takes the element (true), or answers false at once when a receiver
    // or room came after the offer, so the element is offered again.
    private suspend fun sendSuspend(element: E): Boolean = suspendCancellableCoroutine { cont ->
        val waiter = SendWaiter(element, cont)
        // Takes the waiter out if the sender is cancelled while queued; a waiter already taken is
        // no longer in the queue.
        cont.invokeOnCancellation { synchronized(lock) { queue.remove(waiter) } }
        val result = synchronized(lock) {
            when {
                closed != null -> closed
                queue.firstOrNull() is CancellableContinuation<*> -> ChannelSymbols.retrySymbol
                // With room in the buffer, no waiter is queued; resuming with false sends control
                // back to offerElement.
                !isBufferAlwaysFull() && !isBufferFull() -> ChannelSymbols.retrySymbol
                else -> queue.addLast(waiter).let { null }
            }
        }
        // Null means the waiter is queued; the send stays suspended until a receiver's poll calls
        // its resumeSend.
        when (result) {
            null -> {}
            is Closed<*> -> cont.resumeWithException(result.sendException)
            else -> cont.resume(false)
        }
    }

    /**
     * Closes the channel; receivers still take what is queued and then see the close. Answers
     * `false` when it was closed already.
     */
    public fun close(cause: Throwable? = null): Boolean {
        val closedToken = Closed<E>(cause)
        val receivers = synchronized(lock) {
            if (closed != null) return false
            closed = closedToken
            // Queued elements are left for receivers to drain; the queue cannot hold receivers at
            // the same time.
            if (queue.firstOrNull() is Send) return true
            queue.toList().also { queue.clear() }
        }
        // Each waiting receiver gets the token's receiveException, outside the lock.
        receivers.forEach { (it as CancellableContinuation<*>).resumeWithException(closedToken.receiveException) }
        return true
    }

    /** A queued element that no sender waits for. */
    public class SendBuffered<out E>(override val element: E) : Send() {
        /**
         * No sender waits on a buffered element, so there is nothing to wake on close.
         */
        override fun resumeSendClosed(closed: Closed<*>) {}
    }

    /**
     * Its resumeSend returns true from sendSuspend once a receiver takes the element.
     */
    private class SendWaiter(override val element: Any?, private val cont: CancellableContinuation<Boolean>) : Send() {
        override fun resumeSend() = cont.resume(true)
        override fun resumeSendClosed(closed: Closed<*>) = cont.resumeWithException(closed.sendException)
    }
}
