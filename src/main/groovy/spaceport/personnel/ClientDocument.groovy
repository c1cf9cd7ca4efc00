/*
 * A user of the Spaceport: a document in the 'users' database holding the user's fields (such as
 * name and e-mail), permissions and a bcrypt hash of the password. The plain password is never
 * stored.
 */
package spaceport.personnel

import org.mindrot.jbcrypt.BCrypt
import spaceport.Spaceport
import spaceport.computer.memory.physical.Document

class ClientDocument extends Document {
    def fields = [:]
    def permissions = []
    def hash

    /**
     * The stored user, or null when there is none with this id.
     */
    static ClientDocument getClientDocument(def id) {
        def document = new ClientDocument(_id: id, database: 'users')
        def response = Spaceport.main_memory_core.request('GET', document.path())
        if (response.status != 200) {
            return null
        }
        document._rev = response.body._rev
        document.fields = response.body.fields ?: [:]
        document.permissions = response.body.permissions ?: []
        document.hash = response.body.hash
        return document
    }

    static ClientDocument createNewClientDocument(def id, def password) {
        def document = new ClientDocument(_id: id, database: 'users', hash: BCrypt.hashpw(password.toString(), BCrypt.gensalt()))
        return document.save()
    }

    boolean hasPermission(def name) {
        return permissions.contains(name)
    }

    /**
     * Grants the permission and saves the whole document, with any fields changed since.
     */
    def addPermission(def name) {
        if (!hasPermission(name)) {
            permissions << name
        }
        return save()
    }

    def toMap() {
        return super.toMap() + [fields: fields, permissions: permissions, hash: hash]
    }
}
