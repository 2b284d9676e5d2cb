/*
 * Gates servlet requests and in-process work on a tenant work barrier kept in the system
 * datasource, so that maintenance and lifecycle operations can close admission to a tenant, wait
 * for work already running to drain, run one effect and then reopen. Each request passes through
 * the maintenance filter first, which hands off to the tenant work filter wrapping the real chain.
 * Work that runs under the barrier holds a permit that is bound to TenantWorkContext while its
 * closure runs, and the access checks read that bound permit. Federation ticks drive
 * acknowledgePending, which keeps two paging cursors in this service between ticks.
 */
package com.galmetro.okapi.maintenance

import com.galmetro.okapi.OkapiTenantAdminService
import com.galmetro.okapi.OkapiTenantResolver
import com.galmetro.okapi.TenantRebuildParticipant
import com.galmetro.okapi.remote_resources.RemoteOkapiLinkListener
import com.galmetro.okapi.system.FolioHibernateDatastore

import grails.core.GrailsApplication
import grails.events.annotation.Subscriber
import grails.events.bus.EventBusAware

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

import jakarta.servlet.Filter
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import javax.sql.DataSource

import org.grails.events.transform.AnnotatedSubscriber
import org.grails.web.servlet.mvc.GrailsWebRequest
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy

import services.k_int.core.SystemDataService

/**
 * Coordinates ordinary tenant work with maintenance operations on a tenant.
 *
 * Requests pass through the maintenance filter and then the tenant work filter,
 * both backed by the same tenant work barrier.
 */
@Slf4j
class TenantWorkService implements Filter, AnnotatedSubscriber, EventBusAware {

  /** Tenant work barrier backed by the system datasource. */
  final TenantWorkBarrier barrier
  private final GrailsApplication application

  private final TenantWorkFilter requests
  private final TenantMaintenanceFilter maintenance
  /**
   * Both cursors hold the last key of a full page of 100, or null to start from the beginning;
   * they are only read and written inside the synchronized acknowledgePending.
   */
  private String acknowledgmentCursor
  private String effectCursor
  /**
   * Drain mode, read from okapi.tenantLifecycle.drain and false by default.
   */
  private final boolean ordinaryLifecycle
  private final String runtime
  /**
   * Grails reads this static flag, so the service bean is created eagerly rather than on first
   * use.
   */
  public static final Boolean lazyInit = Boolean.FALSE

  TenantWorkService(FolioHibernateDatastore datastore, GrailsApplication application) {
    this.application = application
    DataSource source = datastore.dataSource
    // Strips any transaction-aware proxies so that barrier statements use the raw datasource and
    // do not join a transaction the calling thread may hold.
    while (source instanceof TransactionAwareDataSourceProxy) {
      source = source.targetDataSource
    }
    runtime = application.config.getProperty(
        'okapi.maintenance.runtimeRef', String, 'unconfigured')
    ordinaryLifecycle = application.config.getProperty(
        'okapi.tenantLifecycle.drain', Boolean, false)
    // Drain mode refuses to start while the runtime identity is still the 'unconfigured' default.
    if (ordinaryLifecycle && runtime == 'unconfigured') {
      throw new IllegalArgumentException('Tenant lifecycle drain requires runtime identity')
    }
    barrier = new TenantWorkBarrier(
      source,
      SystemDataService.systemDatasourceSchemaName,
      runtime,
      { String tenant ->
        String schema = OkapiTenantResolver.getTenantSchemaName(tenant)
        // Called when the barrier invalidates a tenant locally: the cached datastore for its
        // schema is dropped and its remote link listener stops.
        datastore.removeTenantForSchema(schema)
        RemoteOkapiLinkListener.stopListeningForConnectionSourceName(schema)
      } as TenantWorkBarrier.LocalInvalidation
    )
    requests = new TenantWorkFilter(barrier, ordinaryLifecycle)
    // The executor token hash has no default and is passed on as null when it is not configured.
    maintenance = new TenantMaintenanceFilter(
      barrier,
      application.config.getProperty(
          'okapi.maintenance.executorTokenSha256', String),
      { TenantWorkBarrier.EffectCommand command,
          Map<String, Boolean> parameters ->
        reconstruct(command, parameters)
      } as TenantMaintenanceFilter.Reconstruction)
  }

