/*
 * The result of running a view of a design document; each row has its document's id, the key and
 * the value that the map function emitted.
 */
package spaceport.computer.memory.physical

import spaceport.Spaceport

class View {
    def rows = []

    static View get(def design, def view, def database) {
        def path = "/${ CouchHandler.encode(database) }/_design/${ CouchHandler.encode(design) }/_view/${ CouchHandler.encode(view) }"
        return new View(rows: Spaceport.main_memory_core.request('GET', path).body.rows)
    }
}
