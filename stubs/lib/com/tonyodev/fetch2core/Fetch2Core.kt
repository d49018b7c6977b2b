/*
 * Stand-in for fetch2 (com.tonyodev.fetch2, which no registry serves): the members that the chat
 * screen calls. See com.tonyodev.fetch2.Fetch.
 */
package com.tonyodev.fetch2core

/**
 * A callback with a result.
 */
fun interface Func<R> {
    fun call(result: R)
}

/**
 * A part of a download, for downloads fetched in parts (this one fetches each file whole).
 */
interface DownloadBlock
