// Stand-in for http4k's Apache 4 server module, which no registry serves here: it hands on to
// http4k-core's own SunHttp server on the same port.
package org.http4k.server

class Apache4Server(val port: Int = 8000) : ServerConfig by SunHttp(port)
