package channels

/**
 * An element in the channel's queue that no receiver has taken yet.
 */
public abstract class Send {
    public abstract val element: Any?

    /** Called once a receiver has taken the element. */
    internal open fun resumeSend() {}

    /** Called when the channel is cancelled before the element was taken. */
    public abstract fun resumeSendClosed(closed: Closed<*>)
}
