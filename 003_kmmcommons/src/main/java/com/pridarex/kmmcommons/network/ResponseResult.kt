package com.pridarex.kmmcommons.network

/**
 * A sealed class representing the result of a network operation.
 *
 * @param T The type of the data returned in the success case.
 *
 * Subclasses:
 * - [Success]: Represents a successful result, containing the data of type [T].
 * - [Error]: Represents an error result, containing the error details.
 *
 * Companion object:
 * - [success]: Factory function to create a [Success] instance.
 * - [error]: Factory function to create an [Error] instance.
 */
sealed class ResponseResult<out T : Any> {
    /**
     * Represents a successful result of a network operation.
     *
     * @param T The type of the data returned upon success.
     * @property data The data returned from the network operation.
     */
    data class Success<out T : Any>(val data: T) : ResponseResult<T>()

    /**
     * Represents an error result of a network operation.
     *
     * @param T The type of the data that could have been returned in a successful case.
     * @property error The throwable object that describes the error that occurred.
     */
    data class Error<out T : Any>(val error: Throwable) : ResponseResult<T>()

    /**
     * success() infers T from its argument. error() has no argument of type T, so the caller must
     * give T explicitly, as in error<User>(e), or let the expected type supply it. The T : Any
     * bound means Success never holds null data.
     */
    companion object {
        /**
         * Creates a [ResponseResult.Success] instance containing the provided data.
         *
         * @param T The type of the data.
         * @param data The successful data returned from the network operation.
         * @return A [ResponseResult.Success] containing the [data].
         */
        fun <T : Any> success(data: T) = Success(data)

        /**
         * Creates a [ResponseResult.Error] instance containing the provided error.
         *
         * @param T The type of the data.
         * @param error The error that occurred during the network operation.
         * @return A [ResponseResult.Error] representing the error.
         */
        fun <T : Any> error(error: Throwable) = Error<T>(error)
    }
}
