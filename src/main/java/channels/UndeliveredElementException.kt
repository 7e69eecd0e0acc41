package channels

import app.errors.SuppressingThrowableStrategy

/**
 * Thrown when onUndeliveredElement fails; its cause is the first failure and any later ones are
 * suppressed in it.
 */
public class UndeliveredElementException(message: String, cause: Throwable) : RuntimeException(message, cause)

private val suppressingStrategy = SuppressingThrowableStrategy()

/**
 * Calls the callback for the element. A failure becomes a new exception, or is added as
 * suppressed to the one given.
 */
internal fun <E> ((E) -> Unit).callUndeliveredElementCatchingException(
    element: E,
    undeliveredElementException: UndeliveredElementException? = null
): UndeliveredElementException? {
    try {
        invoke(element)
    } catch (exception: Throwable) {
        if (undeliveredElementException == null) {
            return UndeliveredElementException("Exception in undelivered element handler for $element", exception)
        }
        suppressingStrategy.suppress(undeliveredElementException, exception)
    }
    return undeliveredElementException
}
