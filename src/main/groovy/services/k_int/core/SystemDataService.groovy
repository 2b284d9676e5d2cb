package services.k_int.core

import javax.sql.DataSource

import org.springframework.core.io.ClassPathResource
import org.springframework.jdbc.datasource.init.ScriptUtils

/** The control schema of the system datasource. */
class SystemDataService {
  static final String systemDatasourceSchemaName = 'okapi_system'

  /** Creates the control schema and its tables where they are missing. */
  static void applyControlSchema(DataSource dataSource) {
    dataSource.connection.withCloseable { connection ->
      connection.createStatement().withCloseable {
        it.execute("CREATE SCHEMA IF NOT EXISTS \"${systemDatasourceSchemaName}\"; SET search_path TO \"${systemDatasourceSchemaName}\"")
      }
      ScriptUtils.executeSqlScript(connection, new ClassPathResource('control-schema.sql'))
    }
  }
}
