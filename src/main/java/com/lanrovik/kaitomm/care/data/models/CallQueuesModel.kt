/*
 * Every field is nullable with no default, so a key missing from the parsed JSON stays null;
 * params nests the level, force and served values of one entry.
 */
package com.lanrovik.kaitomm.care.data.models

/**
 * A call from a bedside device in a project's queue, as listed by /queues/call and sent in the
 * signalling "request" events: event is "call" (a new call), "join", "connected", "cancel" or
 * "complete"; force names the nurse the call goes to, and served tells that a nurse has joined it.
 */
class CallQueuesModel {
    var jobId: Int? = null
    var event: String? = null
    var robotId: String? = null
    var robotName: String? = null
    var username: String? = null
    var project: String? = null
    var completedTime: String? = null
    var params: Params? = null

    class Params {
        var level: Int? = null
        var force: String? = null
        var served: Boolean? = null
    }
}
