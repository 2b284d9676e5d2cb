package com.galmetro.okapi

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest

import services.k_int.core.PostgresFederationLocks

import spock.lang.Shared
import spock.lang.Specification

/** Runs the start as the host runs it, against the throwaway PostgreSQL of the README's test command. */
class TenantMaintenanceApplicationSpec extends Specification {
  @Shared TenantMaintenanceApplication application
  @Shared HttpClient http = HttpClient.newHttpClient()

  def setupSpec() {
    System.setProperty('server.port', '0')
    System.setProperty('okapi.tenantLifecycle.drain', 'true')
    System.setProperty('okapi.maintenance.executorTokenSha256',
        MessageDigest.getInstance('SHA-256').digest('secret'.bytes).encodeHex().toString())
    application = new TenantMaintenanceApplication().start()
  }

  def cleanupSpec() {
    application.stop()
  }

  HttpResponse<String> send(String method, String path, String tenant, Object body = null, Map headers = [:]) {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:${application.server.URI.port}${path}"))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(JsonOutput.toJson(body)))
        .header('Content-Type', 'application/json')
    if (tenant) request.header('X-Okapi-Tenant', tenant)
    headers.each { k, v -> request.header(k, v) }
    http.send(request.build(), HttpResponse.BodyHandlers.ofString())
  }

  HttpResponse<String> maintenance(Map command, String token = 'secret') {
    send('POST', '/_foundry/internal/v1/tenant-maintenance', command.tenantId, [contractVersion: 1] + command, [Authorization: "Bearer ${token}"])
  }

  def 'a drained lifecycle enables a tenant once per Idempotency-Key and reopens it at the next generation'() {
    when:
    def first = send('POST', '/_/tenant', 'alpha', [parameters: [[key: 'loadSample', value: true]]], ['Idempotency-Key': 'k1'])
    def retry = send('POST', '/_/tenant', 'alpha', [parameters: [[key: 'loadSample', value: true]]], ['Idempotency-Key': 'k1'])
    def status = new JsonSlurper().parseText(maintenance(command: 'status', tenantId: 'alpha').body())

    then:
    first.statusCode() == 204
    retry.statusCode() == 204
    status.phase == 'OPEN'
    status.generation == 1
    application.admin.checkTenantAndEnsureDatasource('alpha')
  }

  def 'admission admits a managed tenant, lets an unmanaged one pass and refuses a closed one'() {
    given:
    send('POST', '/_/tenant', 'beta', [parameters: []], ['Idempotency-Key': 'k2'])

    expect:
    send('GET', '/work', ' Beta ', null).body() == 'work for beta'
    send('GET', '/work', 'nobody', null).statusCode() == 200

    when:
    def close = [command: 'close', tenantId: 'beta', operationId: UUID.randomUUID().toString(), generation: 1, backendRuntimeRef: 'local-runtime']
    maintenance(close)

    then:
    send('GET', '/work', 'beta', null).statusCode() == 503
    new JsonSlurper().parseText(maintenance(close + [command: 'drain']).body()).status == 'DRAINED'
    maintenance(close + [command: 'resumeUnchanged', nextGeneration: 2]).statusCode() == 200
    send('GET', '/work', 'beta', null).statusCode() == 200
  }

  def 'the maintenance endpoint refuses unauthenticated and malformed commands'() {
    expect:
    maintenance([command: 'status', tenantId: 'alpha'], 'wrong').statusCode() == 401
    maintenance([command: 'status', tenantId: 'alpha', extra: 1]).statusCode() == 400
    maintenance([command: 'drain', tenantId: 'alpha', operationId: UUID.randomUUID().toString(), generation: 1, backendRuntimeRef: 'local-runtime']).body() == '{"error":"CONFLICT"}'
  }

  def 'federation locks grant a scope once and release it'() {
    given:
    def other = new PostgresFederationLocks()

    expect:
    application.locks.acquire(application.dataSource, 's', 'f', 'n', 'me') != null
    other.acquire(application.dataSource, 's', 'f', 'n', 'them') == null
    other.exists(application.dataSource, 's', 'f', 'n')

    when:
    application.locks.release('s', 'f', 'n')

    then:
    !other.exists(application.dataSource, 's', 'f', 'n')
  }
}
