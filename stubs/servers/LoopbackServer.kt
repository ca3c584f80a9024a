/*
 * What the stand-ins in this folder run on (not a stand-in itself): a mockwebserver3 server on
 * 127.0.0.1 at a free port, answered by the subclass's dispatch.
 */
package com.callanor.android

import java.net.InetAddress
import mockwebserver3.Dispatcher
import mockwebserver3.MockWebServer

abstract class LoopbackServer : Dispatcher(), AutoCloseable {
    val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** A link on this server by its address, not by a host name that might resolve elsewhere. */
    protected fun address(path: String) = server.url(path).newBuilder().host("127.0.0.1").build().toString()

    override fun close() = server.close()
}
