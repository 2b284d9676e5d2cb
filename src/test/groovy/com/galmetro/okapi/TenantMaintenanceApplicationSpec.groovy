/*
 * Starts one application for the whole spec and drives it over real HTTP, with a local echo server
 * as its Okapi, a free port, a ten-minute tick interval, lifecycle drain on and the hash of the
 * maintenance token, all set as system properties before start. The send helper builds requests,
 * answer posts maintenance commands with the bearer secret and parses the JSON, enable enables
 * through the tenant endpoint and close builds a close command. Since all tests share one
 * application and one database, each uses its own tenant so earlier tests leave no state behind
 * for later ones. cleanupSpec stops the application before the echo server.
 */
package com.galmetro.okapi

import com.galmetro.okapi.http.HttpClient5OkapiHttpClient
import com.galmetro.okapi.http.OkapiHttpException
import com.galmetro.okapi.maintenance.TenantWorkBarrier
import com.galmetro.okapi.maintenance.TenantWorkContext
import com.galmetro.okapi.maintenance.TenantWorkEventBus

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import grails.events.Event
import grails.events.annotation.Subscriber

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import org.grails.events.transform.AnnotatedSubscriber
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.support.TransactionTemplate

import services.k_int.core.PostgresFederationLocks

import spock.lang.Shared
import spock.lang.Specification
import spock.util.concurrent.BlockingVariable
import spock.util.concurrent.PollingConditions

/**
 * Runs the start as the host runs it, against the throwaway PostgreSQL of the README's test
 * command, with a small local HTTP server in the place of Okapi. Each test works on its own tenant.
 */
class TenantMaintenanceApplicationSpec extends Specification {
  static final String MAINTENANCE = '/_foundry/internal/v1/tenant-maintenance'
  /**
   * Hex SHA-256 of 'secret': the application only gets this hash, and the 'Bearer secret' header
   * that answer sends must match it.
   */
  static final String TOKEN_SHA256 = MessageDigest.getInstance('SHA-256').digest('secret'.bytes).encodeHex().toString()

  /**
   * Port 0 binds a free port, which setupSpec reads back into okapi.url.
   */
  @Shared HttpServer okapi = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
  @Shared TenantMaintenanceApplication application
  @Shared HttpClient http = HttpClient.newHttpClient()
  PollingConditions conditions = new PollingConditions(timeout: 5)

  def setupSpec() {
    // Echoes each request as JSON; a path naming 'missing' answers 404 in plain text.
    okapi.createContext('/') { HttpExchange exchange ->
      boolean missing = exchange.requestURI.path.contains('missing')
      // Echoing method, path, raw query, X-Probe header and body lets the client test compare
      // exactly what was sent.
      byte[] reply = missing ? 'No such record'.bytes : JsonOutput.toJson([method: exchange.requestMethod,
          path: exchange.requestURI.path, query: exchange.requestURI.rawQuery,
          probe: exchange.requestHeaders.getFirst('X-Probe'), body: exchange.requestBody.text]).bytes
      exchange.responseHeaders.add('Content-Type', missing ? 'text/plain' : 'application/json')
      exchange.sendResponseHeaders(missing ? 404 : 200, reply.length)
      exchange.responseBody.withStream { it.write(reply) }
    }
    okapi.start()
    System.setProperty('okapi.url', "http://localhost:${okapi.address.port}")
    System.setProperty('server.port', '0')
    // Ten minutes, so after the immediate first tick no scheduled tick interferes and tests call
    // application.tick() themselves.
    System.setProperty('federation.tickMillis', '600000')
    // With drain on, enableTenant and purgeTenant run themselves through tenantWork.lifecycle.
    System.setProperty('okapi.tenantLifecycle.drain', 'true')
    System.setProperty('okapi.maintenance.executorTokenSha256', TOKEN_SHA256)
    // Started only after every property is set, since start reads them all from its environment.
    application = new TenantMaintenanceApplication().start()
  }

  def cleanupSpec() {
    application.stop()
    okapi.stop(0)
  }

  HttpResponse<String> send(String method, String path, String tenant, Object body = null, Map headers = [:],
      TenantMaintenanceApplication target = application) {
    // A String body is sent as is; anything else is JSON-encoded. A null body sends no body but
    // still a JSON Content-Type.
    String text = body instanceof String ? body : JsonOutput.toJson(body)
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:${target.server.URI.port}${path}"))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text))
        .header('Content-Type', 'application/json')
    if (tenant) request.header('X-Okapi-Tenant', tenant)
    // setHeader replaces, so a test's own Content-Type overrides the JSON default, as the 415 case
    // needs.
    headers.each { k, v -> request.setHeader(k, v) }
    http.send(request.build(), HttpResponse.BodyHandlers.ofString())
  }

