// Stand-in for the Grails type grails.events.annotation.Subscriber: marks a method that listens
// to the event id given as its value.
package grails.events.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface Subscriber {
  String value()
}
