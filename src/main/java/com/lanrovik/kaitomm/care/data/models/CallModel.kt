/*
 * Call-queue creation body; when project is null, Gson leaves it out.
 */
package com.lanrovik.kaitomm.care.data.models

data class CallModel(val robotId: String?, val username: String?, val project: String? = null)
