// Stand-in for the Grails type grails.events.bus.EventBusAware: an object that takes part in an
// event bus.
package grails.events.bus

interface EventBusAware {
}
