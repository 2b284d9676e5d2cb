/*
 * Sends HTTP requests through one Apache HttpClient 5 instance, with each call shaped by a caller
 * closure run against a fresh RequestDsl. Every verb method funnels into execute. It runs the
 * closure, builds the URI from the root URI plus any scheme, host, port, path and query set,
 * attaches a JSON body for POST, PUT and PATCH, and copies headers. A parser closure registered on
 * the response section takes over result handling. Otherwise error statuses become
 * OkapiHttpException and JSON bodies are parsed. getAsync runs the same blocking get on the
 * supplied executor.
 */
package com.galmetro.okapi.http

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.transform.CompileStatic
import groovy.transform.PackageScope

import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Supplier

import org.apache.hc.client5.http.classic.methods.HttpDelete
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpPatch
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.classic.methods.HttpPut
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.core5.http.ClassicHttpRequest
import org.apache.hc.core5.http.ClassicHttpResponse
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.io.HttpClientResponseHandler
import org.apache.hc.core5.http.io.entity.StringEntity
import org.apache.hc.core5.util.Timeout

@CompileStatic
class HttpClient5OkapiHttpClient implements OkapiHttpClient {

  private final CloseableHttpClient client
  private final Executor executor
  private final String rootUri

  /**
   * The connect timeout defaults to 2000 ms and the response timeout to 3000 ms; both are fixed
   * into the default request config for every request this client sends.
   */
  HttpClient5OkapiHttpClient(final String rootUri, final Executor executor, final int connectTimeout = 2000, final int readTimeout = 3000) {
    this.rootUri = rootUri
    this.executor = executor
    this.client = HttpClients.custom()
      .setDefaultRequestConfig(RequestConfig.custom()
        .setConnectTimeout(Timeout.ofMilliseconds(connectTimeout))
        .setResponseTimeout(Timeout.ofMilliseconds(readTimeout))
        .build())
      .build()
  }

  @Override
  CompletableFuture<?> getAsync(final Closure<?> configurer) {
    // The call still blocks an executor thread; the future completes with get's result or
    // exceptionally with whatever get throws.
    CompletableFuture.supplyAsync({ -> get(configurer) } as Supplier<?>, executor)
  }

  @Override
  Object get(final Closure<?> configurer) { execute('GET', configurer) }

  @Override
  Object post(final Closure<?> configurer) { execute('POST', configurer) }

  @Override
  Object put(final Closure<?> configurer) { execute('PUT', configurer) }

  @Override
  Object patch(final Closure<?> configurer) { execute('PATCH', configurer) }

  @Override
  Object delete(final Closure<?> configurer) { execute('DELETE', configurer) }

  private Object execute(final String method, final Closure<?> configurer) {
    RequestDsl dsl = new RequestDsl(rootUri)
    // Cloning leaves the caller's closure untouched, so the same configurer can be reused;
    // DELEGATE_FIRST makes bare names such as request and response resolve to the DSL before the
    // closure's owner.
    Closure configured = (Closure) configurer.clone()
    configured.delegate = dsl
    configured.resolveStrategy = Closure.DELEGATE_FIRST
    configured.call()

    URI uri = dsl.request.uri.build()
    ClassicHttpRequest request = createRequest(method, uri, dsl.request.body)

    // A Collection value adds one header per element, so a name can repeat; null values are
    // skipped.
    dsl.request.headers.each { String key, Object value ->
      if (value instanceof Collection)
        value.each { def item -> request.addHeader(key, "${item}") }
      else if (value != null)
        request.addHeader(key, "${value}")
    }

    client.execute(request, { ClassicHttpResponse response ->
      int status = response.code
      // The whole body is read into memory inside the handler; a missing entity yields an empty
      // array and empty text.
      byte[] bodyBytes = response.entity == null ? new byte[0] : response.entity.content.bytes
      String contentType = response.entity?.contentType
      String bodyText = new String(bodyBytes, StandardCharsets.UTF_8)
      // A custom parser sees every status, including 4xx and 5xx, and its return value becomes the
      // result of the call.
      if (dsl.response.parserHandler != null)
        return dsl.response.parserHandler.call(null as Object, new ResponseDsl(status, bodyBytes, bodyText))

      if (status >= 400)
        throw new OkapiHttpException(status, bodyText)

      // JSON is detected by a case-insensitive substring check, so "application/vnd.api+json" also
      // matches; an empty body returns the empty string unparsed.
      if (contentType?.toLowerCase()?.contains('json') && bodyText)
        return new JsonSlurper().parseText(bodyText)

      return bodyText
    } as HttpClientResponseHandler<Object>)
  }

