package uk.telvovio

/**
 * API error carrying an optional machine-readable [code] alongside the message.
 */
class ApiException(message: String, val code: String? = null) : Exception(message)
