/*
 * Throw helpers typed Nothing, so callers can use them where an expression needs a value.
 */
package app.arraymap

fun throwIndexError(): Nothing = throw IndexOutOfBoundsException()

fun throwUnsupported(msg: String): Nothing = throw UnsupportedOperationException(msg)

fun throwNoSuchElement(): Nothing = throw NoSuchElementException()

fun throwIllegalState(): Nothing = throw IllegalStateException()
