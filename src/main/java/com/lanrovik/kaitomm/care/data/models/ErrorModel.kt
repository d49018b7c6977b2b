/*
 * Wraps a single nullable error message as a Gson-mappable value.
 */
package com.lanrovik.kaitomm.care.data.models

data class ErrorModel(val error: String?)
