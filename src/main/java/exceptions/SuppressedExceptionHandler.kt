/*
 * Records exception as a suppressed exception on cause through Throwable.addSuppressed.
 */
package exceptions

import platform.ExceptionSupport

/**
 * 将异常作为被抑制的异常附加到原因异常上。
 */
open class SuppressedExceptionHandler : ExceptionSupport() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