  /**
   * Map + lets the command's keys win over contractVersion; the tenant header defaults to the
   * command's tenantId.
   */
  Object answer(Map command, String tenant = command.tenantId) {
    new JsonSlurper().parseText(send('POST', MAINTENANCE, tenant, [contractVersion: 1] + command, [Authorization: 'Bearer secret']).body())
  }

  void enable(String tenant) {
    assert send('POST', '/_/tenant', tenant, [parameters: []]).statusCode() == 204
  }

  /**
   * Each call makes a fresh operationId; tests derive later steps as first + [command: ...] so
   * they keep the same operationId and generation.
   */
  static Map close(String tenant, long generation) {
    [command: 'close', tenantId: tenant, operationId: UUID.randomUUID().toString(), generation: generation, backendRuntimeRef: 'local-runtime']
  }

  def 'a drained lifecycle enables a tenant once per Idempotency-Key and reopens it at the next generation'() {
    when:
    def first = send('POST', '/_/tenant', 'alpha', [parameters: [[key: 'loadSample', value: true]]], ['Idempotency-Key': 'k1'])
    // Same Idempotency-Key, so the retry also answers 204 and the status below still shows
    // generation 1.
    def retry = send('POST', '/_/tenant', 'alpha', [parameters: [[key: 'loadSample', value: true]]], ['Idempotency-Key': 'k1'])
    def status = answer(command: 'status', tenantId: 'alpha')

    then:
    first.statusCode() == 204
    retry.statusCode() == 204
    status.phase == 'OPEN'
    status.generation == 1
    application.admin.checkTenantAndEnsureDatasource('alpha')
    // A blank Idempotency-Key is refused with 400.
    send('POST', '/_/tenant', 'alpha', [parameters: []], ['Idempotency-Key': ' ']).statusCode() == 400
    // The test expects the ';v=1' path parameter to still reach the tenant route.
    send('POST', '/_/tenant;v=1', 'alpha', [parameters: []], ['Idempotency-Key': 'k2']).statusCode() == 204
  }

  def 'admission binds a permit for a managed tenant, passes an unmanaged one and refuses a closed one'() {
    given:
    enable('beta')

    expect:
    send('GET', '/work', ' Beta ').body() == 'work for beta'
    send('GET', '/work', 'nobody').body() == 'work for null'
    send('POST', '/_/tenant/upgrade', 'beta').statusCode() == 409
    // The percent-encoded spelling of the same upgrade path must be refused just like the plain
    // one.
    send('POST', '/_/%74enant/upgrade', 'beta').statusCode() == 409
    answer(close('beta', 1)).status == 'CLOSING'
    // Once closed, new work for the tenant is turned away with 503.
    send('GET', '/work', 'beta').statusCode() == 503
  }

  def 'the maintenance endpoint closes, drains and resumes a tenant, then rebuilds it'() {
    given:
    enable('gamma')
    def first = close('gamma', 1)
    def second = close('gamma', 2)
    def effect = [targetRuntimeRef: 'local-runtime', tenantParameters: [loadSample: true]]

    expect:
    answer(first).status == 'CLOSING'
    answer(first + [command: 'drain']).status == 'DRAINED'
    // Resuming unchanged reopens the tenant at generation 2, which the second close below must
    // then name.
    answer(first + [command: 'resumeUnchanged', nextGeneration: 2]).resumedGeneration == 2
    answer(second).status == 'CLOSING'
    answer(second + [command: 'drain']).status == 'DRAINED'
    // Purge drops the schema, checked on the next line; create and verify then rebuild it, and
    // verify fails if the schema is missing.
    answer(second + [command: 'purge'] + effect).status == 'SUCCEEDED'
    !application.admin.schemaExistsForTenant('gamma')
    answer(second + [command: 'create'] + effect).status == 'SUCCEEDED'
    answer(second + [command: 'verify'] + effect).status == 'SUCCEEDED'
    // Resuming the rebuilt tenant moves it to generation 3, and new work is admitted again.
    answer(second + [command: 'resumeRebuilt', nextGeneration: 3]).status == 'RESUMED'
    answer(command: 'status', tenantId: 'gamma').generation == 3
    send('GET', '/work', 'gamma').body() == 'work for gamma'
  }

