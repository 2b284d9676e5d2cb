// Stand-in for the Grails type grails.events.emitter.EventEmitter: what publishes events.
package grails.events.emitter

import grails.events.Event
import org.springframework.transaction.event.TransactionPhase

interface EventEmitter {
  EventEmitter notify(Event event, TransactionPhase transactionPhase)
}
