package com.galmetro.okapi

/** Resolves a tenant id to the name of the tenant's own schema. */
class OkapiTenantResolver {
  static final String SCHEMA_SUFFIX = '_mod_okapi'

  static String getTenantSchemaName(String tenant) {
    tenant + SCHEMA_SUFFIX
  }
}
