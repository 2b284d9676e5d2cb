// Stand-in for the Grails type grails.events.Event: an event id and its data.
package grails.events

class Event {
  final String id
  final Object data

  Event(String id, Object data) {
    this.id = id
    this.data = data
  }
}
