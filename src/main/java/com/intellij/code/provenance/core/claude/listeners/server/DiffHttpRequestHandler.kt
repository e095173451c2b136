package com.intellij.code.provenance.core.claude.listeners.server

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.ProjectManager
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.RestService
import org.jetbrains.io.Responses

private const val PROVENANCE_PREFIX = "provenance"

/**
 * custom `/provenance/call` REST endpoint request handler.
 *
 * Records the posted file as changed by a Claude Code generation in the project that contains it.
 */
internal class DiffHttpRequestHandler : RestService() {

  companion object {
    private val LOG = logger<DiffHttpRequestHandler>()
  }
  override fun getServiceName(): String {
    return PROVENANCE_PREFIX + "/call"
  }

  override fun isMethodSupported(method: HttpMethod): Boolean {
    return method == HttpMethod.POST
  }

  override fun execute(
      urlDecoder: QueryStringDecoder,
      request: FullHttpRequest,
      context: ChannelHandlerContext,
  ): String? {
    // When provenance is disabled no response is sent from here and null is returned.
    if (!ProvenanceRegistry.isProvenanceEnabled()) {
      return null
    }
    LOG.info("Received request to ${urlDecoder.path()}")
    try {
      // Parse the request body
      // A body that fails to parse throws and ends in a 400 response.
      val diffRequest = gson.fromJson(createJsonReader(request), DiffFileRequest::class.java)

      LOG.info("Decoded request for file: ${diffRequest.filePath}")
      // Process the diff request
      val handled =
          ProjectManager.getInstance().openProjects
              .asSequence()
              .filterNot { it.isDisposed }
              .any { DiffHttpRequestProjectHandler.getInstance(it).handle(diffRequest) }

      if (handled) {
        LOG.info("Request handled successfully")
        Responses.send(HttpResponseStatus.OK, context.channel(), request)
      } else {
        LOG.warn("No project found to handle request / file doesn't exist")
        // Sent both when no open project has the file in its content and when the path does not
        // resolve to a file.
        Responses.send(HttpResponseStatus.NOT_FOUND, context.channel(), request)
      }
    } catch (e: Exception) {
      LOG.error("Error processing diff request", e)
      // Every exception, including ones raised while handling, is reported to the client as a bad
      // request.
      Responses.send(HttpResponseStatus.BAD_REQUEST, context.channel(), request)
    }

    // The response has already been sent through the context channel
    return null
  }
}
