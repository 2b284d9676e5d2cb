/*
 * The host's part: reads the settings, prepares the control schema, builds the application context
 * with the real beans, serves HTTP through TenantWorkService as a filter and drives federation
 * ticks over TenantWorkEventBus until it is stopped.
 */
package com.galmetro.okapi

import com.galmetro.okapi.http.HttpClient5OkapiHttpClient
import com.galmetro.okapi.maintenance.TenantWorkBarrier
import com.galmetro.okapi.maintenance.TenantWorkContext
import com.galmetro.okapi.maintenance.TenantWorkEventBus
import com.galmetro.okapi.maintenance.TenantWorkService
import com.galmetro.okapi.remote_resources.RemoteOkapiLink
import com.galmetro.okapi.remote_resources.RemoteOkapiLinkListener
import com.galmetro.okapi.system.FolioHibernateDatastore

import grails.core.GrailsApplication
import grails.events.Event

import groovy.json.JsonException
import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

import jakarta.servlet.DispatcherType
import jakarta.servlet.Filter
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.server.Server
import org.grails.web.servlet.mvc.GrailsWebRequest
import org.postgresql.ds.PGSimpleDataSource
import org.springframework.context.support.GenericApplicationContext
import org.springframework.core.env.Environment
import org.springframework.core.io.support.ResourcePropertySource

import services.k_int.core.PostgresFederationLocks
import services.k_int.core.SystemDataService

import unnamed.grails_okapi_remoteOkapiLink__remoteOkapiLink_gson

/**
 * Holds the control-schema datasource, one cached pool shared by the Okapi HTTP client and the
 * event bus, and a single-thread ticker. start must run before tick, Routes or stop are used,
 * since the service fields are only set there.
 */
@Slf4j
class TenantMaintenanceApplication {
  final GenericApplicationContext context = new GenericApplicationContext()
  final PGSimpleDataSource dataSource = new PGSimpleDataSource()
  final ExecutorService executor = Executors.newCachedThreadPool()
  final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor()
  final PostgresFederationLocks locks = new PostgresFederationLocks()
  /**
   * Random per process, so each running instance competes for the federation leader lock as its
   * own owner and names itself in its tick events.
   */
  final String instanceId = UUID.randomUUID().toString()
  final String schema = SystemDataService.systemDatasourceSchemaName
  TenantWorkService tenantWork
  OkapiTenantAdminService admin
  RemoteOkapiLinkListener links
  TenantWorkEventBus eventBus
  Server server

  static void main(String[] args) {
    TenantMaintenanceApplication application = new TenantMaintenanceApplication().start()
    // The hook runs stop on shutdown, which releases the leader lock and closes the context; join
    // then keeps main blocked until the server ends.
    Runtime.runtime.addShutdownHook(new Thread({ application.stop() }))
    application.server.join()
  }

  TenantMaintenanceApplication start() {
    Environment settings = context.environment
    // Added last, the properties file has the lowest precedence, so system properties such as
    // those the spec sets win over it.
    context.environment.propertySources.addLast(new ResourcePropertySource('classpath:application.properties'))
    // getRequiredProperty throws when the URL is absent, so start fails before any schema work;
    // user and password may stay null.
    dataSource.url = settings.getRequiredProperty('okapi.db.url')
    dataSource.user = settings.getProperty('okapi.db.user')
    dataSource.password = settings.getProperty('okapi.db.password')
    // The control schema and its known_tenant table must exist before the services below use them
    // and before the first tick takes the leader lock.
    SystemDataService.applyControlSchema(dataSource)

    GrailsApplication grailsApplication = new GrailsApplication(context)
    FolioHibernateDatastore datastore = new FolioHibernateDatastore(dataSource)
    tenantWork = new TenantWorkService(datastore, grailsApplication)
    admin = new OkapiTenantAdminService(datastore, tenantWork, grailsApplication)
    links = new RemoteOkapiLinkListener(new HttpClient5OkapiHttpClient(settings.getProperty('okapi.url'), executor))
    // The host's rebuild participant: nothing to remove before a managed purge, and a rebuilt
    // tenant must have its schema.
    TenantRebuildParticipant rebuild = new TenantRebuildParticipant() {
      void beforeManagedPurge(String tenantId, String schemaName) { }
      void verifyRebuilt(String tenantId, String schemaName) {
        if (!admin.schemaExistsForTenant(tenantId)) throw new IllegalStateException('Rebuilt tenant has no schema')
      }
    }
    // Registered as ready-made singletons before refresh under these bean names, so lookups such
    // as getBeansOfType(TenantPurgeParticipant) in purgeTenant see only what is listed here.
    [grailsApplication: grailsApplication, folioHibernateDatastore: datastore, tenantWorkService: tenantWork,
     okapiTenantAdminService: admin, remoteOkapiLinkListener: links, tenantRebuildParticipant: rebuild].each { String name, Object bean ->
      context.beanFactory.registerSingleton(name, bean)
    }
    context.refresh()

    eventBus = new TenantWorkEventBus(executor)
    // tenantWork receives the leader and drone events that tick publishes; the spec shows a tick
    // is what lets a closed tenant reach DRAINED.
    eventBus.subscribe(tenantWork)
    long interval = settings.getProperty('federation.tickMillis', Long, 5000L)
    // Zero initial delay runs the first tick at once; with a fixed delay each later tick starts
    // interval milliseconds after the previous one ends, so ticks never overlap on the single
    // ticker thread.
    ticker.scheduleWithFixedDelay({ tick() }, 0L, interval, TimeUnit.MILLISECONDS)

    ServletContextHandler handler = new ServletContextHandler()
    // Every request is bound as a GrailsWebRequest while TenantWorkService.doFilter runs, so
    // tenant admission happens before Routes sees it; the maintenance endpoint and the 409 and 503
    // answers the spec expects come from this filter, as Routes has no such cases.
    handler.addFilter({ request, response, chain ->
      GrailsWebRequest.bind((HttpServletRequest) request) { tenantWork.doFilter(request, response, chain) }
    } as Filter, '/*', EnumSet.of(DispatcherType.REQUEST))
    handler.addServlet(new Routes(), '/*')
    // Port 0 takes any free port; the log line and the spec read the bound port back from
    // server.URI.
    server = new Server(settings.getProperty('server.port', Integer, 8080))
    server.handler = handler
    server.start()
    log.info('Serving on port {}', server.URI.port)
    this
  }

