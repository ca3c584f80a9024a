/*
 * Wraps an OfflineLicenseError and uses its text as the exception message.
 */
package com.callanor.core.licensing

class OfflineLicenseException(val error: OfflineLicenseError) : Exception(error.message)
