/*
 * Coordinates, per tenant, a shared gate row that moves from OPEN to CLOSING to DRAINED and back
 * to OPEN with the generation raised by one, so work that several processes admit can be stopped
 * before maintenance runs. Each barrier instance is one participant, identified by a random
 * incarnation UUID. It admits work through Permits only while the gate is OPEN and served by its
 * own runtime. It acknowledges a close once its local permits reach zero. A close drains when
 * every non-retired incarnation has acknowledged the closed generation. Maintenance effects
 * (PURGE, CREATE, VERIFY, LIFECYCLE) are then recorded against the close operation, and one of the
 * three resume methods reopens the gate. Most transactions start by locking the gate row FOR
 * UPDATE, which orders them across processes; in-process counters live in LocalWork, guarded by 64
 * striped monitors.
 */
package com.galmetro.okapi.maintenance;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/** A database-coordinated close gate for tenant operations whose canonical Okapi work can enter by multiple serving runtimes. */
public final class TenantWorkBarrier {
  public enum Reason { UNMANAGED, CLOSED, STALE_WORK, WRONG_RUNTIME, ACTIVE_WORK, CONFLICT, NOT_DRAINED, RETIRED }
  /**
   * Unchecked, so throwing it inside a transaction lambda rolls that transaction back and reaches
   * the caller with its Reason; the message is the reason's name.
   */
  public static final class Rejected extends IllegalStateException {
    private final Reason reason; Rejected(Reason reason) { super(reason.name()); this.reason = reason; }
    public Reason reason() { return reason; }
  }
  /**
   * Snapshot of the gate row read under lock; phase is one of the strings 'OPEN', 'CLOSING' or
   * 'DRAINED' written here, and operation is cleared to null by each resume.
   */
  public record Gate(String tenant, long generation, String phase, String runtime, UUID operation) {}
  /**
   * Records the generation a permit was admitted under; enter(Ticket) refuses it once the gate's
   * generation has moved on.
   */
  public record Ticket(String tenant, long generation, String runtime, UUID incarnation) {}
  /**
   * Its SHA-256 digest is stored with the operation, so replaying the same operation id with any
   * other field changed is rejected as CONFLICT.
   */
  public record Close(String tenant, long generation, String runtime, UUID operation, String lifecycleIntent) {
    /**
     * Leaves lifecycleIntent null, which also leaves the ";lifecycle:" suffix out of the digest.
     */
    public Close(String tenant, long generation, String runtime, UUID operation) { this(tenant, generation, runtime, operation, null); }
    /**
     * The lifecycle intent, when present, must be exactly 64 lowercase hex characters, the shape
     * digest() itself produces.
     */
    public Close { identifier(tenant, 255); identifier(runtime, 1024); Objects.requireNonNull(operation); if (generation < 0) throw new IllegalArgumentException("Negative generation"); if (lifecycleIntent != null && !lifecycleIntent.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid lifecycle intent"); }
  }
  /**
   * generation is the closed generation; resumedGeneration stays null until the operation is
   * RESUMED.
   */
  public record Receipt(UUID operation, long generation, String status, Long resumedGeneration) {}
  public record Participant(UUID incarnation, String runtime) {}
  /**
   * beginEffect enforces PURGE before CREATE before VERIFY; LIFECYCLE has no predecessor.
   */
  public enum Step { PURGE, CREATE, VERIFY, LIFECYCLE }
  /**
   * Names one effect row by the close's tenant and operation plus step; reading it back with a
   * different runtime or intent digest is a CONFLICT.
   */
  public record EffectCommand(Close close, Step step, String runtime, String intentDigest) { public EffectCommand { Objects.requireNonNull(close); Objects.requireNonNull(step); identifier(runtime, 1024); if (intentDigest == null || !intentDigest.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid effect intent digest"); } }
  /**
   * incarnation and attempt identify which process attempt owns a RUNNING row; finishLocalEffect
   * only completes a row whose pair still matches.
   */
  public record Effect(Step step, String runtime, String status, UUID incarnation, UUID attempt) {}
  /**
   * permit is null when an existing non-FAILED effect was returned instead of a new attempt being
   * started.
   */
  public record EffectStart(Effect effect, Permit permit) {}

  /**
   * Runs inside acknowledgeClosed's transaction before the acknowledgment is written; a thrown
   * SQLException rolls back, so nothing is acknowledged.
   */
  @FunctionalInterface public interface LocalInvalidation { void invalidate(String tenant) throws SQLException; }

  private final DataSource dataSource; private final String schema; private final String runtime;
  /**
   * A fresh UUID per instance, so a restarted process registers as a new participant row rather
   * than reusing the old one.
   */
  private final LocalInvalidation invalidation; private final UUID incarnation = UUID.randomUUID();
  /**
   * Tenants hash onto 64 monitors, so unrelated tenants can share one; the map holds this
   * process's per-tenant counters.
   */
  private final Object[] locks = new Object[64]; private final ConcurrentHashMap<String, LocalWork> work = new ConcurrentHashMap<>();
  /**
   * active counts unreleased permits; effect and attempt mark the effect this process started and
   * has not yet recorded as finished; failed is set by Permit.failed. Every field is read and
   * written only under the tenant's striped lock.
   */
  private static final class LocalWork { int active; EffectCommand effect; UUID attempt; boolean failed; }

  public TenantWorkBarrier(DataSource dataSource, String controlSchema, String runtime) {
    // Uses a no-op invalidation.
    this(dataSource, controlSchema, runtime, tenant -> { });
  }

  public TenantWorkBarrier(DataSource dataSource, String controlSchema, String runtime, LocalInvalidation invalidation) {
    this.invalidation = Objects.requireNonNull(invalidation);
    this.dataSource = Objects.requireNonNull(dataSource);
    // The schema name is concatenated into SQL, so it is restricted to a letter or underscore
    // followed by at most 62 word characters; it is then double-quoted to keep its case.
    if (controlSchema == null || !controlSchema.matches("[A-Za-z_][A-Za-z0-9_]{0,62}")) throw new IllegalArgumentException("Invalid control schema");
    // Each monitor slot is filled here, so lock() never returns null.
    this.schema = "\"" + controlSchema + "\""; this.runtime = identifier(runtime, 1024); for (var i = 0; i < locks.length; i++) locks[i] = new Object();
  }

  public UUID incarnation() { return incarnation; }

  /**
   * Lists tenants whose gate is closed or drained while this incarnation, not retired, has not
   * acknowledged the gate's generation. Results come in pages ordered by tenant id; pass the last
   * one returned as after.
   */
  public List<String> pendingAcknowledgments(String after, int limit) throws SQLException {
    if (limit < 1 || limit > 100) throw new IllegalArgumentException("Limit must be 1..100"); if (after != null) identifier(after, 255);
    return transaction(c -> {
      // The argument array must follow placeholder order: incarnation, then the optional cursor,
      // then the limit.
      var cursor = after == null ? "" : " AND p.tenant_id > ?"; var args = after == null ? new Object[] { incarnation, limit } : new Object[] { incarnation, after, limit };
      // IS DISTINCT FROM treats a NULL acknowledgment as pending. For example, NULL against
      // generation 3 is listed, while 3 against 3 is not.
      try (var s = statement(c, "SELECT p.tenant_id FROM " + schema + ".tenant_work_process p JOIN " + schema + ".tenant_work_gate g ON g.tenant_id = p.tenant_id WHERE p.incarnation = ? AND p.retired = false AND g.phase <> 'OPEN' AND p.acknowledged_generation IS DISTINCT FROM g.generation" + cursor + " ORDER BY p.tenant_id LIMIT ?", args); var rs = s.executeQuery()) {
        var result = new ArrayList<String>(); while (rs.next()) result.add(rs.getString(1)); return List.copyOf(result);
      }
    });
  }

  /**
   * Creates the gate OPEN at generation 0, served by this runtime, unless a row already exists.
   * Either way, the row is returned only if this runtime serves it.
   */
  public Gate enroll(String tenant) throws SQLException {
    identifier(tenant, 255); return transaction(c -> { update(c, "INSERT INTO " + schema + ".tenant_work_gate (tenant_id, generation, phase, serving_runtime) VALUES (?, 0, 'OPEN', ?) ON CONFLICT (tenant_id) DO NOTHING", tenant, runtime); var gate = gate(c, tenant); if (!runtime.equals(gate.runtime())) throw new Rejected(Reason.WRONG_RUNTIME); return gate; });
  }

  /** Acquire the control-row lock and return the coordinator's current canonical gate. */
  public Gate status(String tenant) throws SQLException {
    identifier(tenant, 255); return transaction(c -> gate(c, tenant));
  }

  /** Enroll a pre-existing active tenant, served by this runtime, if it is not yet managed. */
  public void trackExisting(String tenant) throws SQLException {
    identifier(tenant, 255);
    transaction(c -> {
      // Inserts only when known_tenant has an active row with that name and no gate exists yet;
      // otherwise zero rows change and the call still returns normally.
      update(c, "INSERT INTO " + schema + ".tenant_work_gate (tenant_id, generation, phase, serving_runtime) SELECT at_name, 0, 'OPEN', ? FROM " + schema + ".known_tenant WHERE at_name = ? AND at_active = true ON CONFLICT (tenant_id) DO NOTHING", runtime, tenant);
      return null;
    });
  }

  /**
   * Returns false when no LIFECYCLE effect exists, and throws CONFLICT when the stored intent
   * differs. It is true only once the effect SUCCEEDED and its operation RESUMED. The gate row is
   * not locked here.
   */
  public boolean lifecycleCompleted(String tenant, UUID operation, String intent) throws SQLException {
    return transaction(c -> { try (var s = statement(c, "SELECT e.intent_digest, e.status, o.status FROM " + schema + ".tenant_work_effect e JOIN " + schema + ".tenant_work_operation o ON o.tenant_id=e.tenant_id AND o.operation_id=e.operation_id WHERE e.tenant_id=? AND e.operation_id=? AND e.step='LIFECYCLE'", tenant, operation); var rs = s.executeQuery()) { if (!rs.next()) return false; if (!intent.equals(rs.getString(1))) throw new Rejected(Reason.CONFLICT); return "SUCCEEDED".equals(rs.getString(2)) && "RESUMED".equals(rs.getString(3)); } });
  }

  /** A local OPEN generation gives admission and does not prevent another canonical incarnation from closing it. */
  public Permit enter(String tenant) throws SQLException { return enter(tenant, null); }
  /** A previously issued ticket must still match this incarnation, runtime and generation. */
  public Permit enter(Ticket ticket) throws SQLException { Objects.requireNonNull(ticket); if (!incarnation.equals(ticket.incarnation()) || !runtime.equals(ticket.runtime())) throw new Rejected(Reason.STALE_WORK); return enter(ticket.tenant(), ticket); }
  /**
   * The striped lock is held across the transaction and the counter increment, so
   * acknowledgeClosed and retire in this process can never slip between them.
   */
  private Permit enter(String tenant, Ticket ticket) throws SQLException {
    identifier(tenant, 255); synchronized (lock(tenant)) {
      // The ticket generation is checked first, so a stale ticket reports STALE_WORK even if the
      // gate is also closed. The first entry registers this incarnation, and a retired one is
      // refused. Clearing acknowledged_generation makes this incarnation block the next drain
      // until it acknowledges again.
      var gate = transaction(c -> { var current = gate(c, tenant); if (ticket != null && current.generation() != ticket.generation()) throw new Rejected(Reason.STALE_WORK); if (!current.phase().equals("OPEN")) throw new Rejected(Reason.CLOSED); if (!runtime.equals(current.runtime())) throw new Rejected(Reason.WRONG_RUNTIME); update(c, "INSERT INTO " + schema + ".tenant_work_process (tenant_id, incarnation, runtime_ref) VALUES (?, ?, ?) ON CONFLICT (tenant_id, incarnation) DO NOTHING", tenant, incarnation, runtime); try (var s = statement(c, "SELECT retired FROM " + schema + ".tenant_work_process WHERE tenant_id = ? AND incarnation = ?", tenant, incarnation); var rs = s.executeQuery()) { if (!rs.next() || rs.getBoolean(1)) throw new Rejected(Reason.RETIRED); } update(c, "UPDATE " + schema + ".tenant_work_process SET acknowledged_generation = NULL WHERE tenant_id = ? AND incarnation = ?", tenant, incarnation); return current; });
      // The local count rises only after the commit. The ticket carries the generation the gate
      // had at admission.
      var local = work.computeIfAbsent(tenant, ignored -> new LocalWork()); local.active++; return new Permit(new Ticket(tenant, gate.generation(), runtime, incarnation), local);
    }
  }

  /**
   * Each unreleased permit adds one to its LocalWork's active count. When the last permit of an
   * effect closes, the effect's outcome is written to the database.
   */
  public final class Permit implements AutoCloseable {
    private final Ticket ticket; private final LocalWork local; private final EffectCommand effect; private boolean released;
    private Permit(Ticket ticket, LocalWork local) { this(ticket, local, null); }
    private Permit(Ticket ticket, LocalWork local, EffectCommand effect) { this.ticket = ticket; this.local = local; this.effect = effect; }
    /**
     * Once released, even reading the ticket throws STALE_WORK.
     */
    public Ticket ticket() { synchronized (lock(ticket.tenant())) { if (released) throw new Rejected(Reason.STALE_WORK); return ticket; } }
    /** Create another permit for the same local work, with the same ticket and effect, counted as separate active work. */
    public Permit fork() { synchronized (lock(ticket.tenant())) { if (released) throw new Rejected(Reason.STALE_WORK); local.active++; return new Permit(ticket, local, effect); } }

    /** True when this unreleased permit belongs to the given tenant and carries an effect of the given step. */
    public boolean maintenance(Step step, String tenant) { synchronized (lock(ticket.tenant())) { return !released && ticket.tenant().equals(tenant) && effect != null && effect.step() == step; } }
    /**
     * Compares by identity, so a permit left over from an earlier effect cannot mark a later one
     * failed.
     */
    public void failed() { synchronized (lock(ticket.tenant())) { if (!released && effect != null && local.effect == effect) local.failed = true; } }
    /**
     * Repeated closes are no-ops. An SQLException while finishing is swallowed, but local.effect
     * stays set, so beginEffect, effectStatus or finishPendingEffects retry the write later.
     */
    @Override public void close() { synchronized (lock(ticket.tenant())) { if (released) return; released = true; if (--local.active == 0 && local.effect != null) { try { finishLocalEffect(ticket.tenant(), local); } catch (SQLException ignored) { } } } }
  }
  private interface Transaction<T> { T run(Connection connection) throws SQLException; }

  /**
   * Idempotent per operation id. A matching stored receipt is returned whatever the gate now
   * shows; only a new operation must match the gate's generation and runtime and find it OPEN.
   * Closing keeps the generation unchanged.
   */
  public Receipt closeAdmission(Close command) throws SQLException {
    return transaction(c -> { var current = gate(c, command.tenant()); var prior = receipt(c, command); if (prior != null) return prior; match(current, command); if (!current.phase().equals("OPEN")) throw new Rejected(Reason.CONFLICT); update(c, "INSERT INTO " + schema + ".tenant_work_operation (tenant_id, operation_id, generation, request_digest, status) VALUES (?, ?, ?, ?, 'CLOSING')", command.tenant(), command.operation(), command.generation(), digest(command)); update(c, "UPDATE " + schema + ".tenant_work_gate SET phase = 'CLOSING', operation_id = ? WHERE tenant_id = ?", command.operation(), command.tenant()); return new Receipt(command.operation(), command.generation(), "CLOSING", null); });
  }

  public boolean acknowledgeClosed(String tenant) throws SQLException {
    identifier(tenant, 255); synchronized (lock(tenant)) {
      // Refuses while this process still holds permits; enter cannot add one meanwhile because it
      // needs the same monitor.
      var local = work.get(tenant); if (local != null && local.active != 0) return false;
      // Returns true at once if the current generation is already acknowledged. Otherwise it
      // invalidates local state and records the generation. With no live row for this incarnation
      // (never entered, or retired) the update changes nothing yet still returns true.
      return transaction(c -> { var current = gate(c, tenant); if (current.phase().equals("OPEN")) return false; try (var s = statement(c, "SELECT acknowledged_generation FROM " + schema + ".tenant_work_process WHERE tenant_id = ? AND incarnation = ? AND retired = false", tenant, incarnation); var rs = s.executeQuery()) { if (rs.next() && Objects.equals(rs.getObject(1, Long.class), current.generation())) return true; } invalidation.invalidate(tenant); update(c, "UPDATE " + schema + ".tenant_work_process SET acknowledged_generation = ? WHERE tenant_id = ? AND incarnation = ? AND retired = false", current.generation(), tenant, incarnation); return true; });
    }
  }

  /** Mark this incarnation retired for the tenant; refused while local work is still active. */
  public void retire(String tenant) throws SQLException {
    identifier(tenant, 255); synchronized (lock(tenant)) {
      // Retiring with permits open is refused so counted work is never dropped.
      var local = work.get(tenant); if (local != null && local.active != 0) throw new Rejected(Reason.ACTIVE_WORK);
      // gate() both locks the row and throws UNMANAGED for unknown tenants. A retired row no
      // longer counts in tryDrain or blockers, and enter refuses it.
      transaction(c -> { gate(c, tenant); update(c, "INSERT INTO " + schema + ".tenant_work_process (tenant_id, incarnation, runtime_ref, retired) VALUES (?, ?, ?, true) ON CONFLICT (tenant_id, incarnation) DO UPDATE SET retired = true", tenant, incarnation, runtime); return null; });
      // Forgets this process's counters only after the commit succeeded.
      work.remove(tenant);
    }
  }

  public Receipt tryDrain(Close command) throws SQLException {
    return transaction(c -> {
      var current = gate(c, command.tenant());
      // Unknown operations or digest mismatches throw CONFLICT. Once past CLOSING, the stored
      // receipt is returned unchanged, so replays are harmless.
      var prior = requiredReceipt(c, command); if (!prior.status().equals("CLOSING")) return prior; currentOperation(current, command);
      // Any non-retired incarnation, including one with a NULL acknowledgment, keeps the gate
      // CLOSING. The unchanged receipt is returned so the caller can poll; blockers() names who is
      // holding it up.
      try (var s = statement(c, "SELECT EXISTS (SELECT 1 FROM " + schema + ".tenant_work_process WHERE tenant_id = ? AND retired = false AND acknowledged_generation IS DISTINCT FROM ?)", command.tenant(), command.generation()); var rs = s.executeQuery()) { rs.next(); if (rs.getBoolean(1)) return prior; }
      update(c, "UPDATE " + schema + ".tenant_work_gate SET phase = 'DRAINED' WHERE tenant_id = ?", command.tenant());
      update(c, "UPDATE " + schema + ".tenant_work_operation SET status = 'DRAINED' WHERE tenant_id = ? AND operation_id = ?", command.tenant(), command.operation());
      return new Receipt(command.operation(), command.generation(), "DRAINED", null);
    });
  }

  public Receipt resumeUnchanged(Close command, long nextGeneration) throws SQLException {
    // The next generation must be exactly one more, e.g. closed at 4 then 5. incrementExact throws
    // ArithmeticException at Long.MAX_VALUE. The gate reopens with the same serving runtime, and
    // only if the operation recorded no effect at all.
    if (nextGeneration != Math.incrementExact(command.generation())) throw new Rejected(Reason.CONFLICT); return transaction(c -> { var current = gate(c, command.tenant()); var prior = requiredReceipt(c, command); if (prior.status().equals("RESUMED")) return prior; currentOperation(current, command); if (!current.phase().equals("DRAINED")) throw new Rejected(Reason.NOT_DRAINED); try (var s = statement(c, "SELECT 1 FROM " + schema + ".tenant_work_effect WHERE tenant_id = ? AND operation_id = ? LIMIT 1", command.tenant(), command.operation()); var rs = s.executeQuery()) { if (rs.next()) throw new Rejected(Reason.CONFLICT); } update(c, "UPDATE " + schema + ".tenant_work_gate SET phase = 'OPEN', generation = ?, operation_id = NULL WHERE tenant_id = ?", nextGeneration, command.tenant()); update(c, "UPDATE " + schema + ".tenant_work_operation SET status = 'RESUMED', resumed_generation = ?, completed_at = current_timestamp WHERE tenant_id = ? AND operation_id = ?", nextGeneration, command.tenant(), command.operation()); return new Receipt(command.operation(), command.generation(), "RESUMED", nextGeneration); });
  }

  public EffectStart beginEffect(EffectCommand command) throws SQLException {
    var tenant = command.close().tenant();
    synchronized (lock(tenant)) {
      // The previous effect's permits may all be closed without its outcome written; that is done
      // first so the active-work check below sees a clear slot.
      var local = work.computeIfAbsent(tenant, ignored -> new LocalWork());
      if (local.active == 0 && local.effect != null) finishLocalEffect(tenant, local);
      // A fresh attempt id lets the caller tell whether this call started the work or merely read
      // an existing row.
      var attempt = UUID.randomUUID();
      var receipt = transaction(c -> {
        var current = gate(c, tenant); requiredReceipt(c, command.close());
        // A RUNNING or SUCCEEDED row is returned as-is and yields no permit; only a FAILED row is
        // retried.
        var prior = effect(c, command); if (prior != null && !prior.status().equals("FAILED")) return prior;
        currentOperation(current, command.close());
        if (!current.phase().equals("DRAINED")) throw new Rejected(Reason.NOT_DRAINED);
        if (!runtime.equals(command.runtime())) throw new Rejected(Reason.WRONG_RUNTIME);
        // This process runs one effect per tenant at a time, and never while ordinary permits are
        // open.
        if (local.active != 0 || local.effect != null) throw new Rejected(Reason.ACTIVE_WORK);
        // PURGE must come from the gate's serving runtime and is refused once any CREATE exists.
        // CREATE needs a SUCCEEDED PURGE, and VERIFY needs a SUCCEEDED CREATE. VERIFY also
        // re-reads CREATE with its own runtime and digest, so a mismatch throws CONFLICT.
        if (command.step() == Step.PURGE) { if (!runtime.equals(current.runtime())) throw new Rejected(Reason.WRONG_RUNTIME); if (effect(c, command.close(), Step.CREATE) != null) throw new Rejected(Reason.CONFLICT); }
        else if (command.step() != Step.LIFECYCLE) { var predecessor = command.step() == Step.CREATE ? Step.PURGE : Step.CREATE; var previous = effect(c, command.close(), predecessor); if (previous == null || !previous.status().equals("SUCCEEDED")) throw new Rejected(Reason.CONFLICT); if (command.step() == Step.VERIFY) effect(c, new EffectCommand(command.close(), Step.CREATE, command.runtime(), command.intentDigest())); }
        // A newly registered row starts as already acknowledging the closed generation; an
        // existing row is left as it is.
        update(c, "INSERT INTO " + schema + ".tenant_work_process (tenant_id, incarnation, runtime_ref, acknowledged_generation) VALUES (?, ?, ?, ?) ON CONFLICT (tenant_id, incarnation) DO NOTHING", tenant, incarnation, runtime, current.generation());
        try (var s = statement(c, "SELECT retired FROM " + schema + ".tenant_work_process WHERE tenant_id = ? AND incarnation = ?", tenant, incarnation); var rs = s.executeQuery()) { if (!rs.next() || rs.getBoolean(1)) throw new Rejected(Reason.RETIRED); }
        // A retry of a FAILED row takes it over for this incarnation and attempt, bumps attempts
        // and clears completed_at.
        update(c, "INSERT INTO " + schema + ".tenant_work_effect (tenant_id, operation_id, step, runtime_ref, intent_digest, status, incarnation, attempt_id) VALUES (?, ?, ?, ?, ?, 'RUNNING', ?, ?) ON CONFLICT (tenant_id, operation_id, step) DO UPDATE SET status = 'RUNNING', incarnation = EXCLUDED.incarnation, attempt_id = EXCLUDED.attempt_id, attempts = tenant_work_effect.attempts + 1, started_at = current_timestamp, completed_at = NULL", tenant, command.close().operation(), command.step().name(), command.runtime(), command.intentDigest(), incarnation, attempt);
        // With a NULL acknowledgment, resumeLifecycle's carry-forward skips this incarnation, so
        // it must acknowledge the next close itself.
        if (command.step() == Step.LIFECYCLE) update(c, "UPDATE " + schema + ".tenant_work_process SET acknowledged_generation = NULL WHERE tenant_id = ? AND incarnation = ?", tenant, incarnation);
        return new Effect(command.step(), command.runtime(), "RUNNING", incarnation, attempt);
      });
      // A differing attempt means an existing row came back, so no permit is issued.
      if (!attempt.equals(receipt.attempt())) return new EffectStart(receipt, null);
      // The returned permit is the single active one, and it owns the effect.
      local.active = 1; local.effect = command; local.attempt = attempt; local.failed = false;
      return new EffectStart(receipt, new Permit(new Ticket(tenant, command.close().generation(), runtime, incarnation), local, command));
    }
  }

  /**
   * Pending completion is written first, so the status reflects permits already closed. A missing
   * row throws CONFLICT.
   */
  public Effect effectStatus(EffectCommand command) throws SQLException {
    var tenant = command.close().tenant();
    synchronized (lock(tenant)) {
      var local = work.get(tenant); if (local != null && local.active == 0 && local.effect != null) finishLocalEffect(tenant, local);
      return transaction(c -> { gate(c, tenant); requiredReceipt(c, command.close()); var existing = effect(c, command); if (existing == null) throw new Rejected(Reason.CONFLICT); return existing; });
    }
  }

  public List<Effect> operationEffects(Close command) throws SQLException {
    // Returns at most three rows, sorted by the step column's stored text.
    return transaction(c -> { gate(c, command.tenant()); requiredReceipt(c, command); try (var s = statement(c, "SELECT step, runtime_ref, status, incarnation, attempt_id FROM " + schema + ".tenant_work_effect WHERE tenant_id = ? AND operation_id = ? ORDER BY step LIMIT 3", command.tenant(), command.operation()); var rs = s.executeQuery()) { var result = new ArrayList<Effect>(); while (rs.next()) result.add(new Effect(Step.valueOf(rs.getString(1)), rs.getString(2), rs.getString(3), rs.getObject(4, UUID.class), rs.getObject(5, UUID.class))); return List.copyOf(result); } });
  }

  public List<String> finishPendingEffects(String after, int limit) throws SQLException {
    if (limit < 1 || limit > 100) throw new IllegalArgumentException("Limit must be 1..100");
    // Finds RUNNING effects owned by this incarnation, paged by tenant id.
    var tenants = transaction(c -> { var cursor = after == null ? "" : " AND tenant_id > ?"; var args = after == null ? new Object[] { incarnation, limit } : new Object[] { incarnation, after, limit }; try (var s = statement(c, "SELECT tenant_id FROM " + schema + ".tenant_work_effect WHERE incarnation = ? AND status = 'RUNNING'" + cursor + " ORDER BY tenant_id LIMIT ?", args); var rs = s.executeQuery()) { var result = new ArrayList<String>(); while (rs.next()) result.add(rs.getString(1)); return result; } });
    // A tenant is finished only if this process still tracks its effect and no permits are open;
    // the whole page is returned regardless, for use as the next cursor.
    for (var tenant : tenants) synchronized (lock(tenant)) { var local = work.get(tenant); if (local != null && local.active == 0 && local.effect != null) finishLocalEffect(tenant, local); }
    return tenants;
  }

  private void finishLocalEffect(String tenant, LocalWork local) throws SQLException {
    var command = local.effect;
    // The row must still belong to this incarnation and attempt, and the operation must still be
    // current and DRAINED, or CONFLICT is thrown. If the row is no longer RUNNING, nothing is
    // written. Otherwise it records FAILED if any permit called failed(), and SUCCEEDED if not.
    transaction(c -> { var current = gate(c, tenant); var receipt = effect(c, command); if (receipt == null || !receipt.incarnation().equals(incarnation) || !receipt.attempt().equals(local.attempt)) throw new Rejected(Reason.CONFLICT); if (!receipt.status().equals("RUNNING")) return null; currentOperation(current, command.close()); if (!current.phase().equals("DRAINED")) throw new Rejected(Reason.CONFLICT); update(c, "UPDATE " + schema + ".tenant_work_effect SET status = ?, completed_at = current_timestamp WHERE tenant_id = ? AND operation_id = ? AND step = ?", local.failed ? "FAILED" : "SUCCEEDED", tenant, command.close().operation(), command.step().name()); return null; });
    // Cleared only after a successful commit, so a failed write leaves the effect to be retried.
    local.effect = null; local.attempt = null;
  }

  public Receipt resumeRebuilt(Close command, long nextGeneration) throws SQLException {
    if (nextGeneration != Math.incrementExact(command.generation())) throw new Rejected(Reason.CONFLICT);
    // CREATE and VERIFY must both have SUCCEEDED, checked even on replay. The gate reopens served
    // by CREATE's runtime. For example, closed at 7 on A with CREATE run on B, the gate becomes
    // OPEN at 8 served by B, and A's enter then gets WRONG_RUNTIME.
    return transaction(c -> { var current = gate(c, command.tenant()); var prior = requiredReceipt(c, command); var created = effect(c, command, Step.CREATE); var verified = effect(c, command, Step.VERIFY); if (created == null || verified == null || !created.status().equals("SUCCEEDED") || !verified.status().equals("SUCCEEDED")) throw new Rejected(Reason.CONFLICT); if (prior.status().equals("RESUMED")) return prior; currentOperation(current, command); if (!current.phase().equals("DRAINED")) throw new Rejected(Reason.NOT_DRAINED); update(c, "UPDATE " + schema + ".tenant_work_gate SET phase = 'OPEN', generation = ?, serving_runtime = ?, operation_id = NULL WHERE tenant_id = ?", nextGeneration, created.runtime(), command.tenant()); update(c, "UPDATE " + schema + ".tenant_work_operation SET status = 'RESUMED', resumed_generation = ?, completed_at = current_timestamp WHERE tenant_id = ? AND operation_id = ?", nextGeneration, command.tenant(), command.operation()); return new Receipt(command.operation(), command.generation(), "RESUMED", nextGeneration); });
  }

  /**
   * Needs DRAINED and a SUCCEEDED LIFECYCLE, or throws NOT_DRAINED. Incarnations that acknowledged
   * the closed generation move straight to the new one, e.g. 5 to 6, so they do not block a close
   * at 6 unless they enter again. Serving moves to the lifecycle effect's runtime.
   */
  public Receipt resumeLifecycle(Close command) throws SQLException { return transaction(c -> { var current = gate(c,command.tenant()); var prior=requiredReceipt(c,command); if(prior.status().equals("RESUMED"))return prior; currentOperation(current,command); var completed=effect(c,command,Step.LIFECYCLE); if(!current.phase().equals("DRAINED")||completed==null||!"SUCCEEDED".equals(completed.status()))throw new Rejected(Reason.NOT_DRAINED); var next=Math.incrementExact(command.generation()); update(c,"UPDATE "+schema+".tenant_work_process SET acknowledged_generation=? WHERE tenant_id=? AND acknowledged_generation=? AND retired=false",next,command.tenant(),command.generation()); update(c,"UPDATE "+schema+".tenant_work_gate SET phase='OPEN', generation=?, serving_runtime=?, operation_id=NULL WHERE tenant_id=?",next,completed.runtime(),command.tenant()); update(c,"UPDATE "+schema+".tenant_work_operation SET status='RESUMED', resumed_generation=?, completed_at=current_timestamp WHERE tenant_id=? AND operation_id=?",next,command.tenant(),command.operation()); return new Receipt(command.operation(),command.generation(),"RESUMED",next); }); }

  private Effect effect(Connection c, EffectCommand command) throws SQLException {
    try (var s = statement(c, "SELECT runtime_ref, intent_digest, status, incarnation, attempt_id FROM " + schema + ".tenant_work_effect WHERE tenant_id = ? AND operation_id = ? AND step = ?", command.close().tenant(), command.close().operation(), command.step().name()); var rs = s.executeQuery()) { if (!rs.next()) return null; if (!command.runtime().equals(rs.getString(1)) || !command.intentDigest().equals(rs.getString(2))) throw new Rejected(Reason.CONFLICT); return new Effect(command.step(), rs.getString(1), rs.getString(3), rs.getObject(4, UUID.class), rs.getObject(5, UUID.class)); }
  }

  /**
   * Reads a step's row without checking its runtime or digest; used to test predecessors.
   */
  private Effect effect(Connection c, Close command, Step step) throws SQLException { try (var s = statement(c, "SELECT runtime_ref, status, incarnation, attempt_id FROM " + schema + ".tenant_work_effect WHERE tenant_id = ? AND operation_id = ? AND step = ?", command.tenant(), command.operation(), step.name()); var rs = s.executeQuery()) { if (!rs.next()) return null; return new Effect(step, rs.getString(1), rs.getString(2), rs.getObject(3, UUID.class), rs.getObject(4, UUID.class)); } }

  /** Return up to limit non-retired incarnations that have not yet acknowledged the close generation. */
  public List<Participant> blockers(Close command, UUID after, int limit) throws SQLException {
    // The gate and operation are checked before the receipt, so a superseded operation fails
    // CONFLICT on the gate first. Pages follow the database's UUID order; pass the last
    // incarnation returned as after.
    if (limit < 1 || limit > 100) throw new IllegalArgumentException("Limit must be 1..100");
    return transaction(c -> {
      var current = gate(c, command.tenant()); currentOperation(current, command); requiredReceipt(c, command);
      var cursor = after == null ? "" : " AND incarnation > ?"; var args = after == null
        ? new Object[] { command.tenant(), command.generation(), limit }
        : new Object[] { command.tenant(), command.generation(), after, limit };
      try (var s = statement(c, "SELECT incarnation, runtime_ref FROM " + schema + ".tenant_work_process WHERE tenant_id = ? AND retired = false AND acknowledged_generation IS DISTINCT FROM ?" + cursor + " ORDER BY incarnation LIMIT ?", args); var rs = s.executeQuery()) {
        var result = new ArrayList<Participant>(); while (rs.next()) result.add(new Participant(rs.getObject(1, UUID.class), rs.getString(2))); return List.copyOf(result);
      }
    });
  }

  private Gate gate(Connection c, String tenant) throws SQLException {
    // FOR UPDATE holds the tenant row until commit or rollback, serializing barrier transactions
    // on a tenant across processes, bounded by the 5s lock timeout. A missing row means UNMANAGED.
    try (var s = statement(c, "SELECT generation, phase, serving_runtime, operation_id FROM " + schema + ".tenant_work_gate WHERE tenant_id = ? FOR UPDATE", tenant); var rs = s.executeQuery()) { if (!rs.next()) throw new Rejected(Reason.UNMANAGED); return new Gate(tenant, rs.getLong(1), rs.getString(2), rs.getString(3), rs.getObject(4, UUID.class)); }
  }
  private Receipt requiredReceipt(Connection c, Close command) throws SQLException { var receipt = receipt(c, command); if (receipt == null) throw new Rejected(Reason.CONFLICT); return receipt; }

  private Receipt receipt(Connection c, Close command) throws SQLException {
    // A digest mismatch for a known operation id throws CONFLICT; the generation comes from the
    // stored row.
    try (var s = statement(c, "SELECT generation, request_digest, status, resumed_generation FROM " + schema + ".tenant_work_operation WHERE tenant_id = ? AND operation_id = ?", command.tenant(), command.operation()); var rs = s.executeQuery()) { if (!rs.next()) return null; if (!digest(command).equals(rs.getString(2))) throw new Rejected(Reason.CONFLICT); return new Receipt(command.operation(), rs.getLong(1), rs.getString(3), rs.getObject(4, Long.class)); }
  }

  private static void match(Gate gate, Close command) {
    if (gate.generation() != command.generation() || !gate.runtime().equals(command.runtime())) throw new Rejected(Reason.CONFLICT);
  }

  /** The command must match the gate and be the gate's current operation. */
  private static void currentOperation(Gate gate, Close command) {
    match(gate, command);
    // While the gate is OPEN its operation is null, so this check fails there.
    if (!command.operation().equals(gate.operation())) throw new Rejected(Reason.CONFLICT);
  }

  /**
   * Masking the sign bit keeps the index in 0..63. For example, hashCode -5 becomes 2147483643,
   * which gives 59.
   */
  private Object lock(String tenant) { return locks[(tenant.hashCode() & 0x7fff_ffff) % locks.length]; }
  /**
   * Rejects null, blank or whitespace-padded values, values over max characters, and NUL
   * characters.
   */
  private static String identifier(String value, int max) { if (value == null || value.isBlank() || !value.equals(value.strip()) || value.length() > max || value.indexOf('\0') >= 0) throw new IllegalArgumentException("Invalid identifier"); return value; }
  private static String digest(Close command) {
    var canonical = new StringBuilder("tenant-work-close/v1;");
    // Each field is written with a length prefix, so boundaries stay unambiguous. For example,
    // tenant "t1" at generation 12 starts with "tenant-work-close/v1;2:t12:12".
    for (var field : List.of(command.tenant(), Long.toString(command.generation()), command.runtime(), command.operation().toString())) canonical.append(field.length()).append(':').append(field);
    if (command.lifecycleIntent()!=null) canonical.append(";lifecycle:").append(command.lifecycleIntent());
    // Produces 64 lowercase hex characters, the form matched by the intent checks above.
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8))); }
    catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
  }
  private <T> T transaction(Transaction<T> action) throws SQLException {
    try (var c = dataSource.getConnection()) {
      // A connection that is not in autocommit may belong to outside work, so it is refused rather
      // than committed.
      if (!c.getAutoCommit()) throw new SQLException("Barrier requires an independent autocommit datasource");
      c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); c.setAutoCommit(false);
      // SET LOCAL limits the lock timeout to this transaction. Any failure, Rejected included,
      // rolls back, and a failed rollback is attached as suppressed.
      try { try (var s = c.createStatement()) { s.execute("SET LOCAL lock_timeout = '5s'"); } var result = action.run(c); c.commit(); return result; }
      catch (SQLException | RuntimeException | Error failure) { try { c.rollback(); } catch (SQLException rollback) { failure.addSuppressed(rollback); } throw failure; }
    }
  }
  private static PreparedStatement statement(Connection c, String sql, Object... args) throws SQLException {
    var s = c.prepareStatement(sql);
    // Every statement gets a 10-second timeout, and arguments bind by position; the statement is
    // closed if binding fails.
    try { s.setQueryTimeout(10); for (var i = 0; i < args.length; i++) s.setObject(i + 1, args[i]); return s; }
    catch (SQLException failure) { s.close(); throw failure; }
  }

  private static int update(Connection c, String sql, Object... args) throws SQLException {
    try (var s = statement(c, sql, args)) { return s.executeUpdate(); }
  }
}
