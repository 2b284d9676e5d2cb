/*
 * Wraps the event bus's executor and each notification callable so that queued work goes through
 * TenantWorkContext.capture whenever a tenant context is current. During an active transaction,
 * notify collects the captured notification tasks in a thread-local list. If publishing throws,
 * those tasks are cancelled. After the transaction completes, they are discarded. Nested notify
 * calls save the outer list and restore it afterwards.
 */
package com.galmetro.okapi.maintenance

import grails.events.Event
import grails.events.emitter.EventEmitter
import grails.events.subscriber.Subscription
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.FutureTask
import org.grails.events.bus.ExecutorEventBus
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * Keeps tenant contexts attached to events and asynchronous listeners.
 *
 * <p>Each notification is tracked as it is queued. A task is cancelled if its
 * notification never enters the executor, or if publishing fails inside an
 * active transaction. Tasks queued during a transaction are discarded from
 * tracking once that transaction completes.
 */
class TenantWorkEventBus extends ExecutorEventBus {
	/**
	 * Per-thread list for the notify call in progress; null when no tracked notify is running on
	 * this thread.
	 */
	private final ThreadLocal<List<Runnable>> publications = new ThreadLocal<>()

	TenantWorkEventBus(final Executor executor) {
		super(decorate(executor))
	}

	/**
	 * An ExecutorService gets TenantWorkExecutor; any other executor gets a closure that captures
	 * each task, cancels that capture if execute throws, and rethrows.
	 */
	private static Executor decorate(final Executor executor) {
		if (executor instanceof ExecutorService) {
			return new TenantWorkExecutor(executor)
		}

		return { final Runnable task ->
			final Runnable captured = TenantWorkContext.capture(task)
			try {
				executor.execute(captured)
			} catch (final RuntimeException | Error e) {
				TenantWorkContext.cancel(captured)
				throw e
			}
		} as Executor
	}

	@Override
	EventEmitter notify(final Event event, final TransactionPhase transactionPhase) {
		// With no current context or no transaction synchronization, events pass straight through
		// without tracking.
		if (TenantWorkContext.current() == null || !TransactionSynchronizationManager.synchronizationActive) {
			return super.notify(event, transactionPhase)
		}

		// Saved so a nested notify restores the outer list in finally rather than clearing it.
		final List<Runnable> previous = publications.get()
		final List<Runnable> pending = new ArrayList<>()
		publications.set(pending)
		try {
			final EventEmitter result = super.notify(event, transactionPhase)
			// Registered only after super.notify succeeds; afterCompletion fires on both commit
			// and rollback.
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				void afterCompletion(final int status) {
					pending.each { final Runnable task -> TenantWorkContext.discard(task) }
				}
			})
			return result
		} catch (final RuntimeException | Error e) {
			pending.each { final Runnable task -> TenantWorkContext.cancel(task) }
			throw e
		} finally {
			if (previous == null) {
				publications.remove()
			} else {
				publications.set(previous)
			}
		}
	}

	@Override
	protected Callable buildNotificationCallable(Event event, Collection<Subscription> subscriptions, Closure reply) {
		final Callable delivery = super.buildNotificationCallable(event, subscriptions, reply)
		if (TenantWorkContext.current() == null) {
			return delivery
		}

		// The FutureTask lets the returned callable hand back delivery's result, or its failure
		// wrapped by get.
		final FutureTask task = new FutureTask(delivery)
		final Runnable captured = TenantWorkContext.capture(task)
		final List<Runnable> pending = publications.get()
		// Null-safe: outside a tracked notify, the task is captured but not recorded.
		pending?.add(captured)
		return {
			captured.run()
			task.get()
		} as Callable
	}
}
