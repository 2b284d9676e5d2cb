// Stand-in for the Grails type org.grails.events.transform.AnnotatedSubscriber: an object whose
// @Subscriber methods are subscribed when it is registered on an event bus.
package org.grails.events.transform

interface AnnotatedSubscriber {
}
