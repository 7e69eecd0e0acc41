package channels

/**
 * Result of an operation on a channel: a value, a failure, or a closed failure
 * that may hold the cause of the closing.
 */
@JvmInline
public value class ChannelResult<out T> internal constructor(private val holder: Any?) {
    /**
     * Returns `true` if this instance represents a successful operation.
     */
    public val isSuccess: Boolean get() = holder !is Failed

    /**
     * Returns `true` if this instance represents precisely a closed result.
     */
    public val isClosed: Boolean get() = holder is ClosedResult

    /**
     * Returns the encapsulated exception of a closed result, or `null` otherwise.
     */
    public fun exceptionOrNull(): Throwable? = (holder as? ClosedResult)?.cause

    /**
     * Returns the encapsulated value in a successful result, or `null` in case of failure.
     */
    @Suppress("UNCHECKED_CAST")
    public fun valueOrNull(): T? = if (holder is Failed) null else holder as T

    /**
     * Returns the encapsulated value in a successful result, or throws an exception in case of failure.
     */
    @Suppress("UNCHECKED_CAST")
    public fun getOrThrow(): T {
        // Any holder that is not a Failed instance is a value, null included, so a successful null
        // stays distinct from a failure.
        if (holder !is Failed) return holder as T
        // A closed result rethrows its own cause; a closed result without a cause falls through to
        // the generic error.
        if (holder is ClosedResult) holder.cause?.let { throw it }
        error("Trying to call 'getOrThrow' on a failed channel result: $holder")
    }

    public override fun toString(): String =
        when (holder) {
            is ClosedResult -> holder.toString()
            else -> "Value($holder)"
        }

    internal open class Failed { override fun toString(): String = "Failed" }
    /**
     * ClosedResult extends Failed, so isSuccess and valueOrNull treat a closed result as a failure
     * too.
     */
    internal class ClosedResult(@JvmField val cause: Throwable?) : Failed() {
        override fun equals(other: Any?): Boolean = other is ClosedResult && cause == other.cause
        /**
         * A null cause hashes to 0, which matches equality by cause.
         */
        override fun hashCode(): Int = cause.hashCode()
        override fun toString(): String = "Closed($cause)"
    }

    internal companion object {
        /**
         * Plain failures carry no data, so one shared instance serves them all.
         */
        private val failed = Failed()

        fun <E> success(value: E): ChannelResult<E> = ChannelResult(value)
        fun <E> failure(): ChannelResult<E> = ChannelResult(failed)
        fun <E> closed(cause: Throwable?): ChannelResult<E> = ChannelResult(ClosedResult(cause))
    }
}
