// Stand-in for the Grails type org.grails.events.bus.ExecutorEventBus: delivers each event to the
// subscriptions for its id on an Executor, deferred to a Spring transaction phase when one is given.
package org.grails.events.bus

import grails.events.Event
import grails.events.annotation.Subscriber
import grails.events.emitter.EventEmitter
import grails.events.subscriber.Subscription

import java.lang.reflect.Method
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

import org.grails.events.transform.AnnotatedSubscriber
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

class ExecutorEventBus implements EventEmitter {
  protected final Executor executor
  private final Map<String, List<Subscription>> subscriptions = new ConcurrentHashMap<>()

  ExecutorEventBus(Executor executor) {
    this.executor = executor
  }

  /** Subscribes each @Subscriber method of the object under the annotation's event id. */
  void subscribe(AnnotatedSubscriber subscriber) {
    for (Method each in subscriber.class.methods) {
      Method method = each // one variable per method for the closure below
      Subscriber annotation = method.getAnnotation(Subscriber)
      if (annotation == null) continue
      subscriptions.computeIfAbsent(annotation.value()) { new CopyOnWriteArrayList<Subscription>() }
          .add(new Subscription(annotation.value(), { Object data -> method.invoke(subscriber, [data] as Object[]) }))
    }
  }

  @Override
  EventEmitter notify(Event event, TransactionPhase transactionPhase) {
    Callable delivery = buildNotificationCallable(event, subscriptions.getOrDefault(event.id, []), null)
    Closure dispatch = { executor.execute(new FutureTask(delivery)) }
    if (transactionPhase == null || !TransactionSynchronizationManager.synchronizationActive) {
      dispatch()
      return this
    }
    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
      void beforeCommit(boolean readOnly) { if (transactionPhase == TransactionPhase.BEFORE_COMMIT) dispatch() }
      void afterCommit() { if (transactionPhase == TransactionPhase.AFTER_COMMIT) dispatch() }
      void afterCompletion(int status) {
        if (transactionPhase == TransactionPhase.AFTER_COMPLETION
            || (transactionPhase == TransactionPhase.AFTER_ROLLBACK && status == STATUS_ROLLED_BACK)) dispatch()
      }
    })
    this
  }

  /** Calls each subscription with the event's data and hands each result to reply when one is given. */
  protected Callable buildNotificationCallable(Event event, Collection<Subscription> subscriptions, Closure reply) {
    return { ->
      for (Subscription subscription in subscriptions) {
        Object result = subscription.call(event.data)
        if (reply != null) reply.call(result)
      }
    } as Callable
  }
}
