package com.pridarex.kmmcommons.network

/**
 * Custom exception class to handle network-related errors.
 *
 * @property code The HTTP status code or custom error code.
 * @property message A human-readable message describing the error.
 */
class NetworkException(val code: Int, override val message: String) : Throwable()
