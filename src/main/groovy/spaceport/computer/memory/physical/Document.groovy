/*
 * A document in a database of Spaceport.main_memory_core. Subclasses add their own properties to
 * the JSON that save stores.
 */
package spaceport.computer.memory.physical

import spaceport.Spaceport

class Document {
    def _id
    def _rev
    def database

    static boolean exists(def id, def database) {
        return Spaceport.main_memory_core.request('HEAD', new Document(_id: id, database: database).path()).status == 200
    }

    /**
     * Where the document stands on the server, relative to its address.
     */
    def path() {
        return "/${ CouchHandler.encode(database) }/${ CouchHandler.encode(_id) }"
    }

    /**
     * The JSON body of this document, with its revision once it has been stored or loaded.
     */
    def toMap() {
        return _rev ? [_id: _id, _rev: _rev] : [_id: _id]
    }

    /**
     * Stores the document. The revision it was loaded with replaces that one, and the new revision
     * is kept, so the same document can be saved again.
     */
    def save() {
        _rev = Spaceport.main_memory_core.request('PUT', path(), toMap()).body.rev
        return this
    }
}