  @Override
  void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) {
    // The adapter chain passes on the request and response that the maintenance filter hands it,
    // so the tenant work filter and the real chain see those objects.
    maintenance.doFilter(
        request,
        response,
        { ServletRequest req, ServletResponse res ->
          requests.doFilter(req, res, chain)
        } as FilterChain)
  }

  /** Runs ordinary work under a permit when the tenant is managed by the barrier. */
  <T> T withWork(String tenant, Closure<T> work) {
    TenantWorkBarrier.Permit permit = enterIfManaged(tenant)
    // A null permit means the barrier does not manage the tenant, so the work runs without a
    // permit or a bound context.
    if (permit == null) return work.call()
    try (permit) {
      // The nested resources close in reverse order, so the context is unbound before the permit
      // is released.
      try (TenantWorkContext.Scope ignored = TenantWorkContext.bind(permit)) {
        return work.call()
      }
    }
  }

  /** Runs queued work under the permit for its ticket, or unmanaged without one. */
  <T> T withQueuedWork(String tenant,
      TenantWorkBarrier.Ticket ticket,
      Closure<T> work) {
    if (ticket == null) {
      // Work without a ticket is only allowed for an unmanaged tenant; a managed tenant fails with
      // a rejection.
      requireUnmanaged(tenant)
      return work.call()
    }
    if (ticket.tenant() != tenant) {
      throw new IllegalArgumentException('Queued tenant mismatch')
    }
    TenantWorkBarrier.Permit permit = barrier.enter(ticket)
    try (permit) {
      try (TenantWorkContext.Scope ignored = TenantWorkContext.bind(permit)) {
        return work.call()
      }
    }
  }

  private TenantWorkBarrier.Permit enterIfManaged(String tenant) {
    // In drain mode the tenant is tracked before entry, so its first call can be managed.
    if (ordinaryLifecycle) barrier.trackExisting(tenant)
    try {
      return barrier.enter(tenant)
    }
    catch (TenantWorkBarrier.Rejected rejected) {
      // Only UNMANAGED becomes a null permit; every other rejection reaches the caller.
      if (rejected.reason() == TenantWorkBarrier.Reason.UNMANAGED) return null
      throw rejected
    }
  }

  /** Runs one reconstruction step of a tenant as a barrier effect. */
  private TenantWorkBarrier.Effect reconstruct(
      TenantWorkBarrier.EffectCommand command,
      Map<String, Boolean> parameters) {
    Collection<TenantRebuildParticipant> participants =
        application.mainContext.getBeansOfType(TenantRebuildParticipant).values()
    // Zero or several participant beans both fail here, before the barrier is touched.
    if (participants.size() != 1) {
      throw new IllegalStateException(
          'A qualified tenant rebuild participant is required')
    }
    String tenant = command.close().tenant()
    String schema = OkapiTenantResolver.getTenantSchemaName(tenant)
    // Accepts a letter or underscore followed by up to 62 word characters, at most 63 in all,
    // before the schema name reaches the participant hooks.
    if (!(schema ==~ /[A-Za-z_][A-Za-z0-9_]{0,62}/)) {
      throw new IllegalArgumentException('Invalid tenant schema')
    }
    TenantRebuildParticipant participant = participants.first()
    OkapiTenantAdminService lifecycle =
        application.mainContext.getBean(OkapiTenantAdminService)
    TenantWorkBarrier.EffectStart start = barrier.beginEffect(command)
    // A null permit means this call is not the one to run the step; the effect the barrier reports
    // is returned unchanged.
    if (start.permit() == null) return start.effect()
    try (TenantWorkBarrier.Permit permit = start.permit()) {
      try (TenantWorkContext.Scope ignored =
          TenantWorkContext.bind(permit)) {
        try {
          switch (command.step()) {
            case TenantWorkBarrier.Step.PURGE:
              // The pre-purge hook runs only when the schema exists, but the purge itself always
              // runs.
              if (lifecycle.schemaExistsForTenant(tenant)) {
                participant.beforeManagedPurge(tenant, schema)
              }
              lifecycle.purgeTenant(tenant)
              break
            case TenantWorkBarrier.Step.CREATE:
              // Turns the map into the list form that enableTenant takes, e.g. [loadSample: true]
              // becomes [[key: 'loadSample', value: true]].
              List values = parameters.collect {
                String key, Boolean value -> ['key': key, 'value': value]
              }
              lifecycle.enableTenant(tenant, [parameters: values])
              break
            case TenantWorkBarrier.Step.VERIFY:
              if (!lifecycle.checkTenantAndEnsureDatasource(tenant)) {
                throw new IllegalStateException('Rebuilt tenant is inactive')
              }
              participant.verifyRebuilt(tenant, schema)
              break
          }
        }
        catch (Throwable failure) {
          // The first frame from a com.galmetro. or org.olf. class, or null when there is none, is
          // logged as where the failure arose.
          StackTraceElement origin = failure.stackTrace.find { StackTraceElement t ->
            t.className.startsWith('com.galmetro.') || t.className.startsWith('org.olf.')
          }
          // Only these three messages are logged as they are; any other message is replaced by 'No
          // public detail'.
          String detail = failure.message in [
              'Rebuilt tenant is inactive',
              'Required reference data is unavailable',
              'Required application settings are unavailable'] ?
              failure.message : 'No public detail'
          log.warn(
              'Tenant reconstruction {} failed for {} ({}, {}, {})',
              command.step(),
              tenant,
              failure.class.name,
              origin,
              detail)
          // The permit is marked failed before it closes, and the original failure is then
          // rethrown.
          permit.failed()
          throw failure
        }
      }
    }
    // The status is read after the permit has closed, so it reflects the outcome of this step.
    return barrier.effectStatus(command)
  }

  /** Allows a permit holding lifecycle or step maintenance, or an unmanaged tenant. */
  void requireLifecycleAccess(String tenant, TenantWorkBarrier.Step step) {
    // With no bound permit both checks yield null, and the call then falls through to the
    // unmanaged check.
    if (TenantWorkContext.current()?.maintenance(
        TenantWorkBarrier.Step.LIFECYCLE, tenant)) return
    if (TenantWorkContext.current()?.maintenance(step, tenant)) return
    requireUnmanaged(tenant)
  }

  boolean needsLifecycleDrain(String tenant) {
    TenantWorkBarrier.Permit current = TenantWorkContext.current()
    // True only in drain mode when the current permit, if any, holds none of LIFECYCLE, CREATE or
    // PURGE for this tenant.
    ordinaryLifecycle
        && !current?.maintenance(TenantWorkBarrier.Step.LIFECYCLE, tenant)
        && !current?.maintenance(TenantWorkBarrier.Step.CREATE, tenant)
        && !current?.maintenance(TenantWorkBarrier.Step.PURGE, tenant)
  }

  /** Runs one lifecycle operation: closes admission, drains, runs the work and resumes. */
  void lifecycle(
      String tenant,
      String action,
      Map arguments,
      Closure work) {
    // Outside a web request there is no header, so each call gets a random operation id.
    GrailsWebRequest request = GrailsWebRequest.lookup()
    HttpServletRequest httpRequest = request?.request
    String key = httpRequest?.getHeader('Idempotency-Key')
    if (key != null && (key.isBlank() || key.length() > 200)) {
      throw new IllegalArgumentException('Invalid Idempotency-Key')
    }
    // The same tenant and key always yield the same name-based UUID, so a retried request maps to
    // the same operation; the tenant is part of the name, so one key used for two tenants yields
    // two ids.
    UUID operation = key == null ?
        UUID.randomUUID() :
        UUID.nameUUIDFromBytes((tenant + '\n' + key).getBytes(StandardCharsets.UTF_8))
    // The SHA-256 hex of the action and its canonical arguments; key order does not matter, so [b:
    // 1, a: 2] and [a: 2, b: 1] give the same intent.
    String intent = HexFormat.of().formatHex(
        MessageDigest.getInstance('SHA-256').digest(
            JsonOutput.toJson([
              action: action,
              arguments: canonical(arguments ?: [:])
            ]).getBytes(StandardCharsets.UTF_8)))
    // An operation already completed with the same intent returns without closing admission again.
    if (barrier.lifecycleCompleted(tenant, operation, intent)) return
    TenantWorkBarrier.Gate gate
    try {
      gate = barrier.status(tenant)
    }
    catch (TenantWorkBarrier.Rejected rejected) {
      if (rejected.reason() != TenantWorkBarrier.Reason.UNMANAGED) throw rejected
      // A tenant the barrier does not yet manage is enrolled, and the gate from enrollment
      // supplies the generation and runtime.
      gate = barrier.enroll(tenant)
    }
    TenantWorkBarrier.Close close = new TenantWorkBarrier.Close(
        tenant, gate.generation(), gate.runtime(), operation, intent)
    barrier.closeAdmission(close)
    // Polls until the drain reports DRAINED, acknowledging the close on each attempt.
    awaitLifecycle {
      barrier.acknowledgeClosed(tenant)
      barrier.tryDrain(close).status() == 'DRAINED'
    }
    TenantWorkBarrier.EffectCommand command =
        new TenantWorkBarrier.EffectCommand(
            close,
            TenantWorkBarrier.Step.LIFECYCLE,
            runtime,
            intent)
    TenantWorkBarrier.EffectStart started = barrier.beginEffect(command)
    // Without a permit the work runs elsewhere, and this call only waits for the effect status
    // below.
    if (started.permit() != null) {
      TenantWorkBarrier.Permit permit = started.permit()
      try (permit) {
        try (TenantWorkContext.Scope ignored =
            TenantWorkContext.bind(permit)) {
          try {
            work.call()
          }
          catch (Throwable failure) {
            permit.failed()
            throw failure
          }
        }
      }
    }
    // Waits for SUCCEEDED; FAILED throws at once, and a timeout asks for a retry, which the same
    // Idempotency-Key maps back to this operation.
    awaitLifecycle {
      TenantWorkBarrier.Effect effect = barrier.effectStatus(command)
      if (effect.status() == 'FAILED') {
        throw new IllegalStateException('Tenant lifecycle operation failed')
      }
      effect.status() == 'SUCCEEDED'
    }
    // Admission reopens only after the effect succeeded.
    barrier.resumeLifecycle(close)
  }

  /**
   * Recursively copies maps into TreeMaps with string keys so that they serialise in sorted key
   * order; lists keep their order and other values pass through unchanged.
   */
  private static Object canonical(Object value) {
    if (value instanceof Map) {
      TreeMap<String, Object> sorted = new TreeMap<>()
      value.each { key, item -> sorted.put(key.toString(), canonical(item)) }
      sorted
    }
    else if (value instanceof List) {
      value.collect { canonical(it) }
    }
    else value
  }

  private void awaitLifecycle(Closure<Boolean> complete) {
    // The check runs once before any sleep, then every 100 ms, until 60 seconds have passed.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (!complete()) {
      if (System.nanoTime() >= deadline) {
        throw new IllegalStateException('Tenant lifecycle remains pending; retry the same request')
      }
      Thread.sleep(100L)
    }
  }

  /** Rejects the call unless the tenant is unmanaged by the barrier. */
  void requireUnmanaged(String tenant) {
    try {
      barrier.status(tenant)
    }
    catch (TenantWorkBarrier.Rejected rejected) {
      if (rejected.reason() == TenantWorkBarrier.Reason.UNMANAGED) return
      throw rejected
    }
    // A status that does not throw means the tenant is managed, which is reported as CONFLICT.
    throw new TenantWorkBarrier.Rejected(TenantWorkBarrier.Reason.CONFLICT)
  }

  @Subscriber('federation:tick:leader')
  void leaderTick(String instanceId) { acknowledgePending() }

  @Subscriber('federation:tick:drone')
  void droneTick(String instanceId) { acknowledgePending() }

  /** Processes one batch of up to 100 pending effects and acknowledgments, keeping cursors for the next tick. */
  synchronized void acknowledgePending() {
    try {
      List<String> effects =
          barrier.finishPendingEffects(effectCursor, 100)
      // The cursor moves to the last item only when a full page of 100 came back; a shorter page
      // resets it to null.
      effectCursor = effects.size() == 100 ? effects.last() : null
      List<String> tenants = barrier.pendingAcknowledgments(acknowledgmentCursor, 100)
      if (tenants != null) for (String tenant in tenants) {
        barrier.acknowledgeClosed(tenant)
      }
      acknowledgmentCursor = tenants.size() == 100 ? tenants.last() : null
    }
    catch (Exception ignored) {
      // Any failure leaves both cursors as they were, so the next tick retries the same pages.
      log.warn('Tenant work acknowledgment unavailable; maintenance remains closed')
    }
  }
}
