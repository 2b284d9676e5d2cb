package com.galmetro.okapi.maintenance;

import com.galmetro.okapi.maintenance.TenantWorkBarrier.Permit;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends the tenant work permit from the admitted dispatch thread to work
 * explicitly submitted through this contract. The thread-local is only the
 * propagation vehicle.
 */
public final class TenantWorkContext {
  private static final ThreadLocal<Permit> CURRENT = new ThreadLocal<>();

  private TenantWorkContext() {
  }

  public static Permit current() {
    return CURRENT.get();
  }

  /**
   * Closing the scope restores the previously bound permit rather than clearing it, so nested
   * binds unwind in order.
   */
  public static Scope bind(Permit permit) {
    Objects.requireNonNull(permit).ticket();
    var previous = CURRENT.get();
    CURRENT.set(permit);
    return () -> {
      if (previous == null) CURRENT.remove();
      else CURRENT.set(previous);
    };
  }

  /**
   * Capture the currently bound permit and return the task a server queue
   * should execute. Every submitting call site must choose whether that task
   * will ever run; see {@link #discard(Runnable)} and {@link #cancel(Runnable)}.
   */
  public static Runnable capture(Runnable task) {
    Objects.requireNonNull(task);
    var parent = CURRENT.get();
    // With no bound permit the task is returned unwrapped. Otherwise it gets its own forked
    // permit.
    return parent == null ? task : new CapturedTask(parent.fork(), task);
  }

  public static void discard(Runnable candidate) {
    if (candidate instanceof CapturedTask task) task.discard();
  }

  /**
   * Unlike discard, cancel marks the permit failed before releasing it.
   */
  public static void cancel(Runnable candidate) {
    if (candidate instanceof CapturedTask task) {
      task.permit.failed();
      task.discard();
    }
  }

  public interface Scope extends AutoCloseable {
    @Override
    void close();
  }

  private static final class CapturedTask implements Runnable, AutoCloseable {
    private final Permit permit;
    private final Runnable task;
    private final AtomicBoolean claimed = new AtomicBoolean();

    private CapturedTask(Permit permit, Runnable task) {
      this.permit = permit;
      this.task = task;
    }

    @Override
    public void run() {
      // run, discard and close race on this flag. Only the first wins, so the forked permit is
      // released exactly once and a discarded task never runs.
      if (!claimed.compareAndSet(false, true)) return;
      try (permit; var ignored = bind(permit)) {
        try {
          task.run();
          // A Future run as a Runnable keeps its exception instead of throwing it, so its outcome
          // is read here to mark failure.
          if (task instanceof Future<?> future && future.isDone()) {
            try {
              future.get();
            } catch (ExecutionException | CancellationException failed) {
              permit.failed();
            } catch (InterruptedException interrupted) {
              permit.failed();
              Thread.currentThread().interrupt();
            }
          }
        } catch (RuntimeException | Error thrown) {
          permit.failed();
          throw thrown;
        }
      }
    }

    void discard() {
      if (claimed.compareAndSet(false, true)) permit.close();
    }

    @Override
    public void close() {
      permit.failed();
      discard();
    }
  }
}
