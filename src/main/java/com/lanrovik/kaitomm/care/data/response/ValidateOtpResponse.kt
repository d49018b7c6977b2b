/*
 * OTP validation result whose fields are all nullable, with any failure carried in the error
 * field.
 */
package com.lanrovik.kaitomm.care.data.response

class ValidateOtpResponse(
    val id: String? = null,
    val username: String? = null,
    val error: ValidateOtpErrorResponse? = null
)
