package com.galmetro.okapi

import com.galmetro.okapi.maintenance.TenantWorkBarrier
import com.galmetro.okapi.maintenance.TenantWorkService
import com.galmetro.okapi.remote_resources.RemoteOkapiLinkListener
import com.galmetro.okapi.system.FolioHibernateDatastore

import grails.core.GrailsApplication

import org.springframework.jdbc.core.JdbcTemplate

import services.k_int.core.SystemDataService

/**
 * Enables and purges tenants: each tenant has its own schema and a row in known_tenant of the
 * control schema. In drain mode each call runs itself as a tenant lifecycle operation.
 */
class OkapiTenantAdminService {
  private static final String KNOWN_TENANT = "\"${SystemDataService.systemDatasourceSchemaName}\".known_tenant"

  private final FolioHibernateDatastore datastore
  private final TenantWorkService tenantWork
  private final GrailsApplication application
  private final JdbcTemplate jdbc

  OkapiTenantAdminService(FolioHibernateDatastore datastore, TenantWorkService tenantWork, GrailsApplication application) {
    this.datastore = datastore
    this.tenantWork = tenantWork
    this.application = application
    this.jdbc = new JdbcTemplate(datastore.dataSource)
  }

  boolean schemaExistsForTenant(String tenant) {
    jdbc.queryForObject('SELECT EXISTS (SELECT 1 FROM information_schema.schemata WHERE schema_name = ?)',
        Boolean, OkapiTenantResolver.getTenantSchemaName(tenant))
  }

  void enableTenant(String tenant, Map args) {
    if (tenantWork.needsLifecycleDrain(tenant)) {
      tenantWork.lifecycle(tenant, 'enable', args) { enableTenant(tenant, args) }
      return
    }
    tenantWork.requireLifecycleAccess(tenant, TenantWorkBarrier.Step.CREATE)
    String schema = schemaName(tenant)
    jdbc.execute("CREATE SCHEMA IF NOT EXISTS \"${schema}\"")
    jdbc.update("INSERT INTO ${KNOWN_TENANT} (at_name, at_active) VALUES (?, true) ON CONFLICT (at_name) DO UPDATE SET at_active = true", tenant)
    datastore.addTenantForSchema(schema)
  }

  void purgeTenant(String tenant) {
    if (tenantWork.needsLifecycleDrain(tenant)) {
      tenantWork.lifecycle(tenant, 'purge', [:]) { purgeTenant(tenant) }
      return
    }
    tenantWork.requireLifecycleAccess(tenant, TenantWorkBarrier.Step.PURGE)
    String schema = schemaName(tenant)
    application.mainContext.getBeansOfType(TenantPurgeParticipant).values()*.beforePurge(tenant, schema)
    jdbc.execute("DROP SCHEMA IF EXISTS \"${schema}\" CASCADE")
    jdbc.update("DELETE FROM ${KNOWN_TENANT} WHERE at_name = ?", tenant)
  }

  /** True when the tenant is active and its schema exists; its connection source is then in place and listened to. */
  boolean checkTenantAndEnsureDatasource(String tenant) {
    boolean active = jdbc.queryForList("SELECT at_active FROM ${KNOWN_TENANT} WHERE at_name = ?", Boolean, tenant) == [true]
    if (!active || !schemaExistsForTenant(tenant)) return false
    String schema = schemaName(tenant)
    datastore.addTenantForSchema(schema)
    RemoteOkapiLinkListener.listenForConnectionSourceName(schema)
    true
  }

  /** A schema name goes into SQL only when it is a single plain identifier. */
  private static String schemaName(String tenant) {
    String schema = OkapiTenantResolver.getTenantSchemaName(tenant)
    if (!(schema ==~ /[A-Za-z_][A-Za-z0-9_]{0,62}/)) throw new IllegalArgumentException('Invalid tenant schema')
    schema
  }
}