  def 'the maintenance endpoint refuses unauthenticated, malformed and mismatched commands'() {
    given:
    def status = [contractVersion: 1, command: 'status', tenantId: 'alpha']
    def secret = [Authorization: 'Bearer secret']

    expect:
    send('POST', MAINTENANCE, 'alpha', status, [Authorization: 'Bearer wrong']).statusCode() == 401
    // A GET is refused with an Allow header naming POST.
    send('GET', MAINTENANCE, 'alpha', null, secret).headers().firstValue('Allow').get() == 'POST'
    send('POST', MAINTENANCE, 'alpha', status, secret + ['Content-Type': 'text/plain']).statusCode() == 415
    // A body padded past 8200 characters is too large and gives 413.
    send('POST', MAINTENANCE, 'alpha', status + [pad: 'x' * 8200], secret).statusCode() == 413
    send('POST', MAINTENANCE, 'alpha', status + [extra: 1], secret).statusCode() == 400
    // The header 'Alpha' differs from the tenantId 'alpha', so the command is refused.
    send('POST', MAINTENANCE, 'Alpha', status, secret).statusCode() == 400
    // An upper-case operationId is not accepted as a valid command.
    answer(close('alpha', 1) + [operationId: UUID.randomUUID().toString().toUpperCase()]).error == 'Invalid maintenance command'

    when:
    System.setProperty('okapi.maintenance.executorTokenSha256', '')
    def disabled = new TenantMaintenanceApplication().start()

    then:
    send('POST', MAINTENANCE, 'alpha', status, secret, disabled).statusCode() == 404

    cleanup:
    disabled?.stop()
    System.setProperty('okapi.maintenance.executorTokenSha256', TOKEN_SHA256)
  }

  def 'the barrier refuses a reused operation, an undrained resume, a foreign runtime and stale work'() {
    given:
    enable('delta')
    // The ticket is taken while the tenant is open, so after the close and resume below it belongs
    // to an older generation.
    def ticket = application.tenantWork.withWork('delta') { TenantWorkContext.current().ticket() }
    def first = close('delta', 1)

    expect:
    answer(first).status == 'CLOSING'
    // Reusing an operationId with another generation is a CONFLICT.
    answer(first + [generation: 0]).error == 'CONFLICT'
    // Resuming before a drain is refused as NOT_DRAINED.
    answer(first + [command: 'resumeUnchanged', nextGeneration: 2]).error == 'NOT_DRAINED'
    answer(first + [command: 'drain']).status == 'DRAINED'
    // A create naming a runtime other than 'local-runtime' is refused as WRONG_RUNTIME.
    answer(first + [command: 'create', targetRuntimeRef: 'elsewhere', tenantParameters: [:]]).error == 'WRONG_RUNTIME'
    answer(first + [command: 'resumeUnchanged', nextGeneration: 2]).status == 'RESUMED'

    when:
    application.tenantWork.withQueuedWork('delta', ticket) { }

    then:
    def stale = thrown(TenantWorkBarrier.Rejected)
    stale.reason() == TenantWorkBarrier.Reason.STALE_WORK
  }

  def 'work runs under a permit of its tenant, and queued work only for the tenant of its ticket'() {
    given:
    enable('epsilon')
    def ticket = application.tenantWork.withWork('epsilon') { TenantWorkContext.current().ticket() }

    expect:
    ticket.tenant() == 'epsilon'
    // Queued work with its own tenant's ticket runs under that same ticket.
    application.tenantWork.withQueuedWork('epsilon', ticket) { TenantWorkContext.current().ticket() } == ticket
    // An unmanaged tenant gets no context at all.
    application.tenantWork.withWork('nobody') { TenantWorkContext.current() } == null

    when:
    application.tenantWork.withQueuedWork('beta', ticket) { }

    then:
    thrown(IllegalArgumentException)
  }

  static class Probe implements AnnotatedSubscriber {
    /**
     * Waits up to five seconds for a delivery.
     */
    final BlockingVariable<String> tenant = new BlockingVariable<>(5)

    @Subscriber('probe')
    void probe(Object data) { tenant.set(TenantWorkContext.current()?.ticket()?.tenant()) }
  }

