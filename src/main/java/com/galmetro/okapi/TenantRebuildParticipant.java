package com.galmetro.okapi;

/**
 * Domain hooks for an administrative tenant rebuild.
 */
public interface TenantRebuildParticipant {

  /**
   * Remove the tenant's managed durable data before it is purged.
   */
  void beforeManagedPurge(String tenantId, String schemaName);

  /**
   * Check the recreated tenant and fail unless it was rebuilt as intended.
   */
  void verifyRebuilt(String tenantId, String schemaName);

}
