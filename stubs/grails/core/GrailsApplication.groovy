// Stand-in for the Grails type grails.core.GrailsApplication: it holds a Spring ApplicationContext
// and reads settings from that context's Environment.
package grails.core

import org.springframework.context.ApplicationContext
import org.springframework.core.env.PropertyResolver

class GrailsApplication {
  final ApplicationContext mainContext

  GrailsApplication(ApplicationContext mainContext) {
    this.mainContext = mainContext
  }

  PropertyResolver getConfig() {
    mainContext.environment
  }
}