  def 'the event bus carries the permit into delivery and releases it when publishing fails or the transaction ends'() {
    given:
    enable('zeta')
    def probe = new Probe()
    def bus = new TenantWorkEventBus(application.executor)
    bus.subscribe(probe)
    // Its executor is shut down before use, so publishing through it throws
    // RejectedExecutionException; the permit must still be released.
    def refusing = new TenantWorkEventBus(Executors.newSingleThreadExecutor().tap { shutdown() })
    def transactions = new TransactionTemplate(new DataSourceTransactionManager(application.dataSource))

    when:
    application.tenantWork.withWork('zeta') {
      // Delivered on the shared pool with the permit carried along, which the probe records.
      bus.notify(new Event('probe', null), null)
      try { transactions.executeWithoutResult { refusing.notify(new Event('probe', null), null) } }
      catch (RejectedExecutionException ignored) { }
      transactions.executeWithoutResult { status ->
        bus.notify(new Event('probe', null), TransactionPhase.AFTER_COMMIT)
        // Rolled back, so the after-commit publish must still give back its hold on the permit.
        status.setRollbackOnly()
      }
    }
    // Closing afterwards lets acknowledgeClosed become true only once every hold taken above has
    // been released.
    application.tenantWork.barrier.closeAdmission(new TenantWorkBarrier.Close('zeta', 1, 'local-runtime', UUID.randomUUID()))

    then:
    probe.tenant.get() == 'zeta'
    conditions.eventually { assert application.tenantWork.barrier.acknowledgeClosed('zeta') }
  }

  def 'a federation tick acknowledges a close so that it drains'() {
    given:
    enable('eta')
    application.tenantWork.withWork('eta') { }
    def close = new TenantWorkBarrier.Close('eta', 1, 'local-runtime', UUID.randomUUID())
    application.tenantWork.barrier.closeAdmission(close)

    // The work is finished, yet the close stays CLOSING until a tick acknowledges it.
    expect:
    application.tenantWork.barrier.tryDrain(close).status() == 'CLOSING'

    when:
    application.tick()

    then:
    conditions.eventually { assert application.tenantWork.barrier.tryDrain(close).status() == 'DRAINED' }
  }

  def 'federation locks grant a scope to one holder until it is released, and none after shutdown'() {
    given:
    def other = new PostgresFederationLocks()
    def token = application.locks.acquire(application.dataSource, 's', 'f', 'n', 'me')

    expect:
    token.owner == 'me'
    // The holder gets the same token again rather than a new one.
    application.locks.acquire(application.dataSource, 's', 'f', 'n', 'me').is(token)
    // Another owner gets null while the scope is held, though exists still sees the lock.
    other.acquire(application.dataSource, 's', 'f', 'n', 'them') == null
    other.exists(application.dataSource, 's', 'f', 'n')

    when:
    application.locks.release('s', 'f', 'n')
    other.shutdown()

    // After release and shutdown no lock remains for the scope.
    then:
    !other.exists(application.dataSource, 's', 'f', 'n')

    when:
    other.acquire(application.dataSource, 's', 'f', 'n', 'them')

    then:
    thrown(IllegalStateException)
  }

  def 'the Okapi HTTP client sends each verb with its query, headers and body, and parses the answer'() {
    given:
    def client = new HttpClient5OkapiHttpClient("http://localhost:${okapi.address.port}", application.executor)

    expect:
    client.get { request.uri = '/users'; request.uri.query = [q: 'a b', id: [1, 2]]; request.headers = ['X-Probe': 'p'] } ==
        [method: 'GET', path: '/users', query: 'q=a+b&id=1&id=2', probe: 'p', body: '']
    ['post', 'put', 'patch'].collect { verb -> client."$verb" { request.uri = '/users/1'; request.body = [name: 'Ann'] }.body } ==
        ['{"name":"Ann"}'] * 3
    client.delete { request.uri = '/users/1' }.method == 'DELETE'
    // A parser registered for text/plain handles the 404 and returns its result instead of
    // throwing.
    client.get { request.uri = '/missing'; response.parser('text/plain') { cc, resp -> "${resp.statusCode} ${resp.message}" } } == '404 No such record'

    when:
    client.getAsync { request.uri = '/missing' }.get()

    then:
    def failure = thrown(ExecutionException)
    failure.cause instanceof OkapiHttpException
    failure.cause.statusCode == 404
    failure.cause.message == 'No such record'
  }

  def 'the remoteOkapiLink view renders the link with its fetched value or the error of the fetch'() {
    given:
    enable('theta')

    when:
    def found = new JsonSlurper().parseText(send('GET', '/remoteOkapiLink?id=l1&remoteId=/users/7', 'theta').body())
    def missing = new JsonSlurper().parseText(send('GET', '/remoteOkapiLink?id=l2&remoteId=/missing', 'theta').body())

    then:
    found.id == 'l1'
    found.remoteId == '/users/7'
    found.containsKey('version')
    found.remoteIdFetched.path == '/users/7'
    // A failed fetch renders as an error map holding the status and the body.
    missing.remoteIdFetched == [error: 404, message: 'No such record']
  }
}
