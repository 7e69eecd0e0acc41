package channels

/**
 * Markers that offerElement answers with besides the closed token.
 */
internal object ChannelSymbols {
    /** The element was handed to a receiver or queued. */
    @JvmField val successSymbol: Any = Symbol("SUCCESS")
    /** No receiver took the element. */
    @JvmField val retrySymbol: Any = Symbol("RETRY")

    private class Symbol(private val name: String) {
        override fun toString(): String = name
    }
}
