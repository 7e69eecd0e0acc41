/*
 * Adds the receive side to AbstractSendChannel's locked queue. receive and tryReceive take the
 * oldest queued Send, or report the close or wait when nothing is queued. A receiver that must
 * wait is pushed onto the same queue as a continuation, where a later send finds it and resumes
 * it.
 */
package channels

import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Channel with a receive side: elements come out in the order they were sent.
 */
public abstract class AbstractChannel<E>(
        onUndeliveredElement: ((E) -> Unit)?
) : AbstractSendChannel<E>(onUndeliveredElement) {
    /** Whether the buffer is empty at every moment, and whether it is empty now. */
    protected abstract fun isBufferAlwaysEmpty(): Boolean
    protected abstract fun isBufferEmpty(): Boolean

    /**
     * Passes on the elements taken out of the queue on cancel: `list` is null, one [Send], or an
     * ArrayList of them, the newest first.
     */
    protected abstract fun callUndeliveredElement(list: Any?, closed: Closed<*>)

    public val isClosedForReceive: Boolean
        get() = synchronized(lock) {
            // Closed is not enough: queued elements still count until taken, and a subclass's
            // buffer must also be empty.
            closed != null && queue.firstOrNull() !is Send && (isBufferAlwaysEmpty() || isBufferEmpty())
        }

    public suspend fun receive(): E {
        val result = pollElement(null)
        // The first poll passes no receiver, so the common case neither creates a continuation nor
        // queues anything.
        if (result === ChannelSymbols.retrySymbol) return receiveSuspend()
        if (result is Closed<*>) throw result.receiveException
        @Suppress("UNCHECKED_CAST")
        return result as E
    }

    public fun tryReceive(): ChannelResult<E> {
        val result = pollElement(null)
        @Suppress("UNCHECKED_CAST")
        return when {
            result === ChannelSymbols.retrySymbol -> ChannelResult.failure()
            result is Closed<*> -> ChannelResult.closed(result.cause)
            else -> ChannelResult.success(result as E)
        }
    }

    private suspend fun receiveSuspend(): E = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { synchronized(lock) { queue.remove(cont) } }
        // Polling again with cont catches a send made since the first poll; otherwise cont is
        // queued under the lock before any sender can look.
        val result = pollElement(cont)
        @Suppress("UNCHECKED_CAST")
        when {
            // retrySymbol means cont is queued and stays suspended until a sender's resumeReceiver
            // resumes it.
            result === ChannelSymbols.retrySymbol -> {}
            result is Closed<*> -> cont.resumeWithException(result.receiveException)
            else -> cont.resume(result as E)
        }
    }

    // Takes the oldest queued element; with nothing queued answers the closed token, or
    // retrySymbol after queueing the receiver if one is given.
    private fun pollElement(receiver: Any?): Any? {
        val send = synchronized(lock) {
            if (queue.firstOrNull() !is Send) {
                // Returning from inside synchronized releases the lock. The close token is
                // answered only once no Send is left, so queued elements drain first.
                closed?.let { return it }
                if (receiver != null) queue.addLast(receiver)
                return ChannelSymbols.retrySymbol
            }
            queue.removeFirst() as Send
        }
        // Called after the lock is released; for a SendWaiter this resumes the suspended send with
        // true.
        send.resumeSend()
        return send.element
    }

    /**
     * Closes the channel with the cause and passes every element still queued to
     * callUndeliveredElement; receivers then see the close.
     */
    public fun cancel(cause: CancellationException? = null) {
        close(cause ?: CancellationException("Channel was cancelled"))
        val sends = ArrayList<Send>()
        val closedToken = synchronized(lock) {
            // After close, no receiver can be queued, so only Sends remain. Taking from the tail
            // turns a queue of a, b, c into [c, b, a].
            while (queue.isNotEmpty()) sends.add(queue.removeLast() as Send)
            closed!!
        }
        callUndeliveredElement(if (sends.size > 1) sends else sends.firstOrNull(), closedToken)
    }
}
