/*
 * Records a secondary exception on its cause through Throwable.addSuppressed, so it stays attached
 * instead of being dropped.
 */
package app.errors

import app.platform.ThrowableStrategy

open class SuppressingThrowableStrategy : ThrowableStrategy() {
    override fun suppress(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
