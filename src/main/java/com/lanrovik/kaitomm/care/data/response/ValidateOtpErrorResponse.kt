package com.lanrovik.kaitomm.care.data.response

/**
 * Why a code was refused.
 */
class ValidateOtpErrorResponse(
    val message: String? = null
)
