// Stand-in for the IDE platform (the host), not the platform itself: the built-in HTTP server, a Netty
// server on localhost that serves each registered REST service at /api/<service name>.
package org.jetbrains.ide

import com.google.gson.Gson
import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.diagnostic.logger
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBufInputStream
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.util.concurrent.DefaultThreadFactory
import java.io.InputStreamReader
import java.io.Reader
import java.net.InetAddress
import java.net.InetSocketAddress
import org.jetbrains.io.Responses

abstract class RestService {
    protected val gson: Gson = Gson()

    abstract fun getServiceName(): String

    abstract fun isMethodSupported(method: HttpMethod): Boolean

    /** Sends its own response and returns null, or returns an error that is sent as a bad request. */
    abstract fun execute(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): String?

    /** A reader of the request's body, for gson. */
    protected fun createJsonReader(request: FullHttpRequest): Reader =
        InputStreamReader(ByteBufInputStream(request.content()), Charsets.UTF_8)
}

class BuiltInServerManager private constructor() {
    private val channel: Channel by lazy { start() }

    val port: Int get() = (channel.localAddress() as InetSocketAddress).port

    fun waitForStart() {
        channel
    }

    private fun start(): Channel {
        val services = PluginDescriptor.createExtensions<RestService>("httpRequestHandler", null).associateBy { it.getServiceName() }
        val group = MultiThreadIoEventLoopGroup(1, DefaultThreadFactory("built-in-server", true), NioIoHandler.newFactory())
        // Binds the loopback address on port 0, so the system picks a free port each run, whereas
        // the platform's built-in server listens on its configured port.
        val channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(channel: SocketChannel) {
                    channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), RestHandler(services))
                }
            })
            .bind(InetAddress.getLoopbackAddress(), 0).sync().channel()
        LOG.info("Built-in server started on port ${(channel.localAddress() as InetSocketAddress).port}")
        return channel
    }

    private class RestHandler(private val services: Map<String, RestService>) : SimpleChannelInboundHandler<FullHttpRequest>() {
        override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
            val urlDecoder = QueryStringDecoder(request.uri())
            val service = services[urlDecoder.path().removePrefix("/api/")]
            when {
                service == null -> Responses.send(HttpResponseStatus.NOT_FOUND, context.channel(), request)
                !service.isMethodSupported(request.method()) ->
                    Responses.send(HttpResponseStatus.METHOD_NOT_ALLOWED, context.channel(), request)
                else -> service.execute(urlDecoder, request, context)?.let {
                    LOG.warn(it)
                    Responses.send(HttpResponseStatus.BAD_REQUEST, context.channel(), request)
                }
            }
        }
    }

    companion object {
        private val LOG = logger<BuiltInServerManager>()
        private val instance = BuiltInServerManager()

        @JvmStatic
        fun getInstance(): BuiltInServerManager = instance
    }
}
