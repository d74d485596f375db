// Stand-in for RootEncoder's com.pedro.common.ConnectChecker, which no registry serves: the
// callbacks through which the publisher stand-ins (RtmpCamera2, SrtCamera2) report their connection.
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
