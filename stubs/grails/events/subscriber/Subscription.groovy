// Stand-in for the Grails type grails.events.subscriber.Subscription: one listener of an event id.
package grails.events.subscriber

class Subscription {
  final String eventId
  private final Closure listener

  Subscription(String eventId, Closure listener) {
    this.eventId = eventId
    this.listener = listener
  }

  Object call(Object data) {
    listener.call(data)
  }
}
