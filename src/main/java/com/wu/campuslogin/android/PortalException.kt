package com.wu.campuslogin.android

/**
 * A login or logout that did not succeed; its message is what the failure dialog shows.
 */
class PortalException(message: String, cause: Throwable? = null) : Exception(message, cause)
