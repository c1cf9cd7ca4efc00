/*
 * A design document, _design/<id>, holding views whose map functions are JavaScript source.
 */
package spaceport.computer.memory.physical

import spaceport.Spaceport

class ViewDocument extends Document {
    def views = [:]

    /**
     * Loads the design document when it exists, or starts a new one that save creates.
     */
    static ViewDocument get(def id, def database) {
        def document = new ViewDocument(_id: '_design/' + id, database: database)
        def response = Spaceport.main_memory_core.request('GET', document.path())
        if (response.status == 200) {
            document._rev = response.body._rev
            document.views = response.body.views ?: [:]
        }
        return document
    }

    /**
     * The slash after _design stays a path separator.
     */
    def path() {
        return "/${ CouchHandler.encode(database) }/_design/${ CouchHandler.encode(_id - '_design/') }"
    }

    def setView(def name, def map) {
        views[name] = [map: map]
        return this
    }

    def toMap() {
        return super.toMap() + [language: 'javascript', views: views]
    }
}
