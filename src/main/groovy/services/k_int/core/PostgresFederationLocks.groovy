/*
 * Grants named cluster-wide locks by hashing a schema/family/name scope to a 64-bit PostgreSQL
 * session-level advisory lock id and taking it on one dedicated connection. acquire, release and
 * exists are synchronized, share that connection and the held map, and each ends by closing the
 * connection once no lock is held. A SQL failure closes the physical connection, which ends the
 * session and every advisory lock it owned. Later calls that reach the session rethrow that
 * failure until release calls have emptied the held map.
 */
package services.k_int.core

import groovy.util.logging.Slf4j
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import javax.sql.DataSource
import org.postgresql.jdbc.PgConnection
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy

/** Maps a schema/family/name scope to a PostgreSQL advisory lock. */
@Slf4j
final class PostgresFederationLocks {
  /**
   * Keyed by lock id. The Hold keeps the scope, so two different scopes that hash to one id are
   * never treated as the same lock.
   */
  private final Map<Long, Hold> held = new HashMap<>()
  private Connection session
  private PgConnection physical
  private SQLException sessionFailure
  private boolean stopping, discardFailed

  /** Derives a stable advisory lock id from a scope. */
  static long key(String schema, String family, String name) {
    MessageDigest digest = MessageDigest.getInstance('SHA-256')
    // Each part is preceded by its 4-byte length, so ('ab','c') and ('a','bc') hash differently. A
    // null part throws NullPointerException.
    for (String part in ['grails-okapi:federation:v1', schema, family, name]) {
      byte[] bytes = Objects.requireNonNull(part).getBytes(StandardCharsets.UTF_8)
      digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array())
      digest.update(bytes)
    }
    // The first 8 digest bytes, read big-endian, become the signed lock id.
    ByteBuffer.wrap(digest.digest()).long
  }

  /** Acquires a distributed advisory lock or recognizes one already granted to this instance. */
  synchronized FederationLock acquire(DataSource source, String schema, String family, String name, String owner) {
    if (stopping) throw new IllegalStateException('Federation locks are shutting down')
    long id = key(schema, family, name)
    try {
      checkSession()
      Hold existing = held[id]
      // A matching local hold returns the same token again instead of locking twice. A different
      // scope colliding on the id gets null.
      if (existing != null) return existing.scope == [schema, family, name] ? existing.token : null
      connect(source)
      // False means another session holds the id, so the caller gets null rather than waiting.
      if (!query('SELECT pg_try_advisory_lock(?)', id)) return null
      FederationLock token = new FederationLock(name: name, family: family, owner: owner)
      token.id = Long.toString(id)
      held[id] = new Hold(scope: [schema, family, name], token: token)
      token
    } catch (SQLException failure) {
      failed(failure)
      throw new IllegalStateException(
          "Federation lock acquisition failed: $schema/$family/$name", failure)
    } finally { returnIdleSession() }
  }

  /** Releases only the exact lock scope currently granted to this instance. */
  synchronized void release(String schema, String family, String name) {
    long id = key(schema, family, name)
    Hold hold = held[id]
    // Scopes not held by this instance, including id collisions, return without touching the
    // session.
    if (hold?.scope != [schema, family, name]) return
    try {
      checkSession()
      if (!query('SELECT pg_advisory_unlock(?)', id)) {
        throw new SQLException('PostgreSQL no longer recognizes the held federation lock')
      }
    } catch (SQLException failure) {
      failed(failure)
      throw new IllegalStateException(
          "Federation lock release failed: $schema/$family/$name", failure)
    } finally {
      // The hold is dropped even when unlocking failed, since failed() has already closed the
      // session that owned it.
      held.remove(id)
      returnIdleSession()
    }
  }

  /** Reports whether a scope is already held locally or elsewhere in the cluster. */
  synchronized boolean exists(DataSource source, String schema, String family, String name) {
    long id = key(schema, family, name)
    try {
      checkSession()
      // Returns true for any local hold of the id, even one from a colliding scope.
      if (held.containsKey(id)) return true
      connect(source)
      // Probe by taking the lock and releasing it again straight away.
      if (!query('SELECT pg_try_advisory_lock(?)', id)) return true
      if (!query('SELECT pg_advisory_unlock(?)', id)) {
        throw new SQLException('Federation lock probe lost ownership')
      }
      false
    } catch (SQLException failure) {
      failed(failure)
      throw new IllegalStateException(
          "Federation lock check failed: $schema/$family/$name", failure)
    } finally { returnIdleSession() }
  }

  /** Stops new acquisitions and closes the connection if it is idle. */
  synchronized void shutdown() {
    // Existing holds stay in place, and the connection closes with the last release.
    stopping = true
    returnIdleSession()
  }

  private void connect(DataSource source) {
    if (session == null) {
      // Unwraps to the underlying data source, so the lock connection is obtained outside any
      // Spring-managed transaction.
      while (source instanceof TransactionAwareDataSourceProxy) {
        source = source.targetDataSource
      }
      session = source.connection
      physical = session.unwrap(PgConnection)
      // With autocommit, each advisory lock call commits on its own and leaves no transaction open
      // on the held connection.
      physical.autoCommit = true
    }
  }

  private boolean query(String sql, long id) {
    try (PreparedStatement statement = physical.prepareStatement(sql)) {
      // Each call gives up after 5 seconds with an SQLException, which the public methods turn
      // into a session failure.
      statement.queryTimeout = 5
      statement.setLong(1, id)
      try (ResultSet result = statement.executeQuery()) {
        if (!result.next()) throw new SQLException('No result from PostgreSQL advisory lock operation')
        return result.getBoolean(1)
      }
    }
  }

  private void checkSession() throws SQLException {
    // Refuse to keep using a session that has already failed.
    if (sessionFailure != null) throw sessionFailure
  }

  private void failed(SQLException failure) {
    sessionFailure = failure
    if (session != null) {
      // Closing the physical connection ends the PostgreSQL session, so the server drops all of
      // its advisory locks at once.
      try { physical?.close() }
      catch (SQLException closeFailure) {
        // Keep the original failure and stop handing the session back.
        failure.addSuppressed closeFailure
        // discardFailed makes returnIdleSession drop this session without closing it.
        discardFailed = true
      }
    }
  }

  private void returnIdleSession() {
    // The connection stays open while any lock is held; one whose discard failed is not handed back.
    if (held.isEmpty()) {
      try { if (!discardFailed) session?.close() }
      catch (SQLException failure) { log.error('Failed to close idle federation lock connection', failure) }
      finally { session = physical = null; sessionFailure = null; discardFailed = false }
    }
  }

  private static class Hold {
    List<String> scope
    FederationLock token
  }
}
