// Stand-in for the Grails type grails.plugin.json.view.JsonViewWritableScript: the base script of a
// JSON view. Writing it runs the view, and json(...) writes what g.render built to that writer.
package grails.plugin.json.view

import groovy.json.StreamingJsonBuilder

abstract class JsonViewWritableScript extends Script implements Writable {
  private Writer out
  private final Renderer g = new Renderer()

  Renderer getG() {
    g
  }

  @Override
  Writer writeTo(Writer writer) {
    out = writer
    run()
    writer
  }

  Writer json(Writable result) {
    result.writeTo(out)
  }

  static class Renderer {
    /**
     * Writes the included properties of the object as one JSON object, then runs the customizer
     * with a StreamingJsonDelegate on the writer as its delegate so that it can add fields.
     */
    Writable render(Object object, Map arguments, Closure customizer) {
      return { Writer writer ->
        writer.write('{')
        StreamingJsonBuilder.StreamingJsonDelegate fields = new StreamingJsonBuilder.StreamingJsonDelegate(writer, true)
        for (String name in (List<String>) arguments.includes) fields.call(name, object[name])
        customizer.delegate = fields
        customizer.call()
        writer.write('}')
        writer
      } as Writable
    }
  }
}
