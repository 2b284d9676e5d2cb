package com.galmetro.okapi.maintenance

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * Hands each task to the ExecutorService through TenantWorkContext.capture. When the service
 * refuses the task, the capture is cancelled and the failure rethrown.
 */
class TenantWorkExecutor implements Executor {
  private final ExecutorService service

  TenantWorkExecutor(ExecutorService service) {
    this.service = service
  }

  @Override
  void execute(Runnable task) {
    Runnable captured = TenantWorkContext.capture(task)
    try {
      service.execute(captured)
    } catch (RuntimeException | Error e) {
      TenantWorkContext.cancel(captured)
      throw e
    }
  }
}
