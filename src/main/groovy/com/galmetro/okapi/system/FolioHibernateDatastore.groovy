package com.galmetro.okapi.system

import java.util.concurrent.ConcurrentHashMap

import javax.sql.DataSource

/** The system DataSource and the names of the tenant schemas that have a connection source. */
class FolioHibernateDatastore {
  final DataSource dataSource
  final Set<String> connectionSourceNames = ConcurrentHashMap.newKeySet()

  FolioHibernateDatastore(DataSource dataSource) {
    this.dataSource = dataSource
  }

  void addTenantForSchema(String schema) {
    connectionSourceNames.add(schema)
  }

  void removeTenantForSchema(String schema) {
    connectionSourceNames.remove(schema)
  }
}
