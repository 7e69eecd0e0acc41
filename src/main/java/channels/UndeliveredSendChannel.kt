package channels

/**
 * Channel whose buffer is never full: an element that cannot be handed to a waiting
 * receiver is queued instead.
 */
public open class UndeliveredSendChannel<E>(
        onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    /**
     * These four answers describe a buffer that never holds an element and never makes a sender
     * wait.
     */
    final override fun isBufferAlwaysEmpty(): Boolean = true
    final override fun isBufferEmpty(): Boolean = true
    final override fun isBufferAlwaysFull(): Boolean = false
    final override fun isBufferFull(): Boolean = false

    // Queued elements are handed to onUndeliveredElement, other senders are resumed with the close.
    @Suppress("UNCHECKED_CAST")
    override fun callUndeliveredElement(list: Any?, closed: Closed<*>) {
        var undeliveredElementException: UndeliveredElementException? = null
        // The list is null when there are no waiters, a single Send for one waiter, or an
        // ArrayList for several.
        if (list != null) {
            if (list !is ArrayList<*>) {
                val send = list as Send
                if (send is AbstractSendChannel.SendBuffered<*>) {
                    undeliveredElementException =
                        onUndeliveredElement?.callUndeliveredElementCatchingException(send.element as E, null)
                } else {
                    send.resumeSendClosed(closed)
                }
            } else {
                // Every entry is handled even if a callback throws, because each failure is
                // chained onto the previous exception.
                for (i in list.size - 1 downTo 0) {
                    val send = list[i] as Send
                    if (send is AbstractSendChannel.SendBuffered<*>) {
                        undeliveredElementException = onUndeliveredElement?.callUndeliveredElementCatchingException(
                            send.element as E,
                            undeliveredElementException
                        )
                    } else {
                        send.resumeSendClosed(closed)
                    }
                }
            }
        }
        // This is thrown only after every element has been passed on and every other sender has
        // been resumed.
        undeliveredElementException?.let { throw it }
    }

    override fun offerElement(element: E): Any {
        while (true) {
            val result = super.offerElement(element)
            when {
                result === ChannelSymbols.successSymbol -> return ChannelSymbols.successSymbol
                result === ChannelSymbols.retrySymbol -> { // queue the element; retry if a receiver is waiting
                    // A null result means the element was queued. A Closed token goes back to
                    // the caller, and any other result offers the element again.
                    val sendResult = sendBuffered(element) ?: return ChannelSymbols.successSymbol
                    if (sendResult is Closed<*>) return sendResult
                }
                result is Closed<*> -> return result
                else -> throw IllegalStateException("Invalid offerInternal result $result")
            }
        }
    }
}
