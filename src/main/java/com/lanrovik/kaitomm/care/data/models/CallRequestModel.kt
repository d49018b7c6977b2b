/*
 * A mutable holder of nullable strings; being Serializable lets it travel as an Intent extra.
 */
package com.lanrovik.kaitomm.care.data.models

import java.io.Serializable

/**
 * A group call or invitation to a room, as the signalling "meeting" events carry it.
 */
class CallRequestModel : Serializable {
    var roomId: String? = null
    var roomName: String? = null
    var roomType: String? = null
    var project: String? = null
    var fromName: String? = null
}
