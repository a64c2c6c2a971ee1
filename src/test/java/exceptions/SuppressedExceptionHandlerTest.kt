package exceptions

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: Kotlin's addSuppressed asks android.os.Build, which only the Android host has.
@RunWith(RobolectricTestRunner::class)
class SuppressedExceptionHandlerTest {
    @Test
    fun addSuppressedAttachesTheExceptionToTheCause() {
        val cause = IllegalStateException("cause")
        val exception = RuntimeException("exception")
        SuppressedExceptionHandler().addSuppressed(cause, exception)
        // Throwable does not override equals, so this passes only if the very same exception
        // instance was attached to the cause.
        assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
    }
}
