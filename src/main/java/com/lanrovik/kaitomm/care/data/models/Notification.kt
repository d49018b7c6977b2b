/*
 * A plain holder whose fields stay null when absent from the data, so a reader checks image and
 * video before showing either.
 */
package com.lanrovik.kaitomm.care.data.models

/**
 * A broadcast announcement: its title and text, with an optional image or video URL.
 */
class Notification {
    var id: String? = null
    var payload: Payload? = null

    class Payload {
        var title: String? = null
        var description: String? = null
        var image: String? = null
        var video: String? = null
    }
}
