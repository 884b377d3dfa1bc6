package fm.qingting.common.exception

/**
 * Wrapper for exceptions that caught by self code.
 */
class CaughtException : Exception {

    /**
     * These mirror Exception's constructors, so a cause can be wrapped with or without a message.
     */
    constructor()
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
}
