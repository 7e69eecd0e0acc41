package channels

import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException

/**
 * The token a closed channel answers with; it holds the cause of the closing, or `null` for a
 * plain close.
 */
public class Closed<E> internal constructor(@JvmField public val cause: Throwable?) {
    internal val sendException: Throwable get() = cause ?: ClosedSendChannelException("Channel was closed")
    internal val receiveException: Throwable get() = cause ?: ClosedReceiveChannelException("Channel was closed")

    override fun toString(): String = "Closed($cause)"
}
