/*
 * Abstract hook: each subclass supplies what suppress does with the second exception.
 */
package app.platform

/**
 * Decides what becomes of an exception that arrives while another one, the cause, is already
 * being handled.
 */
abstract class ThrowableStrategy {
    abstract fun suppress(cause: Throwable, exception: Throwable)
}