  /**
   * Bodies are serialized with JsonOutput; any body set for GET or DELETE is not sent.
   */
  private static ClassicHttpRequest createRequest(final String method, final URI uri, final Object body) {
    switch (method) {
      case 'GET': return new HttpGet(uri)
      case 'DELETE': return new HttpDelete(uri)
      case 'POST':
        def post = new HttpPost(uri)
        if (body != null)
          post.entity = new StringEntity(JsonOutput.toJson(body), ContentType.APPLICATION_JSON)
        return post
      case 'PUT':
        def put = new HttpPut(uri)
        if (body != null)
          put.entity = new StringEntity(JsonOutput.toJson(body), ContentType.APPLICATION_JSON)
        return put
      case 'PATCH':
        def patch = new HttpPatch(uri)
        if (body != null)
          patch.entity = new StringEntity(JsonOutput.toJson(body), ContentType.APPLICATION_JSON)
        return patch
    }
    throw new IllegalArgumentException("Unsupported HTTP method: ${method}")
  }

  @PackageScope
  static class RequestDsl {
    final RequestSection request
    final ResponseSection response = new ResponseSection()
    final ExecutionSection execution = new ExecutionSection()
    final ClientSection client = new ClientSection()

    RequestDsl(final String rootUri) {
      this.request = new RequestSection(rootUri)
    }
  }

  private static class RequestSection {
    final MutableUri uri
    Map<String, Object> headers = [:]
    Object body
    Object contentType

    RequestSection(final String rootUri) {
      this.uri = new MutableUri(rootUri)
    }

    /**
     * Assigning a string to request.uri replaces only the path; scheme, host and port still come
     * from the root or the uri fields.
     */
    void setUri(final String value) {
      uri.path = value
    }
  }

  @PackageScope
  static class ResponseSection {
    Closure<?> parserHandler

    /**
     * The content types argument is ignored, and a later call replaces an earlier handler.
     */
    void parser(final Object ignoredTypes, final Closure<?> handler) {
      this.parserHandler = handler
    }
  }

  private static class ExecutionSection {
    Executor executor
  }

  private static class ClientSection {
    /**
     * Accepts the closure so configurers that call it still run, but the closure is never invoked.
     */
    void clientCustomizer(final Closure<?> ignored) {
      // no-op
    }
  }

  private static class MutableUri {
    private final URI defaultRoot
    String scheme
    String host
    Integer port
    String path = ''
    Map<String, Object> query

    MutableUri(final String rootUri) {
      // A null or empty root leaves build to fall back to http and localhost.
      defaultRoot = rootUri ? URI.create(rootUri) : null
    }

    void setPath(final String value) {
      path = value ?: ''
    }

    URI build() {
      URI base = defaultRoot
      String s = scheme ?: base?.scheme ?: 'http'
      String h = host ?: base?.host ?: 'localhost'
      int p = port != null ? port : (base?.port ? base.port : -1)
      String absolutePath = path?.startsWith('/') ? path : "/${path ?: ''}"
      String q = buildQueryString(query)
      String authority = p > 0 ? "${h}:${p}" : h
      String uriString = q ? "${s}://${authority}${absolutePath}?${q}" : "${s}://${authority}${absolutePath}"
      URI.create(uriString)
    }

    /**
     * Keys and values are form-encoded in UTF-8, and a Collection repeats the key, so [id:
     * ['a','b']] gives "id=a&id=b". A null or empty map, or one whose values are all null, yields
     * no query.
     */
    private static String buildQueryString(final Map<String, Object> query) {
      if (!query) return null
      def parts = []
      query.each { String k, Object v ->
        if (v instanceof Collection) {
          v.each { def item ->
            parts << "${URLEncoder.encode(k, StandardCharsets.UTF_8)}=${URLEncoder.encode("${item}", StandardCharsets.UTF_8)}".toString()
          }
        } else if (v != null) {
          parts << "${URLEncoder.encode(k, StandardCharsets.UTF_8)}=${URLEncoder.encode("${v}", StandardCharsets.UTF_8)}".toString()
        }
      }
      parts.join('&')
    }
  }

  @PackageScope
  static class ResponseDsl {
    final int statusCode
    final InputStream inputStream
    final String message

    ResponseDsl(final int statusCode, final byte[] bodyBytes, final String message) {
      this.statusCode = statusCode
      // The stream wraps the bytes already read, while message holds those same bytes decoded as
      // UTF-8.
      this.inputStream = new ByteArrayInputStream(bodyBytes)
      this.message = message
    }
  }
}