  /** The holder of the leader lock publishes a leader tick, every other instance a drone tick. */
  void tick() {
    try {
      // acquire returns null while another owner holds the lock; a repeat call by the holder
      // returns its token again, so the leader stays leader tick after tick.
      boolean leader = locks.acquire(dataSource, schema, 'federation', 'leader', instanceId) != null
      eventBus.notify(new Event(leader ? 'federation:tick:leader' : 'federation:tick:drone', instanceId), null)
    }
    catch (Exception failure) {
      log.warn('Federation tick failed', failure)
    }
  }

  void stop() {
    // Ticks stop first so none publishes or takes the lock during shutdown; the lock is released
    // only after the server stops, and locks.shutdown makes any later acquire throw.
    ticker.shutdownNow()
    ticker.awaitTermination(10, TimeUnit.SECONDS)
    server?.stop()
    locks.release(schema, 'federation', 'leader')
    locks.shutdown()
    executor.shutdown()
    context.close()
  }

  private class Routes extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
      // Trimmed and lowercased with Locale.ROOT, so ' Beta ' and 'beta' name the same tenant; a
      // missing header gives null.
      String tenant = request.getHeader('X-Okapi-Tenant')?.trim()?.toLowerCase(Locale.ROOT)
      // Matches the exact method and pathInfo, so any other path, '/_/tenant/upgrade' included,
      // falls to 404 unless the filter answered first.
      switch ("${request.method} ${request.pathInfo}") {
        case 'POST /_/tenant':
          tenantLifecycle(tenant, request, response)
          break
        case 'GET /remoteOkapiLink':
          RemoteOkapiLink link = new RemoteOkapiLink(id: request.getParameter('id'), remoteId: request.getParameter('remoteId'))
          // checkTenantAndEnsureDatasource also registers the schema for listening, which onLoad
          // needs before it starts a fetch; for an unknown or inactive tenant the link renders
          // without a fetched value.
          if (tenant && admin.checkTenantAndEnsureDatasource(tenant)) {
            links.onLoad(OkapiTenantResolver.getTenantSchemaName(tenant), link)
          }
          grails_okapi_remoteOkapiLink__remoteOkapiLink_gson view = new grails_okapi_remoteOkapiLink__remoteOkapiLink_gson()
          view.remoteOkapiLink = link
          response.contentType = 'application/json'
          view.writeTo(response.writer)
          break
        case 'GET /work':
          response.contentType = 'text/plain'
          // Names the tenant of the permit that admission bound, or null for an unmanaged tenant.
          response.writer.print("work for ${TenantWorkContext.current()?.ticket()?.tenant()}")
          break
        default:
          response.sendError(HttpServletResponse.SC_NOT_FOUND)
      }
    }

    /** An Okapi tenant body: {"purge": true} purges the tenant, any other enables it with its parameters. */
    private void tenantLifecycle(String tenant, HttpServletRequest request, HttpServletResponse response) {
      try {
        if (!tenant) throw new IllegalArgumentException('X-Okapi-Tenant required')
        Object body = new JsonSlurper().parse(request.reader)
        if (!(body instanceof Map)) throw new IllegalArgumentException('Tenant body must be an object')
        // Only a JSON boolean true purges: {"purge": "true"} or {"purge": 1} enables the tenant
        // instead.
        if (body.purge == true) admin.purgeTenant(tenant)
        else admin.enableTenant(tenant, [parameters: body.parameters ?: []])
        response.status = HttpServletResponse.SC_NO_CONTENT
      }
      catch (IllegalArgumentException | JsonException invalid) {
        // A missing header, a body that is not a JSON object or unparsable JSON all give 400 with
        // the exception message.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, invalid.message)
      }
      catch (TenantWorkBarrier.Rejected rejected) {
        // A barrier refusal gives 409 with the name of its reason as the message.
        response.sendError(HttpServletResponse.SC_CONFLICT, rejected.reason().name())
      }
    }
  }
}
