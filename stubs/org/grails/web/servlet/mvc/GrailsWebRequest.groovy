// Stand-in for the Grails type org.grails.web.servlet.mvc.GrailsWebRequest: the request that the
// host binds to the current thread while it is served.
package org.grails.web.servlet.mvc

import jakarta.servlet.http.HttpServletRequest

class GrailsWebRequest {
  private static final ThreadLocal<GrailsWebRequest> CURRENT = new ThreadLocal<>()

  final HttpServletRequest request

  private GrailsWebRequest(HttpServletRequest request) {
    this.request = request
  }

  /** The request bound to the current thread, or null outside a request. */
  static GrailsWebRequest lookup() {
    CURRENT.get()
  }

  /** Binds the request to the current thread while work runs, then restores what was bound. */
  static <T> T bind(HttpServletRequest request, Closure<T> work) {
    GrailsWebRequest previous = CURRENT.get()
    CURRENT.set(new GrailsWebRequest(request))
    try {
      work.call()
    }
    finally {
      if (previous == null) CURRENT.remove()
      else CURRENT.set(previous)
    }
  }
}
