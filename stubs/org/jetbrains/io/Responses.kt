// Stand-in for the IDE platform (the host), not the platform itself: sends a bare HTTP status.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion

/**
 * Replies with an empty HTTP/1.1 response that copies the request's keep-alive setting, and closes
 * the channel after the write when keep-alive is off.
 */
object Responses {
    @JvmStatic
    fun send(status: HttpResponseStatus, channel: Channel, request: HttpRequest) {
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status)
        HttpUtil.setContentLength(response, 0)
        val keepAlive = HttpUtil.isKeepAlive(request)
        HttpUtil.setKeepAlive(response, keepAlive)
        val future = channel.writeAndFlush(response)
        if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE)
    }
}
