/*
 * Body shared by the call-queue join, connected and complete requests.
 */
package com.lanrovik.kaitomm.care.data.models

data class CallJoinModel(val jobId: Int?, val username: String?)
