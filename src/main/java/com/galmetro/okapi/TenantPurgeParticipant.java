package com.galmetro.okapi;

/**
 * Deletes the rows a module added for a tenant to <em>shared</em>
 * infrastructure before the tenant is purged.
 */
public interface TenantPurgeParticipant {

  /**
   * Delete this module's tenant-keyed rows from shared infrastructure.
   *
   * @param tenantId tenant being purged
   */
  void beforePurge(String tenantId, String schemaName);

}
