/*
 * Checks UndeliveredSendChannel as a buffered channel. Its sends here never suspend, elements
 * still buffered after close stay receivable, cancel passes every unreceived element to the
 * callback, and trySend and tryReceive return results that tell success, failure and closed apart.
 */
package channels

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's runner: kotlin's addSuppressed reads android.os.Build, which needs the Android sandbox.
@RunWith(RobolectricTestRunner::class)
class UndeliveredSendChannelTest {
    @Test
    fun sendsReceivesDrainsAndPassesOnUndeliveredElements() = runBlocking {
        val channel = UndeliveredSendChannel<Int>(null)
        // A receiver waits first, so the first send goes straight to it; yield lets the async
        // block reach receive before that.
        val waiting = async { channel.receive() }
        yield()
        channel.send(1)
        channel.send(2)
        // With no receiver left, 2 and 3 are buffered rather than suspending or failing.
        assertTrue(channel.trySend(3).isSuccess)
        assertEquals(1, waiting.await())
        assertEquals(2, channel.receive())
        channel.close()
        assertTrue(channel.isClosedForSend)
        // Closing keeps the buffered elements: 3 is still received, and only after that is the
        // channel closed for receive.
        assertEquals(3, channel.tryReceive().getOrThrow())
        assertTrue(channel.isClosedForReceive)

        val undelivered = mutableListOf<Int>()
        val cancelled = UndeliveredSendChannel<Int> { undelivered += it }
        (1..3).forEach { cancelled.send(it) }
        assertEquals(1, cancelled.receive())
        cancelled.cancel()
        // cancel passes the unreceived 2 and 3 to the callback in the order they were sent.
        assertEquals(listOf(2, 3), undelivered)
        assertTrue(cancelled.tryReceive().isClosed)
    }

    @Test
    fun channelResultAnswersSuccessFailureAndClosed() {
        val channel = UndeliveredSendChannel<String?>(null)
        // A null element is valid, so a success holding null has to be told apart from an empty
        // failure by isSuccess and not by the value.
        channel.trySend(null)
        val success = channel.tryReceive()
        assertTrue(success.isSuccess)
        assertEquals(null, success.getOrThrow())
        val failure = channel.tryReceive()
        assertFalse(failure.isSuccess || failure.isClosed)
        assertEquals(null, failure.valueOrNull())

        channel.close()
        val closed = channel.trySend("a")
        assertTrue(closed.isClosed && !closed.isSuccess)
        // Closed without a cause, the result reports no exception, yet getOrThrow still throws
        // IllegalStateException.
        assertEquals(null, closed.exceptionOrNull())
        assertTrue(runCatching { closed.getOrThrow() }.exceptionOrNull() is IllegalStateException)

        val cause = RuntimeException("gone")
        val withCause = UndeliveredSendChannel<String>(null).apply { close(cause) }.tryReceive()
        // With a cause, exceptionOrNull and getOrThrow both give that same object.
        assertSame(cause, withCause.exceptionOrNull())
        assertSame(cause, runCatching { withCause.getOrThrow() }.exceptionOrNull())
    }

    @Test
    fun callbackFailuresAreChainedInOrder() {
        val handed = mutableListOf<Int>()
        val failures = (0..3).map { RuntimeException("fail $it") }
        val channel = UndeliveredSendChannel<Int> {
            handed += it
            if (it != 2) throw failures[it]
        }
        (0..3).forEach { channel.trySend(it) }
        // Every element still reaches the callback after a failure. The first failure becomes the
        // cause, and the later ones are added as suppressed to the thrown exception in order;
        // element 2 does not throw and adds nothing.
        val thrown = runCatching { channel.cancel() }.exceptionOrNull() as UndeliveredElementException
        assertEquals(listOf(0, 1, 2, 3), handed)
        assertSame(failures[0], thrown.cause)
        assertEquals(listOf(failures[1], failures[3]), thrown.suppressed.toList())
    }
}
