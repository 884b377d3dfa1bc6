/*
 * initErrorReporter sets a debug flag and a reporter. throwInDebugMode then either rethrows the
 * error in debug mode, or wraps it in CaughtException, prints it and passes it to the reporter.
 * The run and call helpers run a block through this path and, on failure, return nothing, null, a
 * fixed fallback or a supplied one.
 */
@file:JvmName("ErrorUtil")

package fm.qingting.common.exception

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Until initErrorReporter runs, errors are printed but not thrown or reported.
 */
private var errorDebugMode = false
private var errorReporter: ((Throwable) -> Unit)? = null

fun initErrorReporter(debugMode: Boolean, reporter: (Throwable) -> Unit) {
    errorDebugMode = debugMode
    errorReporter = reporter
}

/**
 * Throw directly in debug mode, and report to [errorReporter] otherwise.
 * Use this function to handle exceptions that were hard to recover at runtime.
 */
fun throwInDebugMode(cause: Throwable) {
    if (errorDebugMode) {
        throw cause
    } else {
        val e = CaughtException(cause)
        e.printStackTrace()
        errorReporter?.invoke(e)
    }
}

fun throwInDebugMode(msg: String, cause: Throwable) = throwInDebugMode(RuntimeException(msg, cause))

inline fun runReportingError(block: () -> Unit) = try {
    block()
} catch (t: Throwable) {
    throwInDebugMode(t)
}

/**
 * In debug mode the rethrow escapes, so the null return is reached only when debug mode is off.
 */
inline fun <T> callReportingError(block: () -> T) = try {
    block()
} catch (t: Throwable) {
    throwInDebugMode(t)
    null
}

inline fun <T> callReportingError(block: () -> T, fallback: T) = try {
    block()
} catch (t: Throwable) {
    throwInDebugMode(t)
    fallback
}

inline fun <T> callReportingError(block: () -> T, fallbackSupplier: () -> T) = try {
    block()
} catch (t: Throwable) {
    throwInDebugMode(t)
    fallbackSupplier()
}

fun Throwable?.getStackTraceString(): String {
    if (this == null) return ""
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    this.printStackTrace(pw)
    pw.flush()
    return sw.toString()
}
