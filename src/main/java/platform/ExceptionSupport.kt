/*
 * Declares an abstract addSuppressed, taking a cause and an exception, for subclasses to
 * implement.
 */
package platform

/**
 * 异常处理的基类：如何把一个异常附加到另一个异常上由子类决定。
 */
abstract class ExceptionSupport {
    abstract fun addSuppressed(cause: Throwable, exception: Throwable)
}
